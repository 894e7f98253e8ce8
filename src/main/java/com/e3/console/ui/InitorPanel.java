/*
 * Swing panel for the one-time setup step: the operator sets the enterprise name, saves a template
 * spreadsheet, and then either imports personnel from a filled-in .xls file or skips the import.
 * The panel shares state with the rest of the console through the static
 * ConsoleConfigure.enterpriseName and ConsoleConfigure.hasInit fields. Once hasInit is true, the
 * import and skip handlers return at once, and initComp disables both buttons. The import path
 * checks the name, gets a file from a chooser, has ServerInitor parse it into a Unit and write
 * that Unit to the database. Only after both steps succeed does it set hasInit and persist the
 * configuration.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.ServerInitor;
import com.e3.console.pubsub.Unit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class InitorPanel extends JPanel {
	private static final long serialVersionUID = -3872083529783312775L;
	private JLabel DownloadLabel;
	private JButton jButton1;
	private JButton jButtonInit;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JSeparator jSeparator1;
	private JTextField jTextFieldName;
	private JButton skipbutton;

	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it null.
	 */
	ConsoleFrame consoleFrame;

	public InitorPanel() {
		initComponents();
	}

	/**
	 * Creates every widget and wires its mouse handler, then nests the layouts. jPanel1 holds a
	 * separator, the name row and the action row. jPanel2 puts the three heading labels above
	 * jPanel1. This panel holds only jPanel2.
	 */
	private void initComponents() {

		jPanel2 = new JPanel();
		jLabel1 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		jPanel1 = new JPanel();
		jLabel2 = new JLabel();
		jTextFieldName = new JTextField();
		jButtonInit = new JButton();
		jLabel3 = new JLabel();
		jSeparator1 = new JSeparator();
		DownloadLabel = new JLabel();
		jButton1 = new JButton();
		skipbutton = new JButton();

		jPanel2.setBackground(new Color(202, 206, 215));

		jLabel1.setFont(new Font("微软雅黑", 0, 14));
		jLabel1.setText("人员初始化");

		jLabel4.setFont(new Font("微软雅黑", 0, 12));
		jLabel4.setText("    初始化将按选择的文件自动生成的组织结构,文件必须按模板文件格式处理.");

		jLabel5.setText("系统人员初始密码为\"000000\" 六个零.");

		jPanel1.setBackground(new Color(202, 206, 215));

		jLabel2.setFont(new Font("微软雅黑", 0, 12));
		jLabel2.setText("企业名称:");

		// Clicking the name field runs a check that clears it only when it still holds the prompt
		// text.
		jTextFieldName.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				SelectEnterpriseName(evt);
			}
		});
		jButtonInit.setFont(new Font("微软雅黑", 0, 12));
		jButtonInit.setText("人员初始化");
		// The import runs from mouseClicked, so it fires on a mouse click on the button.
		jButtonInit.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				openInitFileClicked(evt);
			}
		});
		jButtonInit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonInitActionPerformed(evt);
			}
		});

		jLabel3.setFont(new Font("微软雅黑", 0, 12));
		jLabel3.setText("(仅安装后第一次使用)");

		DownloadLabel.setFont(new Font("微软雅黑", 1, 12));
		DownloadLabel.setForeground(UIManager.getDefaults().getColor(
				"textHighlight"));
		DownloadLabel.setText("模板下载");
		DownloadLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				downLoadModuleFile(evt);
			}
		});

		jButton1.setText("修改");
		jButton1.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				editEnterpriseName(evt);
			}
		});

		skipbutton.setFont(new Font("微软雅黑", 0, 12));
		skipbutton.setLabel("跳过初始化");
		skipbutton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				skipInit(evt);
			}
		});

		// In these GroupLayout calls, -2 is PREFERRED_SIZE, -1 is DEFAULT_SIZE and 32767 is
		// Short.MAX_VALUE.
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);

		// The name field gets min = max = preferred with a preferred width of 169, so it stays 169
		// pixels wide. The separator starts at 660 and can stretch to 32767, taking the full panel
		// width.
		jPanel1Layout.setHorizontalGroup(jPanel1Layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel1Layout
								.createSequentialGroup()
								.addGap(43, 43, 43)
								.addComponent(jLabel2)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														GroupLayout.Alignment.LEADING)
												.addGroup(
														jPanel1Layout
																.createSequentialGroup()
																.addComponent(
																		jTextFieldName,
																		-2,
																		169,
																		-2)
																.addGap(18, 18,
																		18)
																.addComponent(
																		jButton1))
												.addGroup(
														jPanel1Layout
																.createSequentialGroup()
																.addComponent(
																		skipbutton)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		jButtonInit)
																.addGap(30, 30,
																		30)
																.addComponent(
																		DownloadLabel)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		jLabel3)))
								.addGap(166, 166, 166))
				.addComponent(jSeparator1, GroupLayout.Alignment.TRAILING, -1,
						660, 32767));

		// From the top: a 2-pixel separator, a 31-pixel gap, the baseline-aligned name row, a
		// 53-pixel gap, the baseline-aligned action row, and a bottom gap that grows from 240.
		jPanel1Layout.setVerticalGroup(jPanel1Layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel1Layout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(jSeparator1, -2, 2, -2)
								.addGap(31, 31, 31)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(jTextFieldName,
														-2, -1, -2)
												.addComponent(jLabel2)
												.addComponent(jButton1))
								.addGap(53, 53, 53)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(DownloadLabel)
												.addComponent(jLabel3)
												.addComponent(jButtonInit)
												.addComponent(skipbutton))
								.addContainerGap(240, 32767)));

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		// The heading labels are indented 46 pixels. jPanel1 spans the full width beneath them.
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel2Layout
								.createSequentialGroup()
								.addGap(46, 46, 46)
								.addGroup(
										jPanel2Layout
												.createParallelGroup(
														GroupLayout.Alignment.LEADING)
												.addComponent(jLabel5)
												.addComponent(jLabel4)
												.addComponent(jLabel1))
								.addContainerGap(208, 32767))
				.addComponent(jPanel1, -1, -1, 32767));

		jPanel2Layout
				.setVerticalGroup(jPanel2Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel2Layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(jLabel1)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabel4)
										.addGap(18, 18, 18)
										.addComponent(jLabel5)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jPanel1, -1, -1, 32767)));

		// jPanel2 stretches in both directions to fill this panel.
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jPanel2, -1, -1,
				32767));

		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jPanel2, -1, -1,
				32767));
	}

	/**
	 * Skipping is one-way: once the flag is set, neither skipping nor importing can run again.
	 */
	private void skipInit(MouseEvent evt) {
		if (ConsoleConfigure.hasInit) {
			return;
		}

		int result = JOptionPane.showConfirmDialog(null,
						"跳过后将不能再进行人员初始化!是否继续?", "是否继续",
						JOptionPane.YES_NO_OPTION);

		// 0 is JOptionPane.YES_OPTION; "No" or closing the dialog does nothing.
		if (result == 0) {
			// The flag is set in memory before saving. Even if saveConf throws, later clicks on
			// either button return early for the rest of the session.
			ConsoleConfigure.hasInit = true;
			try {
				ConsoleConfigure.getInstance().saveConf();
				skipbutton.setEnabled(false);
				jButtonInit.setEnabled(false);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, "跳过初始化失败 !", "提示",JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}

	}

	private void jButtonInitActionPerformed(ActionEvent evt) {
	}

	private void SelectEnterpriseName(MouseEvent evt) {
		// Only an exact match with the prompt string is cleared; any other text, including a real
		// name, is kept.
		if ("请输入企业名称".equals(jTextFieldName.getText())){
			jTextFieldName.setText("");
		}
	}

	/**
	 * Asks for confirmation before changing the name. Answering "No" puts back the stored name,
	 * undoing any edit in the field.
	 */
	private void editEnterpriseName(MouseEvent evt) {
		int result = JOptionPane.showConfirmDialog(null,
				"是否修改企业名称?", "是否继续", JOptionPane.YES_NO_OPTION);
		if (result == 0) {
			// Lengths count UTF-16 chars. For example, 25 Chinese characters pass and 26 are
			// rejected.
			if (jTextFieldName.getText().length() < 1) {
				JOptionPane.showMessageDialog(null, "请输入企业名称 !","提示", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			if (jTextFieldName.getText().length() > 25) {
				JOptionPane.showMessageDialog(null, "企业名称 不能超过25个汉字!", "提示",JOptionPane.INFORMATION_MESSAGE);
				return ;
			}

			// The static name is updated before the save. If saveConf or editEnterpriseInfo
			// throws, the in-memory name keeps the new value.
			ConsoleConfigure.enterpriseName = jTextFieldName.getText();
			try {
				// The local configuration is saved first, then the server-side enterprise record
				// is updated.
				ConsoleConfigure.getInstance().saveConf();
				ServerInitor.getInstance().editEnterpriseInfo();
				JOptionPane.showMessageDialog(null, "修改成功 !", "提示",JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, "修改企业名称失败 !", "提示",JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		} else {
			jTextFieldName.setText(ConsoleConfigure.enterpriseName);
		}
	}

	/**
	 * Copies conf/demo.xls from the working directory to a path the user picks. It reads and
	 * writes 5120-byte chunks and writes only the len bytes read, so a short final chunk copies
	 * exactly.
	 */
	private void downLoadModuleFile(MouseEvent evt) {
		JFileChooser chooser = new JFileChooser();
		String defaultFileName = "模板.xls";
		// Mode 0 is JFileChooser.FILES_ONLY, and retval 0 below is APPROVE_OPTION.
		chooser.setFileSelectionMode(0);
		chooser.setSelectedFile(new File(defaultFileName));
		chooser.setVisible(true);
		int retval = chooser.showSaveDialog(null);
		if (retval == 0)
			try {
				// Declining to overwrite an existing file returns without any message.
				if ((chooser.getSelectedFile().exists())
						&& (JOptionPane.showConfirmDialog(null,
								"文件已存在，是否覆盖?", "是否继续",
								JOptionPane.YES_NO_OPTION) != 0))
					return;
				String descpath = chooser.getSelectedFile()
						.getAbsolutePath();

				String path = null;
				path = System.getProperty("user.dir") + File.separator
						+ "conf" + File.separator + "demo.xls";

				File templateFile = new File(path);
				// A missing template throws FileNotFoundException here, which the outer catch
				// reports as a failed download.
				FileInputStream input = new FileInputStream(templateFile);
				FileOutputStream output = null;
				byte[] buffer = new byte[5120];
				try {
					// A destination that can't be opened throws FileNotFoundException, an
					// IOException, so the inner catch reports it.
					output = new FileOutputStream(descpath);
					int len;
					while ((len = input.read(buffer)) != -1) {
						output.write(buffer, 0, len);
					}
					output.flush();
					output.close();
					input.close();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "下载模板失败 !", "提示",JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					return;
				} finally {
					try {
						if (output != null)
							output.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					try {
						input.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				JOptionPane.showMessageDialog(null, "下载模板成功 !", "提示",JOptionPane.INFORMATION_MESSAGE);
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(null, "下载模板失败 !", "提示",JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}

	}

	/**
	 * Requires a non-empty name; unlike editEnterpriseName, no 25-character limit is checked here.
	 */
	private void openInitFileClicked(MouseEvent evt) {
		if(ConsoleConfigure.hasInit)
			return ;
		
		if (jTextFieldName.getText().length() < 1) {
			JOptionPane.showMessageDialog(null, "初始化前请输入企业名称 !", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		try {

			JFileChooser chooser = new JFileChooser();

			// The name is stored before the chooser opens. Cancelling the dialog or a failed
			// import still leaves it in memory, but not saved.
			ConsoleConfigure.enterpriseName = jTextFieldName.getText();
			chooser.setFileSelectionMode(0);
			// The filter lists only files ending in .xls; a file can still be chosen by typing its
			// name.
			String[] extj = { "xls" };
			FileFilter filter = new FileNameExtensionFilter(
					"Excle 文件", extj);
			chooser.setFileFilter(filter);
			chooser.setVisible(true);

			int retval = chooser.showOpenDialog(null);
			if (retval == 0) {
				File setfile = chooser.getSelectedFile();
				// Marks the chosen file read-only on disk before it is parsed.
				setfile.setReadOnly();

				Unit unit = null;
				// The nested try blocks split the errors: a failure in unit2Db shows the database
				// message, and a failure in loadExcelFile shows the parse message. Both return
				// before the flag is set.
				try {
					ServerInitor serverInitor = ServerInitor.getInstance();
					unit = serverInitor.loadExcelFile(setfile);
					try {
						serverInitor.unit2Db(unit);
					
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, "导入人员到数据库错误 !", "提示",JOptionPane.ERROR_MESSAGE);
						e.printStackTrace();
						return ;
					}
				} catch (Exception e) {
					setfile = null;
					JOptionPane.showMessageDialog(null, "解析模板文件失败 !", "提示",JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					return ;
				}

				JOptionPane.showMessageDialog(null, "人员初始化成功! !", "提示",JOptionPane.INFORMATION_MESSAGE);
				// Reached only after both load and import succeed. If saveConf then throws, the
				// outermost catch reports failure, but hasInit stays true in memory.
				ConsoleConfigure.hasInit = true;
				ConsoleConfigure.getInstance().saveConf();
				jButtonInit.setEnabled(false);
				skipbutton.setEnabled(false);

			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "初始化人员失败 !", "提示",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stored name and initialization flag into the widgets. It must run after
	 * initComponents has created them.
	 */
	public void initComp() {
		jTextFieldName.setText(ConsoleConfigure.enterpriseName);
		jButtonInit.setEnabled(!ConsoleConfigure.hasInit);
		skipbutton.setEnabled(!ConsoleConfigure.hasInit);
		DownloadLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Builds the widgets first, then syncs them with the configuration.
	 */
	public InitorPanel(ConsoleFrame consoleFrame) {
		this.consoleFrame = consoleFrame;
		initComponents();
		initComp();
	}

}
