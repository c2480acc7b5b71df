package cn.xiaoneng.network.utils.NLogger;

/**
 * This is the common interface for all printers
 */
public interface Printer {
  /**
   * Log with different level
   *
   * @param object
   *     message
   */
  void d(Object object);

  /**
   * Log with different level
   *
   * @param message
   *     message
   * @param args
   *     arguments
   */
  void d(String message, Object... args);

  /**
   * Log with different level
   *
   * @param message
   *     message
   * @param args
   *     arguments
   */
  void e(String message, Object... args);

  /**
   * Log with different level
   *
   * @param throwable
   *     throwable
   * @param message
   *     message
   * @param args
   *     arguments
   */
  void e(Throwable throwable, String message, Object... args);

  /**
   * Log with different level
   *
   * @param message
   *     message
   * @param args
   *     arguments
   */
  void w(String message, Object... args);

  /**
   * Log with different level
   *
   * @param message
   *     message
   * @param args
   *     arguments
   */
  void i(String message, Object... args);

  /**
   * Log with different level
   *
   * @param message
   *     message
   * @param args
   *     arguments
   */
  void v(String message, Object... args);

  /**
   * Log with different level
   *
   * @param message
   *     message
   * @param args
   *     arguments
   */
  void wtf(String message, Object... args);

  /**
   * Basic log method for other libraries adapters
   *
   * @param priority
   *     log level see {@link Log}
   * @param tag
   *     tag
   * @param message
   *     message
   * @param throwable
   *     throwable
   */
  void log(int priority, String tag, String message, Throwable throwable);

  /**
   * Takes the whole payload as one string; how it is laid out is left to the implementation.
   */
  void json(String json);

  void xml(String xml);

  /**
   * Clear all log adapters
   */
  void clearLogAdapters();

  /**
   * Returns a Printer rather than void, so a tag can be set and a log call made in one chain, as
   * in t("net").d("x").
   */
  Printer t(String tag);

    /**
     * Adapters added here are among those that clearLogAdapters removes.
     */
    void addAdapter(LogAdapter adapter);
}
