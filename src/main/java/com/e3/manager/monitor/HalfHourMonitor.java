/*
 * Every 30 minutes, starting three minutes after scheduling, runs the T6 order task through a new
 * T6FlowProxy, and is scheduled only when the "t6comm" property reads true. A run that finds
 * isRunning set returns at once, and exceptions are logged instead of thrown, which keeps the
 * fixed-delay schedule from being cancelled.
 */
package com.e3.manager.monitor;

import com.e3.config.ServerConfig;
import com.e3.model.t.T6FlowProxy;
import com.e3.utils.LogUtil;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HalfHourMonitor implements MonitorInterval {
	
	private static final Log log = LogFactory.getLog(HalfHourMonitor.class) ;
	
	private Boolean isRunning = false;
	@Override
	public void run(){
		
		synchronized (isRunning) {
			if(isRunning) return ;
			isRunning = true ;
		}
        
		try{
			createT6Flow();//取T6订单
		}catch (Exception e) {
			log.error("取T6订单错误");
		}
		synchronized (isRunning) {
			isRunning = false ;
		}
    }
	
	private void createT6Flow(){
		 T6FlowProxy t6proxy=new T6FlowProxy();
		 t6proxy.runT6OrderTask();
	}

	@Override
	public long getDelay() {
		return 30 ;
	}

	@Override
	public long getInitialDelay() {
		return 3 ;
	}

	@Override
	public TimeUnit getUnit() {
		return TimeUnit.MINUTES ;
	}

	@Override
	public boolean isValid() {
		try{
			// new Boolean(String) is true only for "true" in any letter case, and false for null
			// or any other text.
			return new Boolean(ServerConfig.getProperty("t6comm")) ;
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			return false ;
		}
	}
	
}
