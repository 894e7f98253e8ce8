/*
 * Entry point and main window of the service console. main initialises ConsoleConfigure, then on
 * the Swing event thread builds the frame with four tabs, shows it and calls startUp. startUp
 * checks the machine number, refreshes the register tab, optionally starts the services and
 * schedules the hourly backup check. The menu opens a parameter dialog that saves through
 * ServerConfiger, and a log viewer that shows the text areas ServerStarter holds for running
 * services. Settings pass between these steps through static ConsoleConfigure fields.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.AutoTaskExcutor;
import com.e3.console.manager.ServerConfiger;
import com.e3.console.manager.ServerRegister;
import com.e3.console.manager.ServerStarter;
import com.e3.console.manager.ServerUtility;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 控制台主窗口。须以 E3 home 下的 bin 为工作目录运行：配置在 bin/conf/config.properties
 */
public class ConsoleFrame extends JFrame {
	private static final long serialVersionUID = -2370932925386412315L;

	private StarterPanel starterPanel;
	private RegisterPanel registerPanel;
	private InitorPanel initorPanel;
	private UtilityPanel utilityPanel;
	private ScheduledExecutorService autoTaskExcutor;

	public ConsoleFrame() {
		super("E3 服务控制台");
		// EXIT_ON_CLOSE ends the JVM through System.exit, which also stops the non-daemon
		// scheduler thread started in startUp.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		starterPanel = new StarterPanel(this);
		// Copies the saved auto-start and per-service flags into the checkboxes of the service
		// tab.
		starterPanel.setCheckBox(ConsoleConfigure.autoStart, ConsoleConfigure.smsStrat, ConsoleConfigure.mailStart,
				ConsoleConfigure.clientStart);
		registerPanel = RegisterPanel.getRegisterPanel(this);
		initorPanel = new InitorPanel(this);
		utilityPanel = new UtilityPanel(this);
		utilityPanel.setComboBox(ConsoleConfigure.dbbackupPeriod, ConsoleConfigure.filebackupPeriod);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("服务", starterPanel);
		tabs.addTab("注册", registerPanel);
		tabs.addTab("人员初始化", initorPanel);
		tabs.addTab("备份恢复", utilityPanel);
		setContentPane(tabs);
		setJMenuBar(createMenuBar());
		setSize(680, 600);
		setResizable(false);
		setLocationRelativeTo(null);
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu setMenu = new JMenu("设置");
		JMenuItem paramItem = new JMenuItem("参数设置");
		paramItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setParams();
			}
		});
		setMenu.add(paramItem);
		menuBar.add(setMenu);
		JMenu viewMenu = new JMenu("查看");
		JMenuItem logItem = new JMenuItem("服务日志");
		logItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showLogs();
			}
		});
		viewMenu.add(logItem);
		menuBar.add(viewMenu);
		return menuBar;
	}

	/**
	 * WEB端口(改写 Tomcat 的 Connector 端口)和服务器地址，保存后同步移动办公配置
	 */
	private void setParams() {
		// Only status 0, stopped, lets the dialog open; starting, running, failed and every other
		// state refuse.
		if (ConsoleConfigure.webServerStatus != 0) {
			JOptionPane.showMessageDialog(this, "服务启动中请先停止服务后再设置!", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		JTextField portField = new JTextField(ConsoleConfigure.webPort);
		JTextField hostField = new JTextField(ConsoleConfigure.webHost);
		JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
		panel.add(new JLabel("WEB端口:"));
		panel.add(portField);
		panel.add(new JLabel("服务器地址:"));
		panel.add(hostField);
		if (JOptionPane.showConfirmDialog(this, panel, "参数设置", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		String port = portField.getText().trim();
		// NumberUtils.toInt returns 0 for text that is not a number, so "80a" or an empty field
		// fails the range check just as 0 or 70000 do.
		int portNo = NumberUtils.toInt(port);
		if (portNo <= 0 || portNo > 65535) {
			JOptionPane.showMessageDialog(this, "WEB端口应为1-65535的数字!", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The socket and modem ports are passed back unchanged; only the web port and host come
		// from the dialog.
		ServerConfiger.getInstance().saveConf(port, ConsoleConfigure.socketPort, ConsoleConfigure.modemPort,
				hostField.getText().trim());
		ConsoleConfigure.getInstance().changeMobileSet();
		// Success is judged by whether ConsoleConfigure.webPort now equals the entered port, so
		// the result depends on saveConf having updated that field.
		if (!port.equals(ConsoleConfigure.webPort)) {
			JOptionPane.showMessageDialog(this, "修改WEB端口失败!", "提示", JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, "保存设置成功 !", "提示", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * 各服务进程的输出，服务启动后才有
	 */
	private void showLogs() {
		ServerStarter starter = ServerStarter.getInstance();
		JTabbedPane tabs = new JTabbedPane();
		addLog(tabs, "WEB", starter.getWebTa());
		addLog(tabs, "邮件", starter.getMailTa());
		addLog(tabs, "短信", starter.getSmsTa());
		addLog(tabs, "全文检索", starter.getSoyTa());
		addLog(tabs, "即时通讯", starter.getSparkTa());
		// Each getter gives null for a service that has not been started and addLog skips those,
		// so zero tabs means nothing is running.
		if (tabs.getTabCount() == 0) {
			JOptionPane.showMessageDialog(this, "服务未启动!", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The dialog is not modal, so the console stays usable while the logs are open.
		JDialog dialog = new JDialog(this, "服务日志");
		dialog.setContentPane(tabs);
		dialog.setSize(640, 480);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	private void addLog(JTabbedPane tabs, String title, ConsoleTextArea textArea) {
		if (textArea != null) {
			tabs.addTab(title, new JScrollPane(textArea));
		}
	}

	/**
	 * 窗口显示后：核对机器码，刷新注册页(含升级服务器上的最新版本)，自动启动服务，
	 * 每小时执行一次自动备份检查(备份在0点执行)
	 */
	private void startUp() {
		// When the check fails, the current machine number replaces the stored one and any
		// registration is dropped. The message appears only if the console had been registered.
		if (!ServerRegister.getServerRegister().machineNoCheck()) {
			ConsoleConfigure.machineNo = ServerUtility.getInstance().getMachineNo();
			if (ConsoleConfigure.hasRegist) {
				ConsoleConfigure.hasRegist = false;
				JOptionPane.showMessageDialog(this, "本机机器号与注册信息不符,请重新注册!", "注册",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
		registerPanel.initComp();
		if (ConsoleConfigure.autoStart) {
			starterPanel.toStart();
		}
		// With an initial delay of 0 the first backup check runs at once, then every hour at a
		// fixed rate.
		autoTaskExcutor = Executors.newSingleThreadScheduledExecutor();
		autoTaskExcutor.scheduleAtFixedRate(new AutoTaskExcutor(), 0, 1, TimeUnit.HOURS);
	}

	public static void main(String[] args) {
		// Must run before the frame is built, because the constructor copies ConsoleConfigure
		// flags and backup periods into the panels.
		ConsoleConfigure.getInstance().init();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ConsoleFrame frame = new ConsoleFrame();
				frame.setVisible(true);
				// Called after setVisible, so dialogs raised during start-up have a parent that is
				// showing.
				frame.startUp();
			}
		});
	}
}
