package com.e3.manager.monitor;

import java.util.concurrent.TimeUnit;

/**
 * A task that TimingManager schedules with a fixed delay: it waits getInitialDelay, then runs
 * again getDelay after each run ends, both in getUnit.
 */
public interface MonitorInterval extends Runnable {

	public void run();

	public long getDelay();

	public long getInitialDelay();

	public TimeUnit getUnit();

	/**
	 * Whether the task applies to this server's settings.
	 */
	public boolean isValid();
}
