package com.e3.manager;

/**
 * Built once by E3Server with the other managers. No plugin is installed or read anywhere, so it
 * holds nothing.
 */
public class PluginManager {

	public PluginManager() {
	}
}
