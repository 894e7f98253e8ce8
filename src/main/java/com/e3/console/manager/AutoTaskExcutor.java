/*
 * Decides, each time run is called, whether a database backup and a file backup are due. It reads
 * the backup period and the last backup date from ConsoleConfigure and passes each due backup to a
 * shared thread pool as AutoThreadTask 1 (database) or 2 (file). It then stamps the matching date
 * with today and saves the configuration on every run. The constructor must run before run,
 * because it builds the static pool that run uses.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.ServerUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AutoTaskExcutor implements Runnable{
	public static int CORETASKSIZE = 1;
	public static int MASKTASKSIZE = 5;
	/**
	 * Static, so every instance shares the pool built by the most recent constructor call.
	 */
	private static AutoThreadPool autoThreadPool;
	public void run() {
		boolean isRunDbBak = false;
		boolean isRunFileBak = false;
		Date dbdate = new Date();
		Date filedate = new Date();
		//如果备份选项设置成时为不备份
		if(ConsoleConfigure.dbbackupPeriod==0){
			
		}else{
			// In both reset paths (wrong length here, or a failed parse below) dbdate keeps its
			// current-time value. The period checks below then compare now with now, and the reset
			// alone is what triggers the backup.
			if(ConsoleConfigure.dbbakDate.length()!=8){ //如果上次备份时间设置为非8位,则设置成当天时间
				ConsoleConfigure.dbbakDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
				isRunDbBak = true;
			}else{
				try {
					 dbdate = new SimpleDateFormat("yyyyMMdd").parse(ConsoleConfigure.dbbakDate);
				} catch (ParseException e) {
					ConsoleConfigure.dbbakDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
					isRunDbBak = true;
				}
			}
			// Period 1 needs at least 1 day, 2 more than 7 days, and 3 more than 30 days, counted
			// by ServerUtils.calcDateDay. In every case the hour must also be 00. For example, a
			// weekly backup with 8 days elapsed only runs if run is called during the midnight
			// hour; at exactly 7 days it does not run.
			if(ConsoleConfigure.dbbackupPeriod==1&&ServerUtils.calcDateDay(new Date(),dbdate)>=1){//如果每日备份,在0时执行
				if(new SimpleDateFormat("HH").format(new Date()).equals("00")){
					isRunDbBak = true;
				}
			}else if(ConsoleConfigure.dbbackupPeriod==2&&ServerUtils.calcDateDay(new Date(),dbdate)>7){//如果周备份且距上次备份超过7天,在0时执行
				if(new SimpleDateFormat("HH").format(new Date()).equals("00")){
					isRunDbBak = true;
				}
			}else if(ConsoleConfigure.dbbackupPeriod==3&&ServerUtils.calcDateDay(new Date(),dbdate)>30){//如果月备份且距上次备份超过30天,在0时执行
				if(new SimpleDateFormat("HH").format(new Date()).equals("00")){
					isRunDbBak = true;
				}
			}
		}
		if(ConsoleConfigure.filebackupPeriod==0){
			
		}else{
			if(ConsoleConfigure.filebakDate.length()!=8){ //如果上次备份时间设置为非8位,则设置成当天时间
				ConsoleConfigure.filebakDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
				isRunFileBak = true;
			}else{
				try {
					filedate = new SimpleDateFormat("yyyyMMdd").parse(ConsoleConfigure.filebakDate);
				} catch (ParseException e) {
					ConsoleConfigure.filebakDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
					isRunFileBak = true;
				}
			}
			if(ConsoleConfigure.filebackupPeriod==1&&ServerUtils.calcDateDay(new Date(),filedate)>=1){//如果每日备份,在0时执行
				if(new SimpleDateFormat("HH").format(new Date()).equals("00")){
					isRunFileBak = true;
				}
			}else if(ConsoleConfigure.filebackupPeriod==2&&ServerUtils.calcDateDay(new Date(),filedate)>7){//如果周备份且距上次备份超过7天,在0时执行
				if(new SimpleDateFormat("HH").format(new Date()).equals("00")){
					isRunFileBak = true;
				}
			}else if(ConsoleConfigure.filebackupPeriod==3&&ServerUtils.calcDateDay(new Date(),filedate)>30){//如果月备份且距上次备份超过30天,在0时执行
				if(new SimpleDateFormat("HH").format(new Date()).equals("00")){
					isRunFileBak = true;
				}
			}
		}
		// The date is stamped as soon as the task is queued, not when it finishes, so later period
		// checks count from the moment of submission.
		if(isRunDbBak){
			autoThreadPool.execute(new AutoThreadTask(1));//数据库备份
			ConsoleConfigure.dbbakDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
		}
		if(isRunFileBak){
			autoThreadPool.execute(new AutoThreadTask(2));//文件备份
			ConsoleConfigure.filebakDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
		}
		try {
			ConsoleConfigure.getInstance().saveConf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The pool has one thread and a queue of 10. Under CallerRunsPolicy, a task submitted while
	 * the thread is busy and 10 tasks are queued runs on the thread calling run, which blocks run
	 * until the backup ends.
	 */
	public AutoTaskExcutor(){
		autoThreadPool = new AutoThreadPool(CORETASKSIZE,//核心线程数 
				CORETASKSIZE,//最大线程数 
				10,//空闲线程存活时间 
				TimeUnit.MINUTES,//时间单位 
				new ArrayBlockingQueue<Runnable>(10),//任务队列
				new ThreadPoolExecutor.CallerRunsPolicy());//拒绝策略
		
		
	}
}
