/*
 * Bridges PrintStream output into a commons-logging Log.
 */
package com.renvefen.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;

public class LogUtil {

	/**
	 * 把写入的每一行作为一条error日志，用于printStackTrace
	 */
	public static PrintStream getErrorStream(final Log log) {
		// Buffers bytes until a newline, then logs the buffer as one error with carriage returns
		// removed. A final line without a newline is never logged.
		return new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				if (b == '\n') {
					log.error(line.toString().replace("\r", ""));
					line.reset();
				} else {
					line.write(b);
				}
			}
		}, true);
	}
}
