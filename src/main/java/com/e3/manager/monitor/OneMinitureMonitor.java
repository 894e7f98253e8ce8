/*
 * Each minute, starting one minute after scheduling, runs PollProxy's autoendPoll, then sends each
 * timed internal mail that InMailProxy returns, then has LogonManager check the logon path. The
 * poll step and the mail step each catch their own exceptions, so a failure in one still lets the
 * next one run. A run that finds isRunning set returns at once. isValid returns true
 * unconditionally.
 */
package com.e3.manager.monitor;

import com.e3.manager.LogonManager;
import com.e3.model.inmail.InMailProxy;
import com.e3.model.poll.PollProxy;
import com.e3.orm.e3.InMailBase;
import com.e3.utils.LogUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OneMinitureMonitor implements MonitorInterval {
	
	private static final Log log = LogFactory.getLog(OneMinitureMonitor.class) ;
	
	private Boolean isRunning = false;
	@Override
	public void run(){
		
		synchronized (isRunning) {
			if(isRunning) return ;
			isRunning = true ;
		}

       try{
    	    updatePoll() ;
		 }catch(Exception e){
			 log.error("更新公告状态发生错误") ;
		 }
       
	   try{
		 	updateInMail() ;
		 }catch(Exception e){
		 	log.error("更新邮件状态发生错误") ;
		 }
		 
		 LogonManager.getInstance().checkLogonPath() ;
		 
		 log.debug("监视公告和邮件执行结束") ;
		 
		synchronized (isRunning) {
			isRunning = false ;
		}
    }
	
	private void updatePoll() {
		PollProxy pollProxy = new PollProxy() ;
		try {
			pollProxy.autoendPoll() ;
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
	/**
	 * 取出定时邮件并逐一发送
	 * 
	 */
	private void updateInMail() {
		InMailProxy proxy = new InMailProxy() ;
		try {
			List<InMailBase> inMailS = proxy.getOnTimeInMail() ;
			for (InMailBase inMailBase : inMailS) {
				// A failed send is logged and the loop goes on, so one bad mail doesn't hold back
				// the rest.
				try {
					proxy.sendOnTimeInMail(inMailBase) ;
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	@Override
	public long getDelay() {
		return 1;
	}

	@Override
	public long getInitialDelay() {
		return 1 ;
	}

	@Override
	public TimeUnit getUnit() {
		return TimeUnit.MINUTES ;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
