/*
 * Lazily created singleton that holds the spark and sparkbox MatchConnection objects in a map
 * filled once by the constructor; getConnection looks them up by name.
 */
package com.renvefen.manager;

import com.renvefen.nio.Connection;
import com.renvefen.nio.match.MatchConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Match的两个本机连接：spark和sparkbox，在任何socket打开前就已存在
 */
public class MatchConnectionManager {
	private static MatchConnectionManager manager;
	private final Map<String, Connection> connections = new HashMap<String, Connection>();

	private MatchConnectionManager() {
		connections.put("spark", new MatchConnection("spark"));
		connections.put("sparkbox", new MatchConnection("sparkbox"));
	}

	/**
	 * Synchronized so that concurrent first calls build only one manager and one pair of
	 * connections.
	 */
	public static synchronized MatchConnectionManager getInstance() {
		if (manager == null) {
			manager = new MatchConnectionManager();
		}
		return manager;
	}

	public Connection getConnection(String name) {
		// Returns null for any name other than spark or sparkbox.
		return connections.get(name);
	}

	public Connection getSparkConn() {
		return getConnection("spark");
	}

	public Connection getSparkBoxConn() {
		return getConnection("sparkbox");
	}
}
