/*
 * Maps each level method to an android.util.Log priority and sends it through the private log. The
 * private log formats only when arguments are given and passes the text on with this printer's
 * tag. The public log appends the throwable's stack trace and hands the line to each adapter in
 * turn. Printers made by t share one adapter list, so addAdapter and clearLogAdapters on any of
 * them affect all of them.
 */
package cn.xiaoneng.network.utils.NLogger;

import android.util.Log;

import java.util.List;

/**
 * Formats each call with String.format and hands the line to every adapter, under this printer's
 * tag. t(tag) gives a printer with another tag and the same adapters.
 */
class LoggerPrinter implements Printer {

    private final String tag;
    private final List<LogAdapter> adapters;

    LoggerPrinter(String tag, List<LogAdapter> adapters) {
        this.tag = tag;
        this.adapters = adapters;
    }

    @Override
    public void d(Object object) {
        // No formatting is done here, so a "%" in the object's text is not read as a format
        // specifier.
        log(Log.DEBUG, tag, String.valueOf(object), null);
    }

    @Override
    public void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    @Override
    public void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    @Override
    public void e(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, throwable, message, args);
    }

    @Override
    public void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    @Override
    public void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    @Override
    public void v(String message, Object... args) {
        log(Log.VERBOSE, null, message, args);
    }

    @Override
    public void wtf(String message, Object... args) {
        log(Log.ASSERT, null, message, args);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        if (throwable != null) {
            // The stack trace goes on a new line after the message.
            message = message + "\n" + Log.getStackTraceString(throwable);
        }
        // With no adapters in the list, nothing is written.
        for (LogAdapter adapter : adapters) {
            adapter.log(priority, tag, message);
        }
    }

    @Override
    public void json(String json) {
        // json and xml are logged at debug level as given, without reformatting.
        d(json);
    }

    @Override
    public void xml(String xml) {
        d(xml);
    }

    @Override
    public void clearLogAdapters() {
        // The list is shared, so every printer from t loses its adapters too.
        adapters.clear();
    }

    @Override
    public Printer t(String tag) {
        // The same list object is passed on, so an adapter added later reaches this new printer as
        // well.
        return new LoggerPrinter(tag, adapters);
    }

    @Override
    public void addAdapter(LogAdapter adapter) {
        adapters.add(adapter);
    }

    private void log(int priority, Throwable throwable, String message, Object... args) {
        // Example: i("user %s", "bob") logs "user bob"; i("100%") with no arguments stays "100%"
        // because String.format is skipped.
        String text = args == null || args.length == 0 ? message : String.format(message, args);
        log(priority, tag, text, throwable);
    }
}
