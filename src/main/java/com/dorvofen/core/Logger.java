package com.dorvofen.core;

/**
 * Used for logging information from within the PwLog class.
 *
 */
public interface Logger {
	/**
	 * Sends a debug message to the logger.
	 *
	 * @param tag to be logged
	 * @param msg to be logged
	 * @param throwable throwables to be logged
	 */
	void d(String tag, String msg, Throwable throwable);

	/**
	 * Sends an error message to the logger.
	 *
	 * @param tag to be logged
	 * @param msg to be logged
	 * @param throwable throwables to be logged
	 */
	void e(String tag, String msg, Throwable throwable);

	/**
	 * Sends an informative message to the logger.
	 *
	 * @param tag to be logged
	 * @param msg to be logged
	 * @param throwable throwables to be logged
	 */
	void i(String tag, String msg, Throwable throwable);

	/**
	 * Sends a message that is verbose to the logger.
	 *
	 * @param tag to be logged
	 * @param msg to be logged
	 * @param throwable throwables to be logged
	 */
	void v(String tag, String msg, Throwable throwable);

	/**
	 * Sends a warning message to the logger.
	 *
	 * @param tag to be logged
	 * @param msg to be logged
	 * @param throwable throwables to be logged
	 */
	void w(String tag, String msg, Throwable throwable);

	/**
	 * Sends a failure message to the logger.
	 *
	 * @param tag to be logged
	 * @param msg to be logged
	 * @param throwable throwables to be logged
	 */
	void wtf(String tag, String msg, Throwable throwable);
}
