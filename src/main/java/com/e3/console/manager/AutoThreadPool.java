/*
 * A ThreadPoolExecutor subclass that adds no behaviour of its own. The constructor hands every
 * argument to the superclass unchanged, so pool sizes, idle timeout, queue and rejection policy
 * are all chosen by the caller.
 */
package com.e3.console.manager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 自动备份任务的线程池
 */
public class AutoThreadPool extends ThreadPoolExecutor {

	public AutoThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
	}
}
