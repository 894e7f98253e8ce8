/*
 * Register tab variant for T6 setups, laid out with absolute positions. initComp fills the labels
 * and fields from ServerInitor and ConsoleConfigure, then loadAccounts lists the accounts and
 * loadControl sets the four approval checkboxes for the saved account. Saving the database
 * settings tests the connection, stores it, initialises the T6 data and reloads the list. Choosing
 * an account writes it to the configuration, and the approval button writes the checkboxes back.
 * T6 queries after loading use the connection values in ConsoleConfigure, not the text fields.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.ServerConfiger;
import com.e3.console.manager.ServerInitor;
import com.e3.console.manager.ServerRegister;
import com.e3.console.pubsub.T6Account;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * T6 模式的注册页：显示加密狗授权(服务器写入 config_param 的 hasReg、toa/tim/moa)，
 * 设置 T6 数据库连接、账套，以及单据是否由 E3 审批
 */
public class T6RegisterPanel extends RegisterPanel {
	private static final long serialVersionUID = 6046390146127741307L;
	private static final Log log = LogFactory.getLog(T6RegisterPanel.class);

	JFrame consoleFrame;
	private JLabel regStateLabel = new JLabel();
	private JLabel regCountLabel = new JLabel();
	private JTextField serverField = new JTextField();
	private JTextField userField = new JTextField();
	private JPasswordField passField = new JPasswordField();
	private JCheckBox commCheckBox = new JCheckBox("T6商业版(工作流审批T6单据)");
	private JComboBox<String> acctComboBox = new JComboBox<String>();
	private JCheckBox saleCheckBox = new JCheckBox("销售订单由E3审批");
	private JCheckBox quoSaleCheckBox = new JCheckBox("报价单由E3审批");
	private JCheckBox voucherCheckBox = new JCheckBox("采购订单由E3审批");
	private JCheckBox puVoucherCheckBox = new JCheckBox("请购单由E3审批");
	private JButton controlButton = new JButton("保存审批设置");

	public T6RegisterPanel(JFrame consoleFrame) {
		this.consoleFrame = consoleFrame;
		initComponents();
	}

	private void initComponents() {
		setBackground(new Color(202, 206, 215));
		// With no layout manager each child needs explicit bounds, which the add helper below
		// sets.
		setLayout(null);
		add(new JLabel("注册状态:"), 30, 20, 80);
		add(regStateLabel, 110, 20, 200);
		add(new JLabel("授权数量:"), 30, 45, 80);
		add(regCountLabel, 110, 45, 400);
		JButton regButton = new JButton("注册");
		add(regButton, 500, 20, 90);
		regButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// A failure is only logged; the user sees no message.
					ServerRegister.getServerRegister().onlineRegister(null);
				} catch (IOException e) {
					log.error("open register page error", e);
				}
			}
		});
		JSeparator separator = new JSeparator();
		add(separator, 20, 80, 600);
		add(new JLabel("T6数据库服务器:"), 30, 95, 110);
		add(serverField, 140, 95, 200);
		add(new JLabel("用户名:"), 30, 125, 110);
		add(userField, 140, 125, 200);
		add(new JLabel("密码:"), 30, 155, 110);
		add(passField, 140, 155, 200);
		add(commCheckBox, 30, 185, 300);
		JButton testButton = new JButton("测试连接");
		add(testButton, 360, 95, 110);
		testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				boolean ok = ServerInitor.getInstance().testT6Conn(serverField.getText().trim(),
						userField.getText().trim(), new String(passField.getPassword()), "UFSystem");
				JOptionPane.showMessageDialog(null, ok ? "连接成功 !" : "连接失败 !", "提示",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		JButton saveButton = new JButton("保存设置");
		add(saveButton, 360, 125, 110);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveDbSet();
			}
		});
		add(new JLabel("账套:"), 30, 225, 110);
		add(acctComboBox, 140, 225, 200);
		acctComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectAccount();
			}
		});
		add(saleCheckBox, 30, 260, 200);
		add(quoSaleCheckBox, 250, 260, 200);
		add(voucherCheckBox, 30, 290, 200);
		add(puVoucherCheckBox, 250, 290, 200);
		add(controlButton, 30, 325, 140);
		controlButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveControl();
			}
		});
	}

	private void add(Component c, int x, int y, int width) {
		if (c instanceof JCheckBox || c instanceof JButton) {
			// Buttons and checkboxes take the panel's background colour so they do not stand out
			// against it.
			c.setBackground(getBackground());
		}
		// Calls the inherited one-argument add; this overload differs only by its extra int
		// parameters.
		add(c);
		// Separators are 2 pixels high and every other component is 25.
		c.setBounds(x, y, width, c instanceof JSeparator ? 2 : 25);
	}

	@Override
	public void initComp() {
		ServerInitor serverInitor = ServerInitor.getInstance();
		regStateLabel.setText(serverInitor.gethasReg() ? "已注册" : "未注册");
		regCountLabel.setText(serverInitor.getRegCount());
		serverField.setText(ConsoleConfigure.dbserver);
		userField.setText(ConsoleConfigure.dbUser);
		passField.setText(ConsoleConfigure.dbpass);
		// t6Comm may be null, and Boolean.TRUE.equals treats null as unchecked.
		commCheckBox.setSelected(Boolean.TRUE.equals(ConsoleConfigure.t6Comm));
		loadAccounts();
	}

	/**
	 * 账套列表取自 E3 数据库的 T6_PARAM(保存数据库设置时从 T6 读入)
	 */
	private void loadAccounts() {
		List<T6Account> accounts = ServerInitor.getInstance().getT6Dbconf();
		// 先填好模型再换上，换模型不触发选择事件
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
		for (T6Account account : accounts) {
			// Id and year are joined by one space, the form that selectAccount later splits at
			// that space.
			model.addElement(account.getAcct_Id() + " " + account.getAcct_Year());
		}
		String current = ConsoleConfigure.acctId + " " + ConsoleConfigure.acctYear;
		// The saved account is preselected only if it is still in the list. Otherwise the model
		// keeps its own default, the first entry or none, while the configuration is left
		// unchanged.
		if (model.getIndexOf(current) >= 0) {
			model.setSelectedItem(current);
		}
		acctComboBox.setModel(model);
		// Runs even when the list is empty, so the approval boxes always reflect the saved
		// account.
		loadControl();
	}

	private void saveDbSet() {
		String server = serverField.getText().trim();
		String user = userField.getText().trim();
		String pass = new String(passField.getPassword());
		// Tested first, so an unreachable server is never written to the configuration.
		if (!ServerInitor.getInstance().testT6Conn(server, user, pass, "UFSystem")) {
			JOptionPane.showMessageDialog(null, "连接T6数据库失败 !", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Saved before initT6DB runs; if initialisation then fails, the new settings stay saved
		// but the account list is not reloaded.
		ServerConfiger.getInstance().saveT6Conf(server, user, pass, commCheckBox.isSelected());
		try {
			ServerInitor.getInstance().initT6DB(server, user, pass);
		} catch (SQLException e) {
			log.error("init T6 database error", e);
			JOptionPane.showMessageDialog(null, "初始化T6数据库失败 !", "提示", JOptionPane.ERROR_MESSAGE);
			return;
		}
		loadAccounts();
		JOptionPane.showMessageDialog(null, "保存设置成功 !", "提示", JOptionPane.INFORMATION_MESSAGE);
	}

	private void selectAccount() {
		String item = (String) acctComboBox.getSelectedItem();
		// Returning when the item matches the saved account stops list reloads, and re-selecting
		// the same entry, from rewriting the configuration.
		if (item == null || item.equals(ConsoleConfigure.acctId + " " + ConsoleConfigure.acctYear)) {
			return;
		}
		// Splits at the first space, reversing the join in loadAccounts; everything after that
		// space becomes the year.
		ConsoleConfigure.acctId = StringUtils.substringBefore(item, " ");
		ConsoleConfigure.acctYear = StringUtils.substringAfter(item, " ");
		try {
			// A failed save is only logged, and the new id and year stay in memory for loadControl
			// and saveControl.
			ConsoleConfigure.getInstance().saveConf();
		} catch (Exception e) {
			log.error("save account error", e);
		}
		loadControl();
	}

	/**
	 * 所选账套支持 E3 审批(SO_SOmain 有 coutcontrol)时才可设置
	 */
	private void loadControl() {
		// An empty acctId skips the database test. Otherwise the account database name is built
		// from the id and year, so id 001 gives ufdata_001_ followed by the year.
		boolean canControl = StringUtils.isNotEmpty(ConsoleConfigure.acctId)
				&& ServerInitor.getInstance().testT6Var(ConsoleConfigure.dbserver, ConsoleConfigure.dbUser,
						ConsoleConfigure.dbpass, "ufdata_" + ConsoleConfigure.acctId + "_" + ConsoleConfigure.acctYear);
		// These defaults leave all four boxes unchecked when the account cannot be controlled or
		// the read fails.
		String[] values = { "false", "false", "false", "false" };
		if (canControl) {
			try {
				// The result is split on ";" into four flags in the order of the boxes below:
				// sales order, quotation, purchase order, requisition.
				values = ServerInitor.getInstance().getToaControl(ConsoleConfigure.dbserver, ConsoleConfigure.dbUser,
						ConsoleConfigure.dbpass, ConsoleConfigure.acctId, ConsoleConfigure.acctYear).split(";");
			} catch (SQLException e) {
				log.error("read T6 control error", e);
			}
		}
		JCheckBox[] boxes = { saleCheckBox, quoSaleCheckBox, voucherCheckBox, puVoucherCheckBox };
		for (int i = 0; i < boxes.length; i++) {
			// parseBoolean is true only for "true" in any letter case; any other text unchecks the
			// box.
			boxes[i].setSelected(Boolean.parseBoolean(values[i]));
			boxes[i].setEnabled(canControl);
		}
		controlButton.setEnabled(canControl);
	}

	private void saveControl() {
		try {
			// Uses the saved connection values from ConsoleConfigure, not the text fields, so
			// unsaved edits in those fields are ignored.
			ServerInitor.getInstance().updateToaControl(saleCheckBox.isSelected(), quoSaleCheckBox.isSelected(),
					voucherCheckBox.isSelected(), puVoucherCheckBox.isSelected(), ConsoleConfigure.dbserver,
					ConsoleConfigure.dbUser, ConsoleConfigure.dbpass, ConsoleConfigure.acctId,
					ConsoleConfigure.acctYear);
			JOptionPane.showMessageDialog(null, "保存审批设置成功 !", "提示", JOptionPane.INFORMATION_MESSAGE);
		} catch (SQLException e) {
			log.error("save T6 control error", e);
			JOptionPane.showMessageDialog(null, "保存审批设置失败 !", "提示", JOptionPane.ERROR_MESSAGE);
		}
	}
}
