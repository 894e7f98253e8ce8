/*
 * A Swing panel that starts and stops the console's servers through ServerManager and shows
 * progress while it does. The static status fields on ConsoleConfigure hold the shared state: a
 * start runs only when the web status is 0, and a stop runs only when it is 2. Before starting,
 * the panel fills in a missing web host, checks the database and two ports, and aborts with a
 * dialog if any check fails. It then starts the manager and schedules a ServerMonitor for this
 * panel every two seconds. The show* methods swap the start and stop buttons, which share the same
 * bounds.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.ServerConfiger;
import com.e3.console.manager.ServerManager;
import com.e3.console.manager.ServerMonitor;
import com.e3.console.manager.ServerStarter;
import com.e3.console.pubsub.ServerUtils;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class StarterPanel extends JPanel {

	private static final long serialVersionUID = 8205241868670135938L;
	ConsoleFrame consoleFrame;
	/**
	 * Single-thread scheduler that runs the ServerMonitor. Each start replaces it, and shutting
	 * down a ScheduledThreadPoolExecutor cancels its periodic tasks by default, so only the newest
	 * monitor keeps running.
	 */
	private ScheduledExecutorService excutor;
	private JButton StartButton;//启动按钮
    private JProgressBar StartProgressBar;//进度
    private JButton StopButton;//停止按钮
    private JCheckBox jCheckBoxAuto;
    
	public void setCheckBox(boolean auto,boolean sms,boolean mail,boolean client){
		this.jCheckBoxAuto.setSelected(auto);
	}
    /**
     * initComponents must run before initComp, because initComp touches jCheckBoxAuto, which is
     * still null until initComponents builds it. The executor is created here so the first start
     * has one to shut down.
     */
    public StarterPanel(ConsoleFrame consoleFrame) {
    	initComponents();
    	initComp();
    	// The stop button is hidden at first because it sits on exactly the same bounds as the
    	// start button.
    	this.StopButton.setVisible(false);
    	this.StartProgressBar.setVisible(false);
    	this.StopButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
    	this.StartButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
    	this.consoleFrame = consoleFrame;
    	excutor = new ScheduledThreadPoolExecutor(1);
    }
    public void initComp(){
    	ConsoleConfigure.getInstance().changeMobileSet();
    	this.jCheckBoxAuto.setSelected(ConsoleConfigure.autoStart);
    }
    private void initComponents() {//set the components
        StartProgressBar = new JProgressBar();
        StartButton = new JButton();
        StopButton = new JButton();
        jCheckBoxAuto = new JCheckBox();
        this.setBackground(new java.awt.Color(202, 206, 215));
        // With a null layout, every child is placed only by its setBounds call, in absolute
        // pixels.
        this.setLayout(null);
        StartProgressBar.setBackground(new java.awt.Color(202, 206, 215));
        StartProgressBar.setFont(new java.awt.Font("微软雅黑", 0, 12)); // NOI18N
        StartProgressBar.setOpaque(true);
        StartProgressBar.setString("启动中");
        StartProgressBar.setStringPainted(true);
        StartProgressBar.setVisible(false);
        this.add(StartProgressBar);
        StartProgressBar.setBounds(230, 200, 180, 21);
        StartButton.setBackground(new java.awt.Color(202, 206, 215));
        StartButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/btn_star01.jpg"))); // NOI18N
        StartButton.setBorder(null);
        StartButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/img/btn_star02.jpg"))); 
        StartButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
            	startButtonClicked(evt);
            }
        });
        this.add(StartButton);
        StartButton.setBounds(210, 120, 210, 50);
        StopButton.setBackground(new java.awt.Color(202, 206, 215));
        StopButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/btn_stop.jpg")));
        StopButton.setBorder(null);
        StopButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/img/btn_stop2.jpg"))); 
        StopButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                stopButton2MouseClicked(evt);
            }
        });
        this.add(StopButton);
        // These are the same bounds as StartButton, so the show* methods swap the two buttons in
        // place.
        StopButton.setBounds(210, 120, 210, 50);
        jCheckBoxAuto.setBackground(new java.awt.Color(202, 206, 215));
        jCheckBoxAuto.setFont(new java.awt.Font("微软雅黑", 0, 12));
        jCheckBoxAuto.setText("运行后启动服务");
        jCheckBoxAuto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	jCheckBoxAutoActionPerformed(evt);
            }
        });
        this.add(jCheckBoxAuto);
        jCheckBoxAuto.setBounds(510, 450, 109, 25);
    }

    private void jCheckBoxAutoActionPerformed(java.awt.event.ActionEvent evt) {
    	// The static flag takes the new value before the save, so if the save fails the in-memory
    	// setting still changes and only a stack trace is printed.
    	ConsoleConfigure.autoStart = jCheckBoxAuto.isSelected();
    	try{
			ConsoleConfigure.getInstance().saveConf();
		}catch(Exception e){
			e.printStackTrace();
		}
    }

    private void startButtonClicked(MouseEvent evt) {
        // Any status other than 0 makes the click do nothing, so repeated clicks during a start
        // are ignored.
        if(!(ConsoleConfigure.webServerStatus==0))return;
        ServerUtils.setInitDate();
        // The host counts as missing when it is null, empty or the literal text "null". It is then
        // filled with the local host address and saved with fixed serial settings. If the lookup
        // fails, the trace is printed and the start carries on.
        if(ConsoleConfigure.webHost==null || ConsoleConfigure.webHost.isEmpty() || ConsoleConfigure.webHost.equals("null")){
    		try {
    			InetAddress thisIp =InetAddress.getLocalHost();
    			String webHost = thisIp.getHostAddress();
				ServerConfiger.getInstance().saveConf(ConsoleConfigure.webPort, "11227",
						"COM1", webHost);
				ConsoleConfigure.getInstance().changeMobileSet();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
        }
        // When the database check fails, the modal dialog offers two buttons. The first exits with
        // status 0. The second opens a local help page through cmd, stops ServerStarter and exits
        // with -1. If that exec throws, the app stays open. Closing the dialog any other way just
        // aborts the start.
        if(!ServerUtils.checkDb()){
        	final JButton jb1 = new JButton("确定");  
    		JButton jb2 = new JButton("修复检查");  
    		Object[] MyButtons = {jb1,jb2};  
    		jb1.addActionListener(new ActionListener() {  
    			public void actionPerformed(ActionEvent arg0) {  
    				System.exit(0);
    			}  
    		});  
    		jb2.addActionListener(new ActionListener() {  
    			public void actionPerformed(ActionEvent arg0) {  
    				try {
						Runtime.getRuntime().exec("cmd.exe     /c     start     ./1001.html "); 
						ServerStarter.getInstance().stop();
						System.exit(-1);
					} catch (IOException e) {
						e.printStackTrace();
					} 
    			}
    		});  
    		JOptionPane.showOptionDialog(null, "1001"+"错误：数据库连接错误",   
    				"数据库连接错误", JOptionPane.DEFAULT_OPTION,   
    				JOptionPane.ERROR_MESSAGE,null, MyButtons, MyButtons[0]);
    		return;
        }
        // A true result from checkPort is treated as the port being taken. The start stops here
        // without any status change, so the user can retry.
        if(ServerUtils.checkPort(ConsoleConfigure.webPort)){
        	JOptionPane.showMessageDialog(null, "1000错误:服务启动失败,WEB端口"+ConsoleConfigure.webPort+"已被占用,请在'设置--参数设置'设置新的端口 !",
					"提示", JOptionPane.INFORMATION_MESSAGE);
        	return;
        }
        // This runs the same two-button flow as the database failure, but for port 2029 and its
        // own help page.
        if(ServerUtils.checkPort("2029")){
        	final JButton jb1 = new JButton("确定");  
    		JButton jb2 = new JButton("修复检查");  
    		Object[] MyButtons = {jb1,jb2};  
    		jb1.addActionListener(new ActionListener() {  
    			public void actionPerformed(ActionEvent arg0) {  
    				System.exit(0);
    			}  
    		});  
    		jb2.addActionListener(new ActionListener() {  
    			public void actionPerformed(ActionEvent arg0) {  
    				try {
						Runtime.getRuntime().exec("cmd.exe     /c     start     ./1002.html "); 
						ServerStarter.getInstance().stop();
						System.exit(-1);
					} catch (IOException e) {
						e.printStackTrace();
					} 
    			}
    		});  
    		JOptionPane.showOptionDialog(null, "1002"+"错误:服务启动失败,WEB端口2089已被占用",   
    				"端口接错误", JOptionPane.DEFAULT_OPTION,   
    				JOptionPane.ERROR_MESSAGE,null, MyButtons, MyButtons[0]);
        	return;
        }
        try {
			// All four statuses are set to 1 before the start begins, so the guard at the top
			// rejects further clicks while it runs.
			ConsoleConfigure.webServerStatus =1;
			ConsoleConfigure.sparkServerStatus =1;
			ConsoleConfigure.mailServerStatus =1;
			ConsoleConfigure.smsServerStatus =1;
			showStarting();
			// The SMS flag is reloaded from the config file before the manager starts.
			getSmsState();
        	ServerManager.getInstance().start();
        	// The previous monitor is shut down before a new one is scheduled with no initial
        	// delay and a two-second gap after each run.
        	excutor.shutdown();
        	excutor = new ScheduledThreadPoolExecutor(1);
        	excutor.scheduleWithFixedDelay(new ServerMonitor(this), 0l, 2l, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the bar shows the failure text, and showFailed then resets the web status
			// and stops the manager.
			this.StartProgressBar.setVisible(true);
			this.StartProgressBar.setString("启动失败");
			showFailed();
		}
    }

	/**
	 * Reads smsStrat from tempHome/conf/config.properties. Boolean's String constructor returns
	 * true only for a case-insensitive "true", so a missing key yields false. If the file cannot
	 * be opened, smsStrat keeps its old value. The finally block closes the stream whether or not
	 * the load succeeded.
	 */
	private void getSmsState(){
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(ConsoleConfigure.tempHome
					+ File.separator + "conf" + File.separator
					+ "config.properties");
			props.load(fis);
			ConsoleConfigure.smsStrat = new Boolean(props.getProperty("smsStrat"));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {  
                if(fis != null) fis.close();  
            } catch (IOException e) {  
            	e.printStackTrace();
            }  
		}
	}
    public void showStarting(){//show the start progress
        StartProgressBar.setVisible(true);
        StartProgressBar.setString("启动中");
        // The bar uses JProgressBar's default 0–100 range, so 30 fills about a third of it.
        StartProgressBar.setValue(30); 
        // Disabling the start button keeps the panel from starting a second time while this start
        // is under way.
        StartButton.setEnabled(false);
    }
    
    /**
     * Switches the panel into the running state: the stop button replaces the start button and the
     * bar is hidden.
     */
    public void showStarted(){
    	StartButton.setEnabled(false);
    	StartButton.setVisible(false);
    	StopButton.setEnabled(true);
    	StopButton.setVisible(true);
        StartProgressBar.setString("启动完成");
        StartProgressBar.setValue(100);
        StartProgressBar.setVisible(false);
    }
    
    public void showStopping(){
		StartProgressBar.setVisible(true);
		StartProgressBar.setString("服务停止中");
		StartProgressBar.setValue(30);
        StopButton.setEnabled(false);
    }
    
    public static void setProgressBar(int barValue){//set the progress bar value
        
    }
    
    /**
     * The reverse of showStarted: the start button comes back enabled and the bar is hidden.
     */
    public void showStopped(){
    	StopButton.setVisible(false);
    	StopButton.setEnabled(false);
    	StartButton.setVisible(true);
    	StartButton.setEnabled(true);
    	StartProgressBar.setString("服务已停止");
    	StartProgressBar.setValue(100);
    	StartProgressBar.setVisible(false);
    }
    /**
     * The dialog is modal, so the status is reset to 0 only after the user dismisses it. That
     * reset lets the start guard pass again. Errors from stopping the manager are only printed.
     */
    public void showFailed(){
    	StartProgressBar.setVisible(true);
    	JOptionPane.showMessageDialog(null, "启动失败!",
				"注册",JOptionPane.INFORMATION_MESSAGE);
    	ConsoleConfigure.webServerStatus = 0;
		try {
			ServerManager.getInstance().stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Like showFailed, but it also calls showStopped, which brings the start button back and
     * enables it.
     */
    public void showHasReg(){
    	StartProgressBar.setVisible(true);
    	StartProgressBar.setString("系统未注册!");
    	JOptionPane.showMessageDialog(null, "系统未注册,请先注册相关信息!",
				"注册",JOptionPane.INFORMATION_MESSAGE);
    	ConsoleConfigure.webServerStatus = 0;
    	this.showStopped();
		try {
			ServerManager.getInstance().stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Same sequence as showHasReg, except for the bar text.
     */
    public void showModiFailed(){
    	StartProgressBar.setVisible(true);
    	StartProgressBar.setString("系统未注册");
    	JOptionPane.showMessageDialog(null, "系统未注册,请先注册相关信息!",
				"注册",JOptionPane.INFORMATION_MESSAGE);
    	ConsoleConfigure.webServerStatus = 0;
    	this.showStopped();
		try {
			ServerManager.getInstance().stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    private void stopButton2MouseClicked(MouseEvent evt) {
    	// Only status 2 allows a stop, and no code in this class sets 2.
    	if(!(ConsoleConfigure.webServerStatus==2))return;
		try {
			// Status 4 covers the stop while it is in progress, and all four statuses return to 0
			// only after the manager's stop returns normally.
			ConsoleConfigure.webServerStatus = 4;
			ConsoleConfigure.sparkServerStatus =4;
			ConsoleConfigure.mailServerStatus =4;
			ConsoleConfigure.smsServerStatus =4;
			showStopping();
    		ServerManager.getInstance().stop();
    		ConsoleConfigure.webServerStatus = 0;
    		ConsoleConfigure.sparkServerStatus =0;
    		ConsoleConfigure.mailServerStatus =0;
    		ConsoleConfigure.smsServerStatus=0;
    	} catch (Exception e) {
    		// If the stop throws, showFailed still sets the web status to 0.
    		this.showFailed();
    		e.printStackTrace();
    	}
    }
    /**
     * startButtonClicked never reads its event argument, so null is acceptable here. Its own try
     * only covers the start step, so exceptions thrown during the earlier checks reach this catch
     * and show a generic message.
     */
    public void toStart(){
    	try{
    		startButtonClicked(null);
    	}catch(Exception e){
    		JOptionPane.showMessageDialog(null, "服务启动失败,请于产品服务人员联系 !",
    				"提示", JOptionPane.INFORMATION_MESSAGE);
    	}
    }
}
