package cn.xiaoneng.network.utils.NLogger;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the library's logging: NLogger.t("tag").i("format %s", arg) logs through
 * android.util.Log.
 */
public final class NLogger {

    private static final Printer printer = new LoggerPrinter("NLogger", new CopyOnWriteArrayList<LogAdapter>());

    static {
        printer.addAdapter(Log::println);
    }

    private NLogger() {
    }

    public static Printer t(String tag) {
        return printer.t(tag);
    }
}
