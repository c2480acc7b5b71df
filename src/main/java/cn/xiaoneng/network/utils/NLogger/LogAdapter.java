package cn.xiaoneng.network.utils.NLogger;

/**
 * Where a Printer sends each finished log line.
 */
public interface LogAdapter {
    void log(int priority, String tag, String message);
}
