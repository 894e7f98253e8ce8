package com.e3.utils;

import java.io.PrintWriter;
import java.io.Writer;

import org.apache.commons.logging.Log;

/**
 * Sends a stack trace to a commons-logging log: e.printStackTrace(LogUtil.getErrorStream(log))
 * logs each line of the trace at error level.
 */
public class LogUtil {

	public static PrintWriter getErrorStream(final Log log) {
		return new PrintWriter(new Writer() {
			private final StringBuilder line = new StringBuilder();

			@Override
			public void write(char[] cbuf, int off, int len) {
				for (int i = off; i < off + len; i++) {
					char c = cbuf[i];
					if (c == '\n') {
						flushLine();
					} else if (c != '\r') {
						line.append(c);
					}
				}
			}

			private void flushLine() {
				log.error(line.toString());
				line.setLength(0);
			}

			@Override
			public void flush() {
				if (line.length() > 0) {
					flushLine();
				}
			}

			@Override
			public void close() {
				flush();
			}
		}, true);
	}
}
