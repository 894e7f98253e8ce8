/*
 * Entry point of the match server. main runs init, which sets the data and hbm paths, opens the
 * database, loads settings from SparkSys rows into the properties map, initialises the IQ router
 * and opens two audio streams. If init fails, the process ends. Otherwise main listens on port
 * 11223 with ServerConnectionHandler. connectZipper later opens an outbound connection to the
 * zipper host and port taken from the properties, and records the outcome in hasConnectServer,
 * which the server handlers read. The properties map is shared across threads only through the
 * synchronized getProperty and setProperty.
 */
package com.renvefen;

import com.renvefen.acceptor.Acceptor;
import com.renvefen.acceptor.Connector;
import com.renvefen.db.DbSessionFactory;
import com.renvefen.hbm.SparkSys;
import com.renvefen.module.IqRouter;
import com.renvefen.nio.match.ClientConnectionHandler;
import com.renvefen.nio.match.ServerConnectionHandler;
import com.renvefen.proxy.MatchProxy;
import com.renvefen.pubsub.Constants;
import com.renvefen.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class Match {

	/**
	 * Assigned in init, only after the DATAHOME and e3home system properties have been set.
	 */
	private static Log log;
	/**
	 * Null until initSys runs, so getProperty and setProperty fail with NullPointerException
	 * before init.
	 */
	private static Map<String,String> properties;
	/**
	 * Written by connectZipper and read by the server-side stanza handlers right after a connect
	 * attempt.
	 */
	public static volatile boolean hasConnectServer = false;
	public static ClientConnectionHandler clientHanler;
	public static String serverUrl;
	public static AudioInputStream workAs;
	public static AudioInputStream msgAs;
	
	public static void main(String[] args) {
		
		hasConnectServer = false;
		//初始化DB及相关变量
		try{
			init();
		} catch(Exception e) {		
			log.error("match初始化错误");
			e.printStackTrace(LogUtil.getErrorStream(log));
			// Stops the process so the acceptor below is never opened with a half-initialised
			// state.
			System.exit(0);
		}
		
		try{
			Acceptor acceptor = new Acceptor();
			acceptor.setPort(11223);
			acceptor.setHandler(new ServerConnectionHandler());
			acceptor.open();
			System.out.print("match begin service,port : 11223");
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			System.out.println("match failed");
		}
	}

	public static void connectZipper() throws Exception{
		log.debug("tag hasConnectServer" +" : "+hasConnectServer);
		// The zipperaddress property can be overwritten by a client's author request before this
		// runs.
		connectZipper(getProperty("zipperaddress"));
	}
	
	public static void connectZipper(String host) throws Exception{
		Connector connector = new Connector();
		connector.setHost(host);
		// A missing zipperport property makes Integer.parseInt throw NumberFormatException before
		// any connect attempt.
		connector.setPort(Integer.parseInt(getProperty("zipperport")));
		connector.setIoHandler(new ClientConnectionHandler());
		hasConnectServer = connector.connect();
		log.debug("zipper server connected:"+hasConnectServer);
	}
	public static void init() throws Exception{
		
		String home = System.getProperty("user.dir");
		// With user.dir "/opt/m" on Unix, this yields "/opt/m/data/", with a trailing separator.
		Constants.DATAHOME = new StringBuffer(home).append(File.separator).append("data").append(File.separator).toString();
		
		System.setProperty("DATAHOME", Constants.DATAHOME);
		System.setProperty("e3home", home);
		
		log = LogFactory.getLog(Match.class);
		
		// Unlike DATAHOME, this yields a path with no trailing separator, e.g.
		// "/opt/m/data/hbm/match".
		Constants.HBMHOME = new StringBuffer(home)
							.append(File.separator)
							.append("data")
							.append(File.separator)
							.append("hbm")
							.append(File.separator)
							.append("match")
							.toString();
		
		initDb();
		initSys();
		initRoute();
		initAudioFile();

	}
	
	
	private static void initAudioFile() throws Exception{
		String dir = new StringBuffer(System.getProperty("user.dir")).append(File.separator).append("data").append(File.separator).toString();
		
		// Both streams are opened once and kept in static fields for the life of the process.
		workAs = AudioSystem.getAudioInputStream(new File(dir+ "work.wav"));
		msgAs = AudioSystem.getAudioInputStream(new File(dir+ "msg.wav"));
		
	}
	
	/**
	 * Both accessors lock on the class, so reads and writes of the plain HashMap never overlap.
	 */
	public static synchronized String getProperty(String key){
		return properties.get(key);
	}
	
	public static synchronized void setProperty(String key,String value){
		properties.put(key, value);
	}
	
	
	private static void initSys() throws Exception {
		MatchProxy proxy = new MatchProxy();
		List<SparkSys> syses = proxy.getSparkSys();
		// The map is replaced as a whole; if two rows share an fname, the later row wins.
		properties = new HashMap<String, String>();
		for(SparkSys sparkSys:syses){
			properties.put(sparkSys.getFname(), sparkSys.getFvalue());		
			log.debug(sparkSys.getFname()+":"+sparkSys.getFvalue());
		}
	}

	private static void initDb() throws Exception{
		
		try{
			// The database file is resolved as DATAHOME + "db/match.fdb", e.g.
			// "/opt/m/data/db/match.fdb".
			DbSessionFactory.init(Constants.DATAHOME + "db" + File.separator + "match.fdb",false);
			log.debug("fdb文件位置:"+Constants.DATAHOME + "db" + File.separator + "match.fdb");
			log.debug("hbm文件位置:"+Constants.HBMHOME);
			
		} catch(Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so init fails and main exits.
			throw e;
		}
	}
	
	private static void initRoute() throws Exception{
		IqRouter.getInstance().init();
	}
	
	
}
