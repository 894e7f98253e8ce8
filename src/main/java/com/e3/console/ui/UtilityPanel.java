/*
 * Builds a Swing settings panel for backing up and restoring the console's files and database,
 * choosing automatic backup periods and choosing the automatic backup directory. Button listeners
 * route clicks to private handlers. Each copy handler refuses to run while
 * ConsoleConfigure.webServerStatus is nonzero, asks for confirmation and gets a path from the
 * ServerUtility singleton. When that path is non-empty, it hands source and target to copyFiles,
 * which starts a CopyThread with the progress bar, panel and label. Shared state lives in static
 * ConsoleConfigure fields: the backup path, the source paths and the two period indexes, which the
 * save handler persists through saveConf and the cancel handler copies back into the combo boxes.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.ServerUtility;
import com.e3.console.pubsub.CopyThread;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class UtilityPanel extends javax.swing.JPanel {

	private static final long serialVersionUID = 4697660599765407617L;
	ConsoleFrame consoleFrame;
	/**
	 * Set to true before a file or database backup copy is started, and set to false at the start
	 * of a database restore.
	 */
	boolean copyFinished = true;
	boolean copyfaild = false;

	/**
	 * Creates new form UtilityPanel
	 */
	public UtilityPanel(ConsoleFrame consoleFrame) {
		this.consoleFrame = consoleFrame;
		// initComponents must come first: initComp writes jTextBakPath, which stays null until
		// initComponents creates it, so swapping the two calls throws a NullPointerException.
		initComponents();
		initComp();
		// The progress panel starts hidden; copyFiles passes it, together with the bar and the
		// label, to each CopyThread.
		this.jPanelProgress.setVisible(false);
	}

	/**
	 * Both combo models hold four entries (manual, daily, weekly, monthly), so valid indexes are 0
	 * to 3 and -1 clears the selection. JComboBox.setSelectedIndex throws IllegalArgumentException
	 * for any other value. Because the database box is set first, a bad dbindex leaves the file
	 * box unchanged.
	 */
	public void setComboBox(int dbindex, int fileindex) {
		this.ComboBoxDb.setSelectedIndex(dbindex);
		this.ComboBoxFile.setSelectedIndex(fileindex);
	}

	public void initComp() {
		this.jTextBakPath.setText(ConsoleConfigure.bakSetPath);
		// The tooltip repeats the path so that a path wider than the field can still be read on
		// hover.
		this.jTextBakPath.setToolTipText(ConsoleConfigure.bakSetPath);
	}


	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		// Every widget is created before any property or layout call, because the layouts below
		// refer to all of them. The suppressed unchecked warning comes from setting String models
		// on the raw JComboBox fields.
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel6 = new JLabel();
		jLabel1 = new JLabel();
		jLabel4 = new JLabel();
		jSeparator1 = new JSeparator();
		jLabel5 = new JLabel();
		jSeparator2 = new JSeparator();
		jLabel7 = new JLabel();
		ComboBoxDb = new JComboBox<>();
		jButtonSave = new JButton();
		jButtonCancel = new JButton();
		ComboBoxFile = new JComboBox<>();
		jButtonBackUpFile = new JButton();
		jButtonResumeFile = new JButton();
		jPanelProgress = new JPanel();
		jProgressBar = new JProgressBar();
		jLabelProgress = new JLabel();
		jButtonBackUpDb = new JButton();
		jButtonResumeDb = new JButton();
		jLabel8 = new JLabel();
		jTextBakPath = new JTextField();
		jButtonSetPath = new JButton();
		jButtonReSetPath = new JButton();

		jTextArea1.setColumns(20);
		jTextArea1.setRows(5);
		jScrollPane1.setViewportView(jTextArea1);

		// The same RGB 202,206,215 is applied to this panel, both nested panels and all eight
		// buttons, so they share one background.
		setBackground(new Color(202, 206, 215));

		jPanel1.setBackground(new Color(202, 206, 215));

		jPanel2.setBackground(new Color(202, 206, 215));

		// Style 0 is Font.PLAIN at 14 points. The family is looked up by name, and Java
		// substitutes a default logical font if it is not installed.
		jLabel2.setFont(new Font("微软雅黑", 0, 14));
		jLabel2.setText("备份和恢复:");

		jLabel3.setText("    备份文件将有助于避免一些不可预料的原因造成的文件和数据损坏．最大限度的减少");

		jLabel6.setText("对系统的影响.");

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		// Numeric sizes in these GroupLayout calls use its constants: -1 is DEFAULT_SIZE and -2 is
		// PREFERRED_SIZE. For example, addContainerGap(166, Short.MAX_VALUE) asks for a 166 px
		// right margin that may grow without limit.
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.
				createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(jPanel2Layout.createSequentialGroup().
						addGap(25, 25, 25).
						addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).
								addComponent(jLabel2).
								addComponent(jLabel6).
								addComponent(jLabel3)).
						addContainerGap(166, Short.MAX_VALUE))
				);
		jPanel2Layout.setVerticalGroup(jPanel2Layout.
				createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(jPanel2Layout.createSequentialGroup().
						addContainerGap().
						addComponent(jLabel2).
						addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
						addComponent(jLabel3).
						addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE).
						addComponent(jLabel6).
						addContainerGap())
				);

		jLabel1.setFont(new Font("微软雅黑", 0, 14));
		jLabel1.setText("文件备份与恢复");

		jLabel4.setText("备份方式:");

		jLabel5.setFont(new Font("微软雅黑", 0, 14));
		jLabel5.setText("数据库备份与恢复");

		jLabel7.setText("备份方式:");

		// The four period entries are indexed 0 to 3 in this order. saveButtonClicked stores the
		// index, not the text, so reordering the entries changes the meaning of saved settings.
		ComboBoxDb.setModel(new DefaultComboBoxModel<>(new String[] { "手工备份", "每天备份", "每周备份", "每月备份" }));

		jButtonSave.setBackground(new Color(202, 206, 215));
		jButtonSave.setText("确定");
		// Most handlers hang on mouseClicked rather than on an ActionListener, so they run only
		// for a mouse press and release on the button. Activating such a button from the keyboard
		// fires no handler.
		jButtonSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
                saveButtonClicked(evt);
            }
		});

		jButtonCancel.setBackground(new Color(202, 206, 215));
		jButtonCancel.setText("取消");
		jButtonCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
                cancelButtonClicked(evt);
            }
		});

		ComboBoxFile.setModel(new DefaultComboBoxModel<>(new String[] { "手工备份", "每天备份", "每周备份", "每月备份" }));

		jButtonBackUpFile.setBackground(new Color(202, 206, 215));
		jButtonBackUpFile.setText("备份");
		jButtonBackUpFile.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
                backUpFileClicked(evt);
            }
		});

		jButtonResumeFile.setBackground(new Color(202, 206, 215));
		jButtonResumeFile.setText("恢复");
		jButtonResumeFile.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
                resumeFileButtonClicked(evt);
            }
		});

		jPanelProgress.setBackground(new Color(202, 206, 215));
		jPanelProgress.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

		jLabelProgress.setText("备份中,请稍后....");

		GroupLayout jPanelProgressLayout = new GroupLayout(jPanelProgress);
		jPanelProgress.setLayout(jPanelProgressLayout);
		// addComponent(jProgressBar, -2, 202, -2) pins the bar at 202 px wide, because its minimum
		// and maximum equal its preferred size, and it keeps a fixed 26 px gap on the right. The
		// label is placed with an 89 px left gap and a right gap of at least 90 px.
		jPanelProgressLayout.setHorizontalGroup(jPanelProgressLayout.
				createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(GroupLayout.Alignment.TRAILING, jPanelProgressLayout.createSequentialGroup().
						addContainerGap(38, Short.MAX_VALUE).
						addComponent(jProgressBar, -2, 202, -2).
						addGap(26, 26, 26)).
				addGroup(jPanelProgressLayout.createSequentialGroup().
						addGap(89, 89, 89).
						addComponent(jLabelProgress).
						addContainerGap(90, Short.MAX_VALUE))
				);
		jPanelProgressLayout.setVerticalGroup(jPanelProgressLayout.
				createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(jPanelProgressLayout.createSequentialGroup().
						addContainerGap().
						addComponent(jProgressBar, -2, -1, -2).
						addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 26, Short.MAX_VALUE).
						addComponent(jLabelProgress).
						addGap(18, 18, 18))
				);

		jButtonBackUpDb.setBackground(new Color(202, 206, 215));
		jButtonBackUpDb.setText("备份");
		jButtonBackUpDb.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
                backUpDbClicked(evt);
            }
		});

		jButtonResumeDb.setBackground(new Color(202, 206, 215));
		jButtonResumeDb.setText("恢复");
		jButtonResumeDb.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
                resumeDbButtonClicked(evt);
            }
		});

		jLabel8.setFont(new Font("微软雅黑", 0, 14));
		jLabel8.setText("自动备份目录：");

		// Disabled so that the path cannot be typed in. It changes only through the set and
		// default buttons, which first write ConsoleConfigure.bakSetPath and then refresh this
		// field.
		jTextBakPath.setEnabled(false);
		// The horizontal group below passes explicit sizes 0, 0 and Short.MAX_VALUE for this field
		// inside a non-resizable parallel group. Its width therefore comes from that group, which
		// ComboBoxDb's preferred 161 px sets, and not from this maximum size.
		jTextBakPath.setMaximumSize(new Dimension(6, 21));

		jButtonSetPath.setBackground(new Color(202, 206, 215));
		jButtonSetPath.setText("设置");
		// This button uses an ActionListener, so keyboard activation also runs the path chooser
		// handler.
		jButtonSetPath.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
                jButtonSetPathActionPerformed(evt);
            }
		});

		jButtonReSetPath.setBackground(new Color(202, 206, 215));
		jButtonReSetPath.setText("默认");
		jButtonReSetPath.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
                jButtonReSetPathresumeDbButtonClicked(evt);
            }
		});
		// The reset to the default directory is driven by this ActionListener, so it runs for both
		// mouse and keyboard activation.
		jButtonReSetPath.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
                jButtonReSetPathActionPerformed(evt);
            }
		});

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// GroupLayout ignores invisible components by default, so the hidden jPanelProgress takes
		// no space. Once shown, it shares parallel groups with the file-backup row: 161 px from
		// the left here and 65 px down in the vertical group. It therefore occupies that region
		// rather than pushing later rows down.
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.
				createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(jPanel1Layout.createSequentialGroup().
						addGroup(jPanel1Layout.
								createParallelGroup(GroupLayout.Alignment.LEADING).
								addGroup(jPanel1Layout.createSequentialGroup().
										addGap(161, 161, 161).
										addComponent(jPanelProgress, -2, -1, -2)).
								addGroup(jPanel1Layout.createSequentialGroup().
										addGap(7, 7, 7).
										addComponent(jLabel1).
										addGap(18, 18, 18).
										addComponent(jSeparator1, -1, 532, Short.MAX_VALUE)).
								addComponent(jPanel2, -2, -1, -2).
								addGroup(jPanel1Layout.createSequentialGroup().
										addContainerGap().
										addGroup(jPanel1Layout.
												createParallelGroup(GroupLayout.Alignment.LEADING).
												addComponent(jLabel5).
												addComponent(jLabel8)).
										addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
										addGroup(jPanel1Layout.
												createParallelGroup(GroupLayout.Alignment.LEADING).
												addGroup(jPanel1Layout.createSequentialGroup().
														addGap(27, 27, 27).
														addGroup(jPanel1Layout.
																createParallelGroup(GroupLayout.Alignment.LEADING).
																addComponent(jLabel7).
																addComponent(jLabel4).
																addGroup(jPanel1Layout.createSequentialGroup().
																		addComponent(ComboBoxFile, -2, 161, -2).
																		addGap(28, 28, 28).
																		addComponent(jButtonBackUpFile).
																		addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
																		addComponent(jButtonResumeFile)).
																addGroup(jPanel1Layout.createSequentialGroup().
																		addGroup(jPanel1Layout.
																				createParallelGroup(GroupLayout.Alignment.LEADING, false).
																				addComponent(jTextBakPath, 0, 0, Short.MAX_VALUE).
																				addComponent(ComboBoxDb, 0, 161, Short.MAX_VALUE)).
																		addGap(24, 24, 24).
																		addGroup(jPanel1Layout.
																				createParallelGroup(GroupLayout.Alignment.TRAILING).
																				addComponent(jButtonBackUpDb).
																				addComponent(jButtonSetPath)).
																		addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
																		addGroup(jPanel1Layout.
																				createParallelGroup(GroupLayout.Alignment.LEADING, false).
																				addComponent(jButtonResumeDb, -1, -1, Short.MAX_VALUE).
																				addComponent(jButtonReSetPath, -1, -1, Short.MAX_VALUE)))).
														addGap(189, 189, 189)).
												addComponent(jSeparator2, -1, 526, Short.MAX_VALUE))).
								addGroup(jPanel1Layout.createSequentialGroup().
										addGap(151, 151, 151).
										addComponent(jButtonSave).
										addGap(33, 33, 33).
										addComponent(jButtonCancel))).
						addContainerGap())
				);
		jPanel1Layout.setVerticalGroup(jPanel1Layout.
				createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(jPanel1Layout.createSequentialGroup().
						addComponent(jPanel2, -2, -1, -2).
						addGroup(jPanel1Layout.
								createParallelGroup(GroupLayout.Alignment.LEADING).
								addGroup(jPanel1Layout.createSequentialGroup().
										addGap(18, 18, 18).
										addComponent(jLabel1)).
								addGroup(jPanel1Layout.createSequentialGroup().
										addGap(25, 25, 25).
										addComponent(jSeparator1, -2, -1, -2))).
						addGap(6, 6, 6).
						addGroup(jPanel1Layout.
								createParallelGroup(GroupLayout.Alignment.LEADING).
								addGroup(jPanel1Layout.createSequentialGroup().
										addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
										addComponent(jLabel4).
										addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
										addGroup(jPanel1Layout.
												createParallelGroup(GroupLayout.Alignment.BASELINE).
												addComponent(ComboBoxFile, -2, -1, -2).
												addComponent(jButtonBackUpFile).
												addComponent(jButtonResumeFile))).
								addGroup(jPanel1Layout.createSequentialGroup().
										addGap(65, 65, 65).
										addComponent(jPanelProgress, -2, -1, -2))).
						addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
						addGroup(jPanel1Layout.
								createParallelGroup(GroupLayout.Alignment.LEADING).
								addComponent(jLabel5).
								addGroup(jPanel1Layout.createSequentialGroup().
										addGap(6, 6, 6).
										addComponent(jSeparator2, -2, -1, -2))).
						addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 18, Short.MAX_VALUE).
						addGroup(jPanel1Layout.
								createParallelGroup(GroupLayout.Alignment.LEADING).
								addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.
										createParallelGroup(GroupLayout.Alignment.BASELINE).
										addComponent(jLabel8).
										addComponent(jTextBakPath, -2, -1, -2)).
								addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.
										createSequentialGroup().
										addComponent(jLabel7).
										addGap(14, 14, 14).
										addGroup(jPanel1Layout.
												createParallelGroup(GroupLayout.Alignment.LEADING).
												addGroup(jPanel1Layout.createSequentialGroup().
														addGap(55, 55, 55).
														addGroup(jPanel1Layout.
																createParallelGroup(GroupLayout.Alignment.BASELINE).
																addComponent(jButtonReSetPath).
																addComponent(jButtonSetPath))).
												addGroup(jPanel1Layout.
														createParallelGroup(GroupLayout.Alignment.BASELINE).
														addComponent(ComboBoxDb, -2, -1, -2).
														addComponent(jButtonResumeDb).
														addComponent(jButtonBackUpDb))))).
						addGap(29, 29, 29).
						addGroup(jPanel1Layout.
								createParallelGroup(GroupLayout.Alignment.BASELINE).
								addComponent(jButtonSave).
								addComponent(jButtonCancel)).
						addContainerGap(55, Short.MAX_VALUE))
				);

		// The outer layout pins jPanel1 at 649 px wide and at its preferred height. Extra vertical
		// space goes into the trailing container gap, which keeps the form at the top.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.
				createParallelGroup(GroupLayout.Alignment.LEADING).
				addComponent(jPanel1, -2, 649, -2)
				);
		layout.setVerticalGroup(layout.
				createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(layout.createSequentialGroup().
						addComponent(jPanel1, -2, -1, -2).
						addContainerGap(-1, Short.MAX_VALUE))
				);
	}



	private void jButtonReSetPathActionPerformed(ActionEvent evt) {
		// Builds the default from ConsoleConfigure.home; for example, a home of /app gives
		// /app/bak where the separator is /. Only the static field and the display change here,
		// and in the shown code only saveButtonClicked writes configuration through saveConf.
		ConsoleConfigure.bakSetPath = ConsoleConfigure.home + File.separator + "bak";
		this.jTextBakPath.setText(ConsoleConfigure.bakSetPath);
		this.jTextBakPath.setToolTipText(ConsoleConfigure.bakSetPath);
	}

	private void jButtonReSetPathresumeDbButtonClicked(MouseEvent evt) {
	}

	private void jButtonSetPathActionPerformed(ActionEvent evt) {
		String descFilePath = ServerUtility.getInstance().selectFilePath();
		// A zero-length result from selectFilePath counts as no choice and leaves the current
		// backup path as it was. Any non-empty string is accepted here without further checks.
		if (descFilePath.length() > 0) {
			ConsoleConfigure.bakSetPath = descFilePath;
			this.jTextBakPath.setText(descFilePath);
			this.jTextBakPath.setToolTipText(descFilePath);
		}
	}

	private void resumeFileButtonClicked(MouseEvent evt) {
		// Any nonzero webServerStatus blocks the restore, and the message asks the user to stop
		// the service first. Only zero lets the handler continue.
		if (ConsoleConfigure.webServerStatus != 0) {
			JOptionPane.showMessageDialog(null, "服务启动中请先停止服务后恢复!", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Closing the dialog returns CLOSED_OPTION, which, like NO, is not YES_OPTION, so nothing
		// is copied. The null parent makes Swing use a default frame for the dialog.
		if (JOptionPane.showConfirmDialog(null, "恢复完成重新启动服务后生效,是否恢复成备份的文件?", "是否继续",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			// resumeFile supplies the backup to restore from. The copy then runs from that backup
			// onto ConsoleConfigure.sourceFilePath, the reverse of backUpFileClicked, and the
			// prompt says the change takes effect after the service restarts.
			String bakFilePath = ServerUtility.getInstance().resumeFile();
			if (bakFilePath.length() > 0) {
				this.copyFiles(bakFilePath, ConsoleConfigure.sourceFilePath, "恢复", "文件");
			}
		}
	}

	private void backUpFileClicked(MouseEvent evt) {
		if (ConsoleConfigure.webServerStatus != 0) {
			JOptionPane.showMessageDialog(null, "服务启动中请先停止服务后备份!", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (JOptionPane.showConfirmDialog(null, "是否继续备份文件?", "是否继续",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			String descFilePath = ServerUtility.getInstance().selectFilePath();
			// Set here before the path check, so it becomes true even when no target directory is
			// chosen.
			copyFinished = true;
			if (descFilePath.length() > 0) {
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				// The target is the chosen directory plus /UPLOAD and an eight-digit yyyyMMdd
				// stamp of the local date. Two file backups made on the same day therefore name
				// the same target.
				String strdate = "/UPLOAD" + df.format(new Date());
				this.copyFiles(ConsoleConfigure.sourceFilePath, descFilePath + strdate, "备份", "文件");
			}
		}
	}

	private void backUpDbClicked(MouseEvent evt) {
		if (ConsoleConfigure.webServerStatus != 0) {
			JOptionPane.showMessageDialog(null, "服务启动中请先停止服务后备份!", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (JOptionPane.showConfirmDialog(null, "是否继续备份数据库?", "是否继续",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			String descFilePath = ServerUtility.getInstance().selectFilePath();
			if (descFilePath.length() > 0) {
				copyFinished = true;
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				// Uses the same naming as file backups but with a DB prefix: a chosen directory D
				// gives D/DB followed by the eight date digits. Unlike in the file backup handler,
				// copyFinished is set only after a non-empty path was chosen.
				String strdate = "/DB" + df.format(new Date());
				this.copyFiles(ConsoleConfigure.sourceDbPath, descFilePath + strdate, "备份", "数据库");
			}
		}

	}

	private void resumeDbButtonClicked(MouseEvent evt) {
		if (ConsoleConfigure.webServerStatus != 0) {
			JOptionPane.showMessageDialog(null, "服务启动中请先停止服务后恢复!", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Cleared before the confirmation, so copyFinished stays false even if the user answers No
		// or chooses no backup.
		this.copyFinished = false;
		if (JOptionPane.showConfirmDialog(null, "恢复完成重新启动服务后生效,是否继续恢复数据库?", "是否继续",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			// resumeDb returns the backup to restore from. A non-empty result is copied over
			// ConsoleConfigure.sourceDbPath.
			String bakdbPath = ServerUtility.getInstance().resumeDb();
			if (bakdbPath.length() > 0) {
				this.copyFiles(bakdbPath, ConsoleConfigure.sourceDbPath, "恢复", "数据库");
			}
		}
	}

	private void saveButtonClicked(MouseEvent evt) {

		// Stores combo indexes, not labels; for example, choosing the third entry, weekly, stores
		// 2 as the database period.
		ConsoleConfigure.dbbackupPeriod = ComboBoxDb.getSelectedIndex();
		ConsoleConfigure.filebackupPeriod = ComboBoxFile.getSelectedIndex();
		// The success dialog appears only when saveConf returns normally. On an exception the
		// trace is printed and a failure dialog is shown, but the new periods set just above stay in
		// ConsoleConfigure.
		try {
			ConsoleConfigure.getInstance().saveConf();
			JOptionPane.showMessageDialog(null, "保存设置成功 !重新运行控制台后生效！", "提示",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "保存设置失败!", "提示", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void cancelButtonClicked(MouseEvent evt) {
		// Reverts both boxes to the stored periods. After a failed save these are the values just
		// attempted, not the ones loaded at start.
		ComboBoxDb.setSelectedIndex(ConsoleConfigure.dbbackupPeriod);
		ComboBoxFile.setSelectedIndex(ConsoleConfigure.filebackupPeriod);
	}


	/**
	 * op and type are the action label (backup or restore) and the subject label (file or
	 * database), passed through unchanged to CopyThread.
	 */
	private void copyFiles(String sourcePath, String descPath, String op, String type) {
		// Returns as soon as the CopyThread is started, so neither the handler nor the Swing event
		// thread waits for the copy. The catch covers only exceptions from creating or starting
		// the thread; errors raised while the copy runs stay in that thread.
		try {
			CopyThread copyThread = new CopyThread(sourcePath, descPath, jProgressBar, jPanelProgress, jLabelProgress,
					op, type);
			copyThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Raw JComboBox fields hold the two period selectors; their selected indexes map directly to
	 * ConsoleConfigure.dbbackupPeriod and ConsoleConfigure.filebackupPeriod.
	 */
	private JComboBox ComboBoxDb;
	private JComboBox ComboBoxFile;
	private JButton jButtonBackUpDb;
	private JButton jButtonBackUpFile;
	private JButton jButtonCancel;
	private JButton jButtonReSetPath;
	private JButton jButtonResumeDb;
	private JButton jButtonResumeFile;
	private JButton jButtonSave;
	private JButton jButtonSetPath;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private JLabel jLabelProgress;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanelProgress;
	private JProgressBar jProgressBar;
	private JScrollPane jScrollPane1;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	private JTextArea jTextArea1;
	private JTextField jTextBakPath;


}
