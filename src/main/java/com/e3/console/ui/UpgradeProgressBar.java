/*
 * Shows a Swing progress bar while an update package is fetched, then runs an external installer.
 * startUpgrade starts a 100 ms timer and one worker thread. The online worker checks the server
 * version, gets a download URL, empties the update folder and downloads; the offline worker copies
 * sourceFile into the update path instead. Worker and timer share isDown and downIsSuccess, and
 * the timer reads them to animate, show download percentage, or stop. After success, the timer
 * checks the online package size (offering a redownload) or starts the installer, which ends the
 * JVM.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.update.UpdateConfigure;
import com.e3.update.processor.DownloadProcessor;
import com.e3.update.pubsub.Compare;
import com.e3.update.service.ServerUpdate;
import com.e3.utils.LogUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 升级时的下载进度条
 */
public class UpgradeProgressBar {
	private static Log log = LogFactory.getLog(UpgradeProgressBar.class);
	
	/** 文件下载进度条 */
	JProgressBar upgradeBar;
	
	/** 是否正在下载标志 */
	boolean isDown;
	/**
	 * Only one of these two workers is created, depending on whether sourceFile is null.
	 */
	ThreadOnlineUpdate threadOnlineUpdate;
	ThreadOfflineUpdate threadOfflineUpdate;
	Timer timer;
	/**
	 * Null selects the online download path; non-null selects copying this file.
	 */
	private File sourceFile;
	RegisterPanel parentPanel;
	
	/** 是否下载 结束标志，只有下载完成即失败后，才更新 */
	boolean downIsSuccess;
	/**
	 * Static, so the URL is shared by every instance of this class.
	 */
	private static String downUrl;
	
	public UpgradeProgressBar(JProgressBar upgradeBar, RegisterPanel parentPanel, File sourceFile) {
		this.upgradeBar = upgradeBar;
		this.parentPanel = parentPanel;
		this.sourceFile = sourceFile;
		this.upgradeBar.setVisible(true);
		this.upgradeBar.setOrientation(SwingConstants.HORIZONTAL);
		this.upgradeBar.setMinimum(0);
		this.upgradeBar.setMaximum(100);
		this.upgradeBar.setValue(0);
		this.upgradeBar.setBorderPainted(true);
		this.upgradeBar.setStringPainted(true);
		this.upgradeBar.setBackground(new Color(202, 206, 215));
		this.upgradeBar.setFont(new Font("微软雅黑", Font.PLAIN, 12));
	}
	
	public void startUpgrade() {
		// Ticks every 100 ms on the Swing event thread and keeps running until a branch below or a
		// failing worker stops it.
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int value = upgradeBar.getValue();
				log.debug("in timer restart");
				if (isDown && value < 100 && ! downIsSuccess) {
					// 已经开始下载，且未下载完成
					float perValue = (float) (DownloadProcessor.getFileSize() / 100.0);
					long currentValue = DownloadProcessor.getDownProgress();
					int currValue = (int) (currentValue / perValue);
					log.debug("file download progress：" + currValue);
					if (DownloadProcessor.isDownloadEnd()) {
						// 下载结束
						upgradeBar.setValue(100);
						// 下载成功
						downIsSuccess = true;
					} else {
						// Held at 98 until DownloadProcessor reports the end, so the bar never
						// reads full early.
						if (currValue >= 100) {
							upgradeBar.setValue(98);
						} else {
							upgradeBar.setValue(currValue);
						}
					}
				} else if (! isDown && ! downIsSuccess) {
					// 其他检测项
					value = upgradeBar.getValue() + 15;
					upgradeBar.setValue(value);
					if (value > 100) {
						upgradeBar.setValue(0);
					}
					log.debug("其他检查项进度：" + value);
				} else {
					// 1、文件下载完成
					// 2、下载或检查失败，退出程序
					log.debug("文件准备是否完成：" + downIsSuccess);
					// Reached once downIsSuccess is true, or when the bar hits 100 during a
					// download.
					timer.stop();	// 停止计时器
					if (sourceFile == null) {
						threadOnlineUpdate.interrupt();
					} else {
						threadOfflineUpdate.interrupt();
					}
					
					// An online download still gets a size check before installing; an offline
					// copy goes straight to the installer.
					if (downIsSuccess && sourceFile == null) {
						onlineProcess();
					} else if (downIsSuccess) {
						startUpdate();
					}
				}
			}
		});
		timer.start();
		
		if (sourceFile == null) {	
			threadOnlineUpdate = new ThreadOnlineUpdate();
			threadOnlineUpdate.start();
		} else {
			threadOfflineUpdate = new ThreadOfflineUpdate();
			threadOfflineUpdate.start();
		}
	}
	
	/**
	 * 进行网络处理
	 */
	private void onlineProcess() {
		
		// 判断网络补丁包是否下载完整
		long netDownloadLength = DownloadProcessor.getFileSize();
		// 本地补丁包大小
		long localDownloadLength = 0;
		// Reads the whole package to count its bytes; if the read fails the length stays 0, so the
		// sizes normally differ and a retry is offered.
		try {
			localDownloadLength = FileUtils.readFileToByteArray(new File(UpdateConfigure.updateFilePath)).length;
		} catch (IOException e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
		}
		log.debug("网络补丁包总大小：" + netDownloadLength);
		log.debug("本地补丁包总大小：" + localDownloadLength);
		// For example, 2000 bytes expected but 1500 on disk triggers the redownload prompt.
		if (netDownloadLength != localDownloadLength) {
			log.debug("files not equals");
			// 补丁包下载不完整，重新下载
			int userChoose = JOptionPane.showConfirmDialog(null, "文件下载失败，可能由于网络原因造成，是否进行重新下载，点“是”，将重新自动下载", "标题", JOptionPane.YES_NO_OPTION);
			if (userChoose == JOptionPane.YES_OPTION) {
				log.debug("重新下载补丁包");
				// 重新下载
				downIsSuccess = false;
				// 重置进度条
				upgradeBar.setValue(0);
				// 重新下载
				timer.start();
				
				// 删除新补丁包存放的文件夹（updateFile）中的补丁压缩包
				// 如果不存在则创建该文件夹
				File download = new File(UpdateConfigure.updateFolderPath);
				// Removes the partial package so the new download starts from an empty folder.
				if (!download.exists()) {
					download.mkdirs();
				} else {
					com.e3.update.pubsub.FileUtils.delAllFile(download.getPath());	// 删除下面所有文件以及文件夹
				}
				
				// A new worker is needed because a finished Thread cannot be started again.
				threadOnlineUpdate = new ThreadOnlineUpdate();
				threadOnlineUpdate.start();
			} else {
				// Declining hides the bar and lets the panel rebuild its components.
				upgradeBar.setVisible(false);
				parentPanel.initComp();
			}
		} else {
			log.debug("files equals");
			// 补丁下载成功，开始升级
			startUpdate();
		}
	}
	
	/**
	 * 检测版本
	 */
	private boolean checkVersion() throws Exception {
		// Failure is signalled only by exceptions, which the worker shows as a message. A server
		// error becomes a generic message, and an equal or older server version also throws.
		String newVersion = "";
		try {
			newVersion = ServerUpdate.getNewVersion(
					UpdateConfigure.version, UpdateConfigure.copyright);
		} catch (Exception e) {
			throw new Exception("获取最新版本信息失败！");
		}

		if (! Compare.greaterThan(newVersion, UpdateConfigure.version)) {
			throw new Exception("已是最新版本！");
		}
		return true;
	}
	
	/**
	 * Launches the installer script at ConsoleConfigure.upgradePath as a separate process.
	 */
	private void startUpdate() {
		Runtime rt = Runtime.getRuntime();
		File file = new File(ConsoleConfigure.upgradePath);
		log.debug("取得自动升级bat文件：" + file.getPath());
		try {
			log.debug("autoupdate start execute bat");
			rt.exec(new String[] { file.getPath() });
			log.debug("autoupdate end execute bat");
		} catch (Exception e1) {
			popMessage("启动自动安装程序失败！");
			log.error("自动升级安装失败");
			e1.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		// Exits whether or not the launch succeeded; on failure this happens after the error
		// dialog is dismissed.
		System.exit(0); 	
	}
	
	/**
	 * 弹出对话框
	 */
	private void popMessage(String messge) {
		JOptionPane.showMessageDialog(null, messge, "提示", JOptionPane.INFORMATION_MESSAGE);
	}
	
	class ThreadOnlineUpdate extends Thread {
		
		public void run() {
			try {
				// 确定下载或检测总体是否完成，开始置为否
				downIsSuccess = false;
				
				// False keeps the timer in its cycling animation during the version and URL
				// checks.
				isDown = false;
				log.debug("检查版本信息中......");
				upgradeBar.setString("检查版本信息中......");
				checkVersion();
				
				log.debug("获取下载地址中......");
				upgradeBar.setString("获取下载地址中......");
				downUrl = DownloadProcessor.getDownURL();
				// A blank URL or the literal "failed" counts as failure.
				if (StringUtils.isBlank(downUrl) || StringUtils.equals(downUrl, "failed")) {
					throw new Exception("获取下载地址失败！");
				}
				
				upgradeBar.setString("文件检查中......");
				log.debug("文件检查中......");
				// 如果不存在则创建该文件夹
				File download = new File(UpdateConfigure.updateFolderPath);
				if (!download.exists()) {
					download.mkdirs();
				} else {
					com.e3.update.pubsub.FileUtils.delAllFile(download.getPath());	// 删除下面所有文件以及文件夹
				}
				
				// A null string makes the bar paint its percentage text again.
				upgradeBar.setString(null);
				log.debug("开始文件下载......");
				// From here on, the timer shows real download progress instead of cycling.
				isDown = true;
				try {
					DownloadProcessor.initParam();
					DownloadProcessor.download(downUrl, UpdateConfigure.updateFilePath);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					throw new Exception("文件下载失败");
				}
				
				// 下载成功
				downIsSuccess = true;
			} catch (Exception e) {
				// Stopping the timer here means its finishing branch never runs after a failure.
				timer.stop();	// 停止计时器
				popMessage(e.getMessage());
				upgradeBar.setVisible(false);
				parentPanel.initComp();
				e.printStackTrace(LogUtil.getErrorStream(log));
			} finally {
				// Reads the field, which after a redownload points to the newest worker.
				threadOnlineUpdate.interrupt();
			}
		}
	}
	
	class ThreadOfflineUpdate extends Thread {
		
		/**
		 * isDown is not set here, so the timer goes straight to its finishing branch once
		 * downIsSuccess becomes true.
		 */
		public void run() {
			try {
				// 确定是否下载完成，开始置为否
				downIsSuccess = false;
				log.debug("获取下载地址中......");

				upgradeBar.setString("文件检查中......");
				// 如果不存在则创建该文件夹
				File download = new File(UpdateConfigure.updateFolderPath);
				if (!download.exists()) {
					download.mkdirs();
				} else {
					com.e3.update.pubsub.FileUtils.delAllFile(download.getPath());	// 删除下面所有文件以及文件夹
				}
				
				upgradeBar.setString(null);
				log.debug("文件拷贝中......");
				com.e3.update.pubsub.FileUtils.copyFile(sourceFile.getPath(),
						UpdateConfigure.updateFilePath);
				// A copy reports no partial progress, so the bar jumps directly to 100.
				upgradeBar.setValue(100);	// 直接设置为结束状态
				downIsSuccess = true;
			} catch (Exception e) {
				timer.stop();	// 停止计时器
				popMessage(e.getMessage());
				upgradeBar.setVisible(false);
				parentPanel.initComp();
				e.printStackTrace(LogUtil.getErrorStream(log));
			} finally {
				threadOfflineUpdate.interrupt();
			}
		}
	}
}
