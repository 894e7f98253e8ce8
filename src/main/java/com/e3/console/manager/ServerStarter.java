/*
 * Launches the web server process and, when the matching ConsoleConfigure flags are set, the mail,
 * sms and soy helper jars. Each process's stdout and stderr go into a ConsoleTextArea that the
 * getters hand out. The first launch failure sets that service's status to 3 and rethrows, so
 * later processes are not started. stop() sends a text stop signal over MINA to five local ports
 * and runs the configured stop command. The inner IoHandler writes "stop" when a session opens
 * and, on a matching success reply, sets that status back to 0. All state lives in the single
 * instance from getInstance.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.ServerConstants;
import com.e3.console.ui.ConsoleTextArea;
import com.e3.console.ui.StarterPanel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 启动服务器
 */
public class ServerStarter {
	private final static Log log = LogFactory.getLog(ServerStarter.class);
	private static ServerStarter starter;
	private Process startWebProcess;
	private Process startMailProcess;
	private Process startSmsProcess;
	private Process startSoyProcess;
	/**
	 * Set to null by the handler on a success reply or any exception; previousConnector keeps its
	 * own reference so the next stop can still dispose it.
	 */
	private IoConnector connector;
	private IoConnector previousConnector;

	/**
	 * Each area stays null until start() has launched the matching process.
	 */
	private ConsoleTextArea webTa;
	private ConsoleTextArea sparkTa;
	private ConsoleTextArea mailTa;
	private ConsoleTextArea smsTa;
	private ConsoleTextArea soyTa;

	private ServerStarter() {
	}

	public ConsoleTextArea getWebTa() {
		return webTa;
	}

	public ConsoleTextArea getSparkTa() {
		return sparkTa;
	}

	public ConsoleTextArea getMailTa() {
		return mailTa;
	}

	public static ServerStarter getInstance() {
		if (starter == null)
			starter = new ServerStarter();
		return starter;
	}

	/**
	 * result only becomes false just before a rethrow, so whenever start() returns normally it
	 * returns true.
	 */
	public boolean start() throws Exception {
		boolean result = true;
		try {
			// A one-element array makes the whole configured string the program path, so it is not
			// split on spaces.
			startWebProcess = Runtime.getRuntime().exec(
					new String[] { ConsoleConfigure.startWebUrl });
			InputStream[] inStreams = { startWebProcess.getInputStream(),
					startWebProcess.getErrorStream() };
			// The anonymous subclass adds nothing but a serialVersionUID.
			webTa = new ConsoleTextArea(inStreams) {
				private static final long serialVersionUID = -4154929343443420946L;
			};
		} catch (Exception e) {
			ConsoleConfigure.webServerStatus = 3;
			result = false;
			throw e;
		}
		if (ConsoleConfigure.mailStart) {
			try {
				// With CONSOLE_HOME C:\e3 this runs: C:\e3\jre\bin\java.exe -jar
				// -Dbasehome=C:\e3 C:\e3\tomcat\webapps\ROOT\WEB-INF\lib\E3mail.jar.
				String home = String.valueOf(ServerConstants.CONSOLE_HOME);
				String[] cmd = helperJarCommand("E3mail.jar", "-Dbasehome=" + home);
				startMailProcess = Runtime.getRuntime().exec(cmd);
				InputStream[] inStreams = { startMailProcess.getInputStream(),
						startMailProcess.getErrorStream() };
				mailTa = new ConsoleTextArea(inStreams) {
					private static final long serialVersionUID = -4154911343443410246L;
				};
				// The progress bar advances to 80 only after the mail process has started; sms and
				// soy move it to 90 and 100.
				StarterPanel.setProgressBar(80);
			} catch (Exception e) {
				ConsoleConfigure.mailServerStatus = 3;
				result = false;
				throw e;
			}
		}
		if (ConsoleConfigure.smsStrat) {
			try {
				String home = String.valueOf(ServerConstants.CONSOLE_HOME);
				String[] cmd = helperJarCommand("sms.jar", "-Dsmsbasehome=" + home);
				startSmsProcess = Runtime.getRuntime().exec(cmd);
				InputStream[] inStreams = { startSmsProcess.getInputStream(),
						startSmsProcess.getErrorStream() };
				smsTa = new ConsoleTextArea(inStreams) {
					private static final long serialVersionUID = -4154911343443410246L;
				};
				StarterPanel.setProgressBar(90);
			} catch (Exception e) {
				ConsoleConfigure.smsServerStatus = 3;
				result = false;
				throw e;
			}
		}
		if (ConsoleConfigure.clientStart) {
		}

		if (ConsoleConfigure.soyStart) {
			try {
				String home = String.valueOf(ServerConstants.CONSOLE_HOME);
				// The soy jar gets two properties; with home C:\e3 they are
				// -Dsoyhome=C:\e3\db\search and -De3home=C:\e3.
				String[] cmd = helperJarCommand("soy.jar", "-Dsoyhome=" + home + File.separator + "db"
						+ File.separator + "search", "-De3home=" + home);
				// Logs the full argument list before launch.
				log.info(Arrays.toString(cmd));
				startSoyProcess = Runtime.getRuntime().exec(cmd);
				InputStream[] inStreams = { startSoyProcess.getInputStream(),
						startSoyProcess.getErrorStream() };
				soyTa = new ConsoleTextArea(inStreams) {
					private static final long serialVersionUID = -4154913343443410246L;
				};
				StarterPanel.setProgressBar(100);
			} catch (Exception e) {
				ConsoleConfigure.soyServerStatus = 3;
				result = false;
				throw e;
			}
		}

		return result;
	}

	public ConsoleTextArea getSoyTa() {
		return soyTa;
	}

	/**
	 * The command that runs a helper jar of the webapp's WEB-INF/lib with the home's java.exe,
	 * each argument on its own, so a home path with spaces stays one argument.
	 */
	private static String[] helperJarCommand(String jar, String... properties) {
		String home = String.valueOf(ServerConstants.CONSOLE_HOME);
		List<String> cmd = new ArrayList<String>();
		cmd.add(home + File.separator + "jre" + File.separator + "bin" + File.separator + "java.exe");
		cmd.add("-jar");
		// The properties go before the jar path because the java launcher treats options before
		// the jar file as JVM options, and anything after it as program arguments.
		cmd.addAll(Arrays.asList(properties));
		cmd.add(home + File.separator + "tomcat" + File.separator + "webapps" + File.separator + "ROOT"
				+ File.separator + "WEB-INF" + File.separator + "lib" + File.separator + jar);
		return cmd.toArray(new String[cmd.size()]);
	}

	/**
	 * 发出关闭信号
	 */
	private void stopE3() {
		// A fresh connector is built on every stop, and the one from the previous stop is disposed.
		// MINA connects are asynchronous, so this method returns before any session opens or any
		// reply arrives.
		if (previousConnector != null)
			previousConnector.dispose();
		this.connector = new NioSocketConnector();
		previousConnector = connector;
		IoHandler handler = new IoHandler();
		// The text-line codec turns written Strings into UTF-8 lines and decoded lines back into
		// Strings, which is why the handler compares messages with String literals.
		connector.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new TextLineCodecFactory(Charset
						.forName("UTF-8"))));
		connector.setHandler(handler);
		// send the stop signal to each local service port
		connector.connect(new InetSocketAddress("127.0.0.1", 11224));
		// One connector opens a separate session per port, and the same handler serves each of
		// them.
		connector.connect(new InetSocketAddress("127.0.0.1", 11225));
		connector.connect(new InetSocketAddress("127.0.0.1", 11226));
		connector.connect(new InetSocketAddress("127.0.0.1", 11227));
		connector.connect(new InetSocketAddress("127.0.0.1", 11228));
		
		try {
			// Runs right after the connects are queued, without waiting for any reply; an
			// IOException is only printed.
			Runtime.getRuntime().exec(new String[] { ConsoleConfigure.stopWebUrl });
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭服务器
	 */
	public boolean stop() {
		// result is never changed, so stop() returns true whatever stopE3 does.
		boolean result = true;

		stopE3();

		return result;
	}

	private class IoHandler extends IoHandlerAdapter {
		@Override
		public void sessionOpened(IoSession session) throws Exception {
			try {
				if (session.getRemoteAddress().toString()
						.indexOf("127.0.0.1") == 1) {
					log.debug("send stop");
					session.write("stop\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void messageReceived(IoSession session, Object message)
				throws Exception {
			if (session.getRemoteAddress().toString().indexOf("127.0.0.1") == 1) {
				// Matching is by reply text alone, not by port; any other reply leaves the
				// statuses unchanged.
				if (message.equals("stop e3 success")) {
					ConsoleConfigure.webServerStatus = 0;
					// Only the field is cleared; previousConnector still holds the connector for
					// disposal on the next stop.
					connector = null;
				} else if (message.equals("stop e3mail success")) {
					ConsoleConfigure.mailServerStatus = 0;
					connector = null;
				} else if (message.equals("stop sms success")) {
					ConsoleConfigure.smsServerStatus = 0;
					connector = null;
				} else if (message.equals("stop soy success")) {
					ConsoleConfigure.soyServerStatus = 0;
					connector = null;
				}
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause)
				throws Exception {
			// Any session error also clears the connector field, without touching a status.
			connector = null;
		}

		@Override
		public void messageSent(IoSession session, Object message)
				throws Exception {
			log.debug("send message : " + message);
		}
	}

	public ConsoleTextArea getSmsTa() {
		return smsTa;
	}

	public void setSmsTa(ConsoleTextArea smsTa) {
		this.smsTa = smsTa;
	}
}
