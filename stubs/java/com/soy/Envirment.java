/*
 * Stand-in for the environment of the "soy" full-text search engine, an outside product that cannot
 * be had here. init() takes the engine's home folder from the system property "soyhome" (set by
 * E3Initor.initSoy to HOMEPATH/db/search) and creates it; ListenerFactory keeps its queue and its
 * Lucene index there.
 */
package com.soy;

import java.io.File;
import java.io.IOException;

public class Envirment {

	private static File home;

	public static void init() throws IOException {
		String soyhome = System.getProperty("soyhome");
		if (soyhome == null) {
			throw new IOException("system property soyhome is not set");
		}
		File dir = new File(soyhome);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		home = dir;
	}

	public static File getHome() {
		return home;
	}
}
