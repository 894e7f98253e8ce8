/*
 * Copies a folder tree on a background thread and shows a progress panel and bar while it runs.
 * When the copy ends it reports success or failure in a dialog. run sets the label text from type
 * and op, shows the panel, calls copyFolder, then hides the panel and shows the success message.
 * copyFolder creates each destination folder, copies the files in that folder in 5 KB chunks and
 * recurses into subfolders.
 */
package com.e3.console.pubsub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class CopyThread extends Thread {
	
	private String sourcePath;
	private String destPath;
	private JProgressBar bar;
	private JPanel panel;
	private String op;
	private String type;
	private JLabel label;
	
	/**
	 * The bar, panel and label are updated during the copy, and type plus op form the text of the
	 * label and both dialogs.
	 */
	public CopyThread(String sourcePath, String destPath,JProgressBar bar,JPanel panel,JLabel label,String op,String type) {
		super();
		this.sourcePath = sourcePath;
		this.destPath = destPath;
		this.bar = bar;
		this.panel = panel;
		this.op = op;
		this.type = type;
		this.label = label;
	}

	public CopyThread(String sourcePath, String destPath) {
		super();
		this.sourcePath = sourcePath;
		this.destPath = destPath;
	}

	private void copyFolder(String sourcePath, String destPath) throws Exception {
		try {

			// The destination folder is created first so the output streams below can open their
			// files; if the folder already exists, nothing changes.
			try {
				(new File(destPath)).mkdirs(); // 如果文件夹不存在 则建立新文件夹
			} catch (Exception e) {
			}

			File sourceDir = new File(sourcePath); // 原文件
			String[] file = sourceDir.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				
				// The maximum is reset for each folder being copied, so during recursion the bar
				// tracks only the current subfolder; a folder with 4 entries shows values 0 to 3.
				bar.setMaximum(file.length);
				bar.setValue(i);
				
				// This check avoids a doubled separator when sourcePath already ends with one.
				if (sourcePath.endsWith(File.separator)) {
					temp = new File(sourcePath + file[i]);
				} else {
					temp = new File(sourcePath + File.separator + file[i]);
				}

				if (temp.isFile()) {
					FileInputStream input = new FileInputStream(temp);
					FileOutputStream output = new FileOutputStream(destPath + File.separator +(temp.getName()).toString());
					// Only len bytes are written, because the last read of a file usually fills
					// just part of the 5 KB buffer.
					byte[] b = new byte[1024*5];
					int len;
					while ((len = input.read(b)) != -1) {
						output.write(b, 0, len);
					}
					output.flush();
					output.close();
					input.close();
				}

				if (temp.isDirectory()) {
					copyFolder(sourcePath + File.separator + file[i], destPath + File.separator + file[i]);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	  public void run(){  
		  try{
			  label.setText(this.type + this.op + "中!请稍后……!");
			  panel.setVisible(true);
			  // A copy error (a missing source folder, a full disk) leads to the failure dialog.
			  copyFolder(this.sourcePath, this.destPath);
			  panel.setVisible(false);
			  
			  //通知用户成功
			  JOptionPane.showMessageDialog(null, this.type + this.op + "成功 !", "提示",JOptionPane.INFORMATION_MESSAGE);
		  }catch(Exception ex){
			  // Any exception from the label, panel or copy steps ends up here, and the same type
			  // and op text is used as the dialog title.
			  JOptionPane.showMessageDialog(null, this.type + this.op + "失败!请联系服务人员.",this.type + this.op + "失败",JOptionPane.ERROR_MESSAGE);
		  }
	  }
}
