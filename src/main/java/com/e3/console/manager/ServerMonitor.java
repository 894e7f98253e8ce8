/*
 * Each run first checks registration in T6 mode and the modified flag, and either check can show a
 * dialog that ends the process. It then prints the service status codes and maps them onto a
 * single StarterPanel display state. Web status 5 shows the registered view. Web status 6 sets
 * modified, so the next run stops the servers and shows the 1003 date error dialog.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.ui.StarterPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * 服务监控线程,读取最新的服务运行状态
 * 
 */
public class ServerMonitor implements Runnable {
	private StarterPanel starterPanel;

	public ServerMonitor(StarterPanel starterPanel) {
		this.starterPanel = starterPanel;
	}

	public void run() {
		//如果是T6，并且检测不到注册信息则提示用户注册
		if(!ConsoleConfigure.hasRegist&&ConsoleConfigure.startMode.equalsIgnoreCase("T6")){
			int i = JOptionPane.showConfirmDialog(null, "未检测到注册信息！请访问网站了解注册方式", "注册", JOptionPane.YES_NO_OPTION);
			if(i==JOptionPane.YES_OPTION){
				try {
					Runtime.getRuntime().exec("cmd.exe     /c     start     http://activation.example/ ");
					ServerStarter.getInstance().stop();
					System.exit(-1);  //退出系统
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}else{
				System.exit(-1);
			}
		}
		if (ConsoleConfigure.modified) {
			try {
				ServerManager.getInstance().stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String str = "1003错误：服务器系统日期发生异常，服务无法启动，请联系管理员!";
			JButton jb1 = new JButton("确定");
			JButton jb2 = new JButton("修复检查");
			
			Object[] MyButtons = {jb1,jb2};
			jb1.addActionListener( new ActionListener(){
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					System.exit(0);				
				}
				
			});
			jb2.addActionListener( new ActionListener(){
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					try {
						Runtime.getRuntime().exec("cmd.exe     /c     start     ./1003.html ");
						ServerStarter.getInstance().stop();
						System.exit(-1);  //退出系统
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
				}
				
			});
			
			
			// Option type -1 is the default option set and message type 0 is an error message,
			// shown with the two custom buttons. Both button listeners end the process.
			JOptionPane.showOptionDialog(null, str,"检查错误",-1,0,null,MyButtons,MyButtons[0]);
		    
		}
		System.out.println(ConsoleConfigure.soyServerStatus);
		System.out.println(ConsoleConfigure.webServerStatus);
		System.out.println(ConsoleConfigure.mailServerStatus);
		System.out.println("SMS:"+ConsoleConfigure.smsServerStatus+"   SMS is start:"+ConsoleConfigure.smsStrat);
		//状态值: 0已停止 1启动中 2已启动 3失败 4停止中
		if (ConsoleConfigure.webServerStatus == 1 || ConsoleConfigure.soyServerStatus == 1 || ConsoleConfigure.mailServerStatus == 1||(ConsoleConfigure.smsServerStatus == 1 && ConsoleConfigure.smsStrat)) {
			starterPanel.showStarting();
		} else if (ConsoleConfigure.webServerStatus == 3 || ConsoleConfigure.soyServerStatus == 3 || ConsoleConfigure.mailServerStatus == 3||(ConsoleConfigure.smsServerStatus == 3 && ConsoleConfigure.smsStrat)) {
			starterPanel.showFailed();
		} else if (ConsoleConfigure.webServerStatus == 2 && ConsoleConfigure.soyServerStatus == 2 && ConsoleConfigure.mailServerStatus == 2&&(ConsoleConfigure.smsServerStatus == 2&&ConsoleConfigure.smsStrat||!ConsoleConfigure.smsStrat)) {
			starterPanel.showStarted();
		} else if (ConsoleConfigure.webServerStatus != 4 && ConsoleConfigure.soyServerStatus != 4&& ConsoleConfigure.mailServerStatus != 4&&(ConsoleConfigure.smsServerStatus != 4 || !ConsoleConfigure.smsStrat)) {
			if (ConsoleConfigure.webServerStatus == 0 && ConsoleConfigure.soyServerStatus == 0&& ConsoleConfigure.mailServerStatus == 0&&(ConsoleConfigure.smsServerStatus == 0&&ConsoleConfigure.smsStrat ||!ConsoleConfigure.smsStrat)) {
				starterPanel.showStopped();
			}
		}
		if(ConsoleConfigure.webServerStatus == 5){
			starterPanel.showHasReg();
		}else if(ConsoleConfigure.webServerStatus == 6){
			ConsoleConfigure.modified = true;
		}
	}

}
