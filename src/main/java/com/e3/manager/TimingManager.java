/*
 * Lazily builds one instance that owns a 20-thread scheduler and, while being built, schedules the
 * one-minute, half-hour and twelve-hour monitors on it. Each monitor supplies its own initial
 * delay, delay and time unit and is run with a fixed delay, so a run starts only after the
 * previous one ends.
 */
package com.e3.manager;

import com.e3.manager.monitor.HalfHourMonitor;
import com.e3.manager.monitor.MonitorInterval;
import com.e3.manager.monitor.OneMinitureMonitor;
import com.e3.manager.monitor.TwelveHoureMonitor;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimingManager {
	private static final Log log = LogFactory.getLog(TimingManager.class) ;
	private static TimingManager timingManager ;
	private int currThreadCount ;
	private static ScheduledExecutorService excutor ;
	private TimingManager(){
		excutor = new ScheduledThreadPoolExecutor(20) ;
		OneMinitureMonitor oneMonitor = new OneMinitureMonitor() ;
		TwelveHoureMonitor twleveMonitor = new TwelveHoureMonitor() ;
		HalfHourMonitor halfHourMonitor=new HalfHourMonitor();
		addTaskMonitor(oneMonitor) ;
		addTaskMonitor(halfHourMonitor);
		addTaskMonitor(twleveMonitor) ; 
	}
	
	public static TimingManager getInstance(){
		if(timingManager == null){
			timingManager = new TimingManager() ;
		}
		return timingManager ;
	}
	
	public  boolean addTaskMonitor(MonitorInterval monitor){
		// Monitors that aren't valid are skipped and not counted; once 20 have been scheduled
		// (count above 19), later ones are refused.
		if(currThreadCount >19 || !monitor.isValid()) return false ;
		excutor.scheduleWithFixedDelay(monitor, monitor.getInitialDelay(), monitor.getDelay(), monitor.getUnit()) ;
		currThreadCount++ ;
		return true ;
	}
  	
}
