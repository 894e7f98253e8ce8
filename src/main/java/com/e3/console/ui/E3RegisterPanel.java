/*
 * Swing panel that lets an operator register the console and upgrade it, built on RegisterPanel.
 * The constructor builds and lays out every component through initComponents; initComp then caps
 * field lengths, shows either the blank registration form or the registered state, fills in the
 * machine number and asks the update service for the newest version. Online registration sends the
 * form through E3ServerRegister and keeps the code the server returns, while offline registration
 * passes a typed serial and code to the same class for checking. Both paths write the result into
 * the static fields of ConsoleConfigure, save them and switch the view through registerSuccess.
 * Upgrades are refused while ConsoleConfigure.webServerStatus is nonzero; otherwise noEnabled
 * locks the frame and buttons and an UpgradeProgressBar drives upgradeBar, with or without a
 * chosen archive.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.E3ServerRegister;
import com.e3.console.manager.ServerRegister;
import com.e3.console.pubsub.Register;
import com.e3.console.pubsub.ServerUtils;
import com.e3.update.UpdateConfigure;
import com.e3.update.service.ServerUpdate;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every widget is a field so that the event handlers and registerSuccess can read and rewrite it
 * after layout. The registration state itself lives in the static fields of ConsoleConfigure, not
 * in this panel, so any code that rebuilds the panel sees the same state.
 */
public class E3RegisterPanel extends RegisterPanel {
	/**
	 * Used only for failures that are not shown to the user in a dialog: the version lookup in
	 * initComp and the register page launch.
	 */
	private final static Log log = LogFactory
			.getLog(E3RegisterPanel.class);
	private static final long serialVersionUID = 3325094899080546603L;
	
	/**  
	 * @fieldName: CDKEY  
	 * @fieldType: JTextField  
	 * @Description: 程序序列号 
	 */ 
	private javax.swing.JTextField CDKEY;

	/**  
	 * @fieldName: ComboBoxSize  
	 * @fieldType: JComboBox  
	 * @Description: 企业规模选项框
	 */
	private javax.swing.JComboBox ComboBoxSize;
	
	/**  
	 * @fieldName: ComoboxProperty  
	 * @fieldType: JComboBox  
	 * @Description: 企业性质选项框
	 */
	private javax.swing.JComboBox ComoboxProperty;

	/**  
	 * @fieldName: EnterpriseAdd  
	 * @fieldType: JTextField  
	 * @Description: 企业地址
	 */
	private JTextField EnterpriseAdd;

	/**  
	 * @fieldName: EnterpriseName  
	 * @fieldType: JTextField  
	 * @Description: 企业名称
	 */
	private JTextField EnterpriseName;
	
	/**  
	 * @fieldName: EnterpriseTel  
	 * @fieldType: JTextField  
	 * @Description: 企业电话
	 */
	private JTextField EnterpriseTel;

	/**  
	 * @fieldName: FAX  
	 * @fieldType: JTextField  
	 * @Description: 传真
	 */
	private JTextField FAX;

	/**  
	 * @fieldName: guildTextField  
	 * @fieldType: JTextField  
	 * @Description: 所属行业
	 */
	private JTextField guildTextField;

	/**  
	 * @fieldName: Linkman  
	 * @fieldType: JTextField  
	 * @Description: 联系人
	 */
	private JTextField Linkman;
	
	/**  
	 * @fieldName: MachineNo  
	 * @fieldType: JTextField  
	 * @Description: 机器码
	 */
	private javax.swing.JTextField MachineNo;
	/**
	 * Email field. initComp caps it at 50 characters while unregistered. OnlineReg sends it but
	 * does not require it, so an empty string can reach the server.
	 */
	private javax.swing.JTextField Mail;
	/**
	 * Triggers OnlineReg. registerSuccess hides it, so once the product is registered only the
	 * offline path is left.
	 */
	private javax.swing.JButton OnlineRegButton;

	/**  
	 * @fieldName: REGNO  
	 * @fieldType: JTextField  
	 * @Description: 注册码
	 */
	private javax.swing.JTextField REGNO;
	/**
	 * Triggers OutlineReg. registerSuccess relabels it "升级注册" but keeps it visible, so a
	 * registered console can still enter a new serial and code.
	 */
	private javax.swing.JButton RegButton;
	/**
	 * Holds the enterprise form, a separator, and the serial, machine number and code rows. It
	 * fills the lower part of jPanel1 below the header.
	 */
	private javax.swing.JPanel RegjPanel;
	/**
	 * Shows UpdateConfigure.version as set by initComp.
	 */
	private javax.swing.JLabel currentVersion;
	/**
	 * The enterprise details form. registerSuccess hides it, and OutlineReg stops requiring the
	 * enterprise name in that state.
	 */
	private javax.swing.JPanel enterpriseInfo;
	/**
	 * Caption labels for the fields and header rows. jLabel1 carries the logo image instead of
	 * text.
	 */
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel10;
	private javax.swing.JLabel jLabel11;
	private javax.swing.JLabel jLabel12;
	private javax.swing.JLabel jLabel13;
	private javax.swing.JLabel jLabel15;
	private javax.swing.JLabel jLabel16;
	private javax.swing.JLabel jLabel17;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JLabel jLabel9;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	/**
	 * Header value next to the grey "企业名称:" caption. It shows placeholder text until
	 * registerSuccess writes ConsoleConfigure.enterpriseName into it.
	 */
	private JLabel LabelEnterpriseName;

	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JSeparator jSeparator2;
	/**
	 * Shows the newest version reported by ServerUpdate, or "未知" when the lookup fails or returns
	 * nothing usable.
	 */
	private javax.swing.JLabel newVersion;

	/**
	 * Both upgrade buttons refuse to run while the web server status is nonzero, and noEnabled
	 * disables them during an upgrade.
	 */
	private javax.swing.JButton onlineUpgrade;
	private javax.swing.JButton offlineUpgrade;
	/**
	 * The owning window. noEnabled and enabled toggle it together with the buttons, so the whole
	 * console rejects input while an upgrade runs.
	 */
	JFrame consoleFrame;
	/**
	 * Hidden when built and handed to UpgradeProgressBar by both upgrade handlers, which drive it
	 * from there.
	 */
	private javax.swing.JProgressBar upgradeBar;

	/**
	 * Empty until registerSuccess writes the registered user count into it.
	 */
	private javax.swing.JLabel registerInfo;
	/**
	 * Underlined HTML label that acts as a link. initComp gives it a hand cursor, and a click runs
	 * showRegisterPage.
	 */
	private javax.swing.JLabel registerAddLbl;

	/**
	 * Only builds the components; initComp depends on them existing, so it can run only after this
	 * constructor.
	 */
	public E3RegisterPanel(JFrame consoleFrame) {
		this.consoleFrame = consoleFrame;
		initComponents();
	}

	/**
	 * Puts the panel into its start state. It sets the input caps, then shows either the
	 * registered view or the empty form based on ConsoleConfigure.hasRegist. It then fills the
	 * machine number, re-enables the controls and shows the current and newest version.
	 */
	@Override
	public void initComp() {
		// The label looks like a link, so it gets the pointer that browsers use for links.
		registerAddLbl.setCursor(new Cursor(Cursor.HAND_CURSOR));
		RegjPanel.setVisible(true);
		OnlineRegButton.setEnabled(true);
		RegButton.setEnabled(true);
		//限制注册码长度
		REGNO.setDocument(new ContextLenghtDocument(8));
		// When registered, the form is hidden and CDKEY is filled read-only by registerSuccess, so
		// only the unregistered path caps the form fields and the serial.
		if (ConsoleConfigure.hasRegist) {
			registerSuccess();
		} else {
			//限制序列号长度
			CDKEY.setDocument(new ContextLenghtDocument(17));
			EnterpriseName.setDocument(new ContextLenghtDocument(50));
			Mail.setDocument(new ContextLenghtDocument(50));
			FAX.setDocument(new ContextLenghtDocument(20));
			guildTextField.setDocument(new ContextLenghtDocument(20));
			Linkman.setDocument(new ContextLenghtDocument(20));
			EnterpriseAdd.setDocument(new ContextLenghtDocument(255));
			EnterpriseTel.setDocument(new ContextLenghtDocument(50));
		}
		// Set after every setDocument call, so no document swap can clear it. The field is
		// read-only, and both registration paths send this value as the machine code.
		MachineNo.setText(ConsoleConfigure.machineNo);

		// Turns the console frame and all four action buttons back on, so initComp always leaves
		// the window accepting input.
		enabled();

		String oldVersion = UpdateConfigure.version;
		String newVersiona = "";
		// Any exception from the lookup is logged and newVersiona stays "". The blank check below
		// then turns that into "未知".
		try {
			newVersiona = ServerUpdate.getNewVersion(oldVersion,
					UpdateConfigure.copyright);
		} catch (Exception e) {
			log.error("获取最新版本信息失败");
			e.printStackTrace();
		}
		currentVersion.setText(oldVersion);
		// Example: a reply of "failed" or "" shows "未知". Any other reply, such as a version
		// string, is shown as received.
		if (newVersiona.equals("failed") || StringUtils.isBlank(newVersiona)) {
			newVersiona = "未知";
		}
		newVersion.setText(newVersiona);
	}

	/**
	 * Creates every component first, then sets captions, colours, combo models and listeners. It
	 * then nests GroupLayouts: enterpriseInfo inside RegjPanel, RegjPanel and the header inside
	 * jPanel1, and jPanel1 filling this panel. Each component must be created before a layout
	 * refers to it, which is why all the constructors run at the top.
	 */
	private void initComponents() {
		jSeparator1 = new javax.swing.JSeparator();
		jPanel1 = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		jLabel2 = new JLabel();
		RegjPanel = new javax.swing.JPanel();
		jLabel15 = new javax.swing.JLabel();
		CDKEY = new javax.swing.JTextField();
		jLabel16 = new javax.swing.JLabel();
		REGNO = new javax.swing.JTextField();
		jLabel17 = new javax.swing.JLabel();
		MachineNo = new javax.swing.JTextField();
		OnlineRegButton = new javax.swing.JButton();
		RegButton = new javax.swing.JButton();
		jSeparator2 = new javax.swing.JSeparator();
		enterpriseInfo = new javax.swing.JPanel();
		EnterpriseName = new javax.swing.JTextField();
		jLabel5 = new javax.swing.JLabel();
		jLabel7 = new javax.swing.JLabel();
		ComboBoxSize = new javax.swing.JComboBox<Object>();
		jLabel9 = new javax.swing.JLabel();
		guildTextField = new javax.swing.JTextField();
		jLabel11 = new javax.swing.JLabel();
		Linkman = new javax.swing.JTextField();
		FAX = new javax.swing.JTextField();
		jLabel13 = new javax.swing.JLabel();
		Mail = new javax.swing.JTextField();
		jLabel12 = new javax.swing.JLabel();
		jLabel10 = new javax.swing.JLabel();
		EnterpriseTel = new javax.swing.JTextField();
		ComoboxProperty = new javax.swing.JComboBox<Object>();
		jLabel8 = new javax.swing.JLabel();
		jLabel6 = new javax.swing.JLabel();
		EnterpriseAdd = new javax.swing.JTextField();
		registerAddLbl = new javax.swing.JLabel();
		LabelEnterpriseName = new javax.swing.JLabel();
		jLabel1 = new javax.swing.JLabel();
		registerInfo = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		currentVersion = new javax.swing.JLabel();
		newVersion = new javax.swing.JLabel();
		onlineUpgrade = new javax.swing.JButton();
		offlineUpgrade = new javax.swing.JButton();
		upgradeBar = new javax.swing.JProgressBar();
		// Hidden until an upgrade starts; UpgradeProgressBar receives this bar to show progress.
		upgradeBar.setVisible(false);

		// jPanel1, jPanel2, RegjPanel and enterpriseInfo all share this grey-blue background, so
		// the nested panels read as one surface.
		jPanel1.setBackground(new java.awt.Color(202, 206, 215));

		jPanel2.setBackground(new java.awt.Color(202, 206, 215));

		// jPanel2 holds nothing; its group is a single 669 by 58 gap that can stretch sideways. It
		// reserves a strip at the top of the header.
		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(
				jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGap(0, 669, Short.MAX_VALUE));
		jPanel2Layout.setVerticalGroup(jPanel2Layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0,
						58, Short.MAX_VALUE));

		jLabel2.setForeground(new java.awt.Color(153, 153, 153));
		jLabel2.setText("企业名称:");

		RegjPanel.setBackground(new java.awt.Color(202, 206, 215));

		jLabel15.setText("序 列 号:");

		CDKEY.addActionListener(new java.awt.event.ActionListener() {
			@Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
				CDKEYActionPerformed(evt);
			}
		});

		jLabel16.setText("注 册 码:");

		jLabel17.setText("机 器 号:");

		// Read-only so that the value sent with a registration is always the machine number loaded
		// from ConsoleConfigure.
		MachineNo.setEditable(false);

		OnlineRegButton.setText("在线注册");
		// A mouseClicked listener rather than an ActionListener, so only a mouse click triggers
		// registration. Keyboard activation of the button does not call OnlineReg.
		OnlineRegButton.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
				OnlineReg(evt);
			}
		});

		RegButton.setText("离线注册");
		// Same mouse-only wiring as the online button, leading to OutlineReg.
		RegButton.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
				OutlineReg(evt);
			}
		});
		

		// The panel name "infos" is set only here.
		enterpriseInfo.setBackground(new java.awt.Color(202, 206, 215));
		enterpriseInfo.setName("infos");

		EnterpriseName.setName("");

		jLabel5.setText("企业名称:");

		jLabel7.setText("企业规模:");

		// Company-size choices. OnlineReg sends the selected item's text, and this model starts
		// with the first entry selected.
		ComboBoxSize.setModel(new javax.swing.DefaultComboBoxModel<Object>(
				new String[] { "10人以下", "10-50人", "50-200人", "200-500人",
						"500人以上" }));

		jLabel9.setText("所属行业:");

		jLabel11.setText("联 系 人:");

		jLabel13.setText("传    真:");

		jLabel12.setText("邮    箱:");

		jLabel10.setText("联系电话:");

		EnterpriseTel.setName("");

		// Company-type choices, sent as text by OnlineReg in the same way as the size choice.
		ComoboxProperty.setModel(new javax.swing.DefaultComboBoxModel<Object>(
				new String[] { "国有企业", "私营企业", "外资企业", "集体企业" }));

		jLabel8.setText("企业性质:");

		jLabel6.setText("企业地址:");

		// Two label and field column pairs. The left pair holds name, size, industry, contact
		// person and fax, with fields 147 wide. The right pair holds address, type, phone and
		// mail, with fields 174 wide, set 64 to the right.
		javax.swing.GroupLayout enterpriseInfoLayout = new javax.swing.GroupLayout(
				enterpriseInfo);
		enterpriseInfo.setLayout(enterpriseInfoLayout);
		enterpriseInfoLayout
				.setHorizontalGroup(enterpriseInfoLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								enterpriseInfoLayout
										.createSequentialGroup()
										.addGap(49, 49, 49)
										.addGroup(
												enterpriseInfoLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(jLabel11)
														.addComponent(
																jLabel13,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																54,
																Short.MAX_VALUE)
														.addComponent(jLabel9,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(jLabel7,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(jLabel5,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												enterpriseInfoLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																enterpriseInfoLayout
																		.createSequentialGroup()
																		.addGroup(
																				enterpriseInfoLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING,
																								false)
																						.addComponent(
																								EnterpriseName,
																								GroupLayout.DEFAULT_SIZE,
																								147,
																								Short.MAX_VALUE)
																						.addComponent(
																								guildTextField,
																								GroupLayout.DEFAULT_SIZE,
																								147,
																								Short.MAX_VALUE)
																						.addComponent(
																								Linkman,
																								GroupLayout.DEFAULT_SIZE,
																								147,
																								Short.MAX_VALUE)
																						.addComponent(
																								ComboBoxSize,
																								GroupLayout.PREFERRED_SIZE,
																								147,
																								GroupLayout.PREFERRED_SIZE))
																		.addGap(64,
																				64,
																				64)
																		.addGroup(
																				enterpriseInfoLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING)
																						.addComponent(
																								jLabel10)
																						.addComponent(
																								jLabel12)
																						.addComponent(
																								jLabel8)
																						.addComponent(
																								jLabel6))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				enterpriseInfoLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING,
																								false)
																						.addComponent(
																								EnterpriseTel,
																								GroupLayout.DEFAULT_SIZE,
																								174,
																								Short.MAX_VALUE)
																						.addComponent(
																								EnterpriseAdd,
																								GroupLayout.DEFAULT_SIZE,
																								174,
																								Short.MAX_VALUE)
																						.addComponent(
																								Mail,
																								GroupLayout.DEFAULT_SIZE,
																								174,
																								Short.MAX_VALUE)
																						.addComponent(
																								ComoboxProperty,
																								GroupLayout.PREFERRED_SIZE,
																								174,
																								GroupLayout.PREFERRED_SIZE)))
														.addComponent(FAX,
																GroupLayout.PREFERRED_SIZE,
																147,
																GroupLayout.PREFERRED_SIZE))
										.addGap(119, 119, 119)));
		// Each row aligns its label and field on the text baseline. The left column stacks five
		// rows (fax after a fixed gap of 7) and the right column stacks four, both starting at the
		// same top.
		enterpriseInfoLayout.setVerticalGroup(enterpriseInfoLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						GroupLayout.Alignment.TRAILING,
						enterpriseInfoLayout
								.createSequentialGroup()
								.addContainerGap(17, Short.MAX_VALUE)
								.addGroup(
										enterpriseInfoLayout
												.createParallelGroup(
														GroupLayout.Alignment.LEADING)
												.addGroup(
														enterpriseInfoLayout
																.createSequentialGroup()
																.addGroup(
																		enterpriseInfoLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						EnterpriseAdd,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jLabel6))
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		enterpriseInfoLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						ComoboxProperty,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jLabel8))
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		enterpriseInfoLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						EnterpriseTel,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jLabel10))
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		enterpriseInfoLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						Mail,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jLabel12)))
												.addGroup(
														enterpriseInfoLayout
																.createSequentialGroup()
																.addGroup(
																		enterpriseInfoLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						EnterpriseName,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jLabel5))
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		enterpriseInfoLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						ComboBoxSize,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jLabel7))
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		enterpriseInfoLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						guildTextField,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jLabel9))
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		enterpriseInfoLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						Linkman,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jLabel11))
																.addGap(7, 7, 7)
																.addGroup(
																		enterpriseInfoLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						FAX,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jLabel13))))));

		// Blue text with an underline inside HTML so the label renders like a hyperlink.
		registerAddLbl.setForeground(new java.awt.Color(0, 0, 255));
		registerAddLbl.setText("<html><a><u>点我注册</u></a></html>");
		registerAddLbl.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
				showRegisterPage(evt);
			}
		});

		// Horizontally, enterpriseInfo and the separator span the full width. Below them the
		// serial and machine-number labels and fields form one column, the code caption sits after
		// CDKEY, and the code field with the link shares a column with the two register buttons.
		javax.swing.GroupLayout RegjPanelLayout = new javax.swing.GroupLayout(
				RegjPanel);
		RegjPanel.setLayout(RegjPanelLayout);
		RegjPanelLayout
				.setHorizontalGroup(RegjPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jSeparator2, GroupLayout.Alignment.TRAILING,
								GroupLayout.DEFAULT_SIZE, 659, Short.MAX_VALUE)
						.addGroup(
								RegjPanelLayout
										.createSequentialGroup()
										.addContainerGap(46, Short.MAX_VALUE)
										.addGroup(
												RegjPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addComponent(jLabel17)
														.addComponent(jLabel15))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												RegjPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																RegjPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				CDKEY,
																				GroupLayout.PREFERRED_SIZE,
																				147,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED,
																				59,
																				Short.MAX_VALUE)
																		.addComponent(
																				jLabel16))
														.addComponent(
																MachineNo,
																GroupLayout.PREFERRED_SIZE,
																147,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												RegjPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																RegjPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				OnlineRegButton)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				RegButton))
														.addGroup(
																RegjPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				REGNO,
																				GroupLayout.PREFERRED_SIZE,
																				174,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				registerAddLbl,
																				GroupLayout.PREFERRED_SIZE,
																				76,
																				GroupLayout.PREFERRED_SIZE)))
										.addGap(37, 37, 37))
						.addComponent(enterpriseInfo, GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		// Vertically: the enterprise form, the separator, then two rows. One row has the serial,
		// the code caption, the code field and the link; the next has the machine number and the
		// register buttons. The rows are baseline-aligned.
		RegjPanelLayout
				.setVerticalGroup(RegjPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								RegjPanelLayout
										.createSequentialGroup()
										.addComponent(enterpriseInfo,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jSeparator2,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												RegjPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																RegjPanelLayout
																		.createSequentialGroup()
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				RegjPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								CDKEY,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								jLabel15))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				RegjPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								MachineNo,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								jLabel17)))
														.addGroup(
																RegjPanelLayout
																		.createSequentialGroup()
																		.addGroup(
																				RegjPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								REGNO,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								jLabel16)
																						.addComponent(
																								registerAddLbl))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				RegjPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								OnlineRegButton)
																						.addComponent(
																								RegButton))))
										.addContainerGap(27, Short.MAX_VALUE)));

		LabelEnterpriseName.setText("企业名称");

		// The logo is loaded from the classpath root folder img, so it ships inside the
		// application jar or classes rather than being read from disk.
		jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/img/logo.jpg")));

		registerInfo.setText("");

		jLabel3.setText("当前版本:");

		jLabel4.setText("最新版本:");

		jLabel3.setForeground(new java.awt.Color(153, 153, 153));
		jLabel4.setForeground(new java.awt.Color(153, 153, 153));

		onlineUpgrade.setText("在线升级");
		onlineUpgrade.addActionListener(new java.awt.event.ActionListener() {
			@Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
				onlineUpgradeEvent(evt);
			}
		});
		offlineUpgrade.setText("离线升级");
		offlineUpgrade.addActionListener(new java.awt.event.ActionListener() {

			@Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
				offlineUpgradeEvent(evt);
			}
		});

		// Header layout. Beside the logo, the enterprise name and current version rows share a
		// column, then after a gap of 79 come the upgrade buttons. upgradeBar sits under them in
		// the same non-resizable column and takes its width. The newest version and registerInfo
		// form a further row, and RegjPanel fills the width below.
		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(
				jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addGap(44, 44, 44)
										.addComponent(jLabel1)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel1Layout
																		.createSequentialGroup()
																		.addComponent(
																				jLabel4)
																		.addGap(6,
																				6,
																				6)
																		.addComponent(
																				newVersion)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				registerInfo))
														.addGroup(
																jPanel1Layout
																		.createSequentialGroup()
																		.addGroup(
																				jPanel1Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addGroup(
																								jPanel1Layout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel2)
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												LabelEnterpriseName))
																						.addGroup(
																								jPanel1Layout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel3)
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												currentVersion)))
																		.addGap(79,
																				79,
																				79)
																		.addGroup(
																				jPanel1Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING,
																								false)
																						.addGroup(
																								jPanel1Layout
																										.createSequentialGroup()
																										.addComponent(
																												onlineUpgrade)
																										.addGap(27,
																												27,
																												27)
																										.addComponent(
																												offlineUpgrade))
																						.addComponent(
																								upgradeBar,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE))))
										.addContainerGap(105, Short.MAX_VALUE))
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addComponent(RegjPanel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addContainerGap()));
		// Vertically, the first header row baseline-aligns the name with both upgrade buttons, the
		// bar sits beside the version rows, and RegjPanel takes all remaining height.
		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addComponent(jPanel2,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGap(10, 10, 10)
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addComponent(jLabel1)
														.addGroup(
																jPanel1Layout
																		.createSequentialGroup()
																		.addGroup(
																				jPanel1Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								jLabel2)
																						.addComponent(
																								LabelEnterpriseName)
																						.addComponent(
																								onlineUpgrade)
																						.addComponent(
																								offlineUpgrade))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				jPanel1Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addGroup(
																								jPanel1Layout
																										.createSequentialGroup()
																										.addGroup(
																												jPanel1Layout
																														.createParallelGroup(
																																GroupLayout.Alignment.BASELINE)
																														.addComponent(
																																jLabel3)
																														.addComponent(
																																currentVersion))
																										.addGroup(
																												jPanel1Layout
																														.createParallelGroup(
																																GroupLayout.Alignment.LEADING)
																														.addGroup(
																																jPanel1Layout
																																		.createSequentialGroup()
																																		.addGap(14,
																																				14,
																																				14)
																																		.addComponent(
																																				registerInfo))
																														.addGroup(
																																jPanel1Layout
																																		.createSequentialGroup()
																																		.addPreferredGap(
																																				LayoutStyle.ComponentPlacement.UNRELATED)
																																		.addGroup(
																																				jPanel1Layout
																																						.createParallelGroup(
																																								GroupLayout.Alignment.BASELINE)
																																						.addComponent(
																																								jLabel4)
																																						.addComponent(
																																								newVersion)))))
																						.addComponent(
																								upgradeBar,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE))))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(RegjPanel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));

		registerInfo.getAccessibleContext().setAccessibleName("");

		// jPanel1 fills this panel in both directions, so the panel's size is passed straight down
		// to the header and registration area.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jPanel1,
				GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
				Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE,
						GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
	}

	private void CDKEYActionPerformed(java.awt.event.ActionEvent evt) {

	}

	private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {

	}

	/**
	 * Opens the registration web page through the Windows command shell's start command, which
	 * hands the address to the default handler. Only a failure to launch cmd.exe raises
	 * IOException and reaches the dialog; a failure inside cmd after it starts does not.
	 */
	private void showRegisterPage(java.awt.event.MouseEvent evt) {
		try {
			Runtime.getRuntime()
					.exec("cmd.exe     /c     start    http://reg.vendor.example/reg/register.jsp");
		} catch (IOException e) {
			// The dialog tells the user to install a browser, and the log keeps the exception
			// message.
			JOptionPane.showMessageDialog(this, "弹出注册页面错误，请安装IE浏览器！",
					"提示", JOptionPane.INFORMATION_MESSAGE);
			log.error("弹出注册页面错误："
					+ e.getMessage());
		}
	}

	/**
	 * Switches the panel to the registered view using only the static ConsoleConfigure fields, so
	 * callers must set those first. Both registration handlers and initComp do this. It hides the
	 * enterprise form and the online button, makes the serial read-only and fills in the stored
	 * serial and code.
	 */
	private void registerSuccess() {
		LabelEnterpriseName.setText(ConsoleConfigure.enterpriseName);
		enterpriseInfo.setVisible(false);
		// The count comes from ServerUtils.getRegNum, keyed by the stored code. A result of 5
		// shows "产品已注册，当前产品注册人数为5人".
		int registerUserNumber = ServerUtils
				.getRegNum(ConsoleConfigure.regNo);
		registerInfo.setText("产品已注册，当前产品注册人数为"
				+ registerUserNumber + "人");
		RegButton.setText("升级注册");
		CDKEY.setEditable(false);
		CDKEY.setText(ConsoleConfigure.cdkey);
		REGNO.setText(ConsoleConfigure.regNo);
		OnlineRegButton.setVisible(false);
	}

	/**
	 * Checks the required fields, gathers all form values into a Register and sends them through
	 * onlineRegister. It then reads the server's string reply: "false" or "invalid" are errors,
	 * and any other non-null value is taken as the new registration code.
	 */
	private void OnlineReg(java.awt.event.MouseEvent evt) {
		// Checks run in order and stop at the first empty one: serial, then enterprise name, then
		// contact person. Values are trimmed, so input made only of spaces counts as empty. All
		// other fields may be empty.
		if (CDKEY.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "序列号不能为空！", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (EnterpriseName.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "企业名称不能为空！", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (Linkman.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "联系人不能为空！", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// 组装注册信息
		Register register = new Register();
		register.setCdKey(CDKEY.getText().trim());
		register.setCompanyName(EnterpriseName.getText().trim());
		register.setEmail(Mail.getText().trim());
		register.setFax(FAX.getText().trim());
		register.setIndustry(guildTextField.getText().trim());
		register.setLinkPerson(Linkman.getText().trim());
		register.setMachineCode(MachineNo.getText().trim());
		register.setMsgAddress(EnterpriseAdd.getText().trim());
		// Both combos use fixed models that start with an item selected, so getSelectedItem has a
		// value to convert.
		register.setNature(ComoboxProperty.getSelectedItem().toString());
		register.setPhone(EnterpriseTel.getText().trim());
		register.setScope(ComboBoxSize.getSelectedItem().toString());

		// 声明E3ServerRegister对象
		ServerRegister serverRegister = new E3ServerRegister();
		// Two cases lead to the same network dialog: an IOException returns at once, and a null
		// reply falls through to the final else.
		String requestStr = null;
		try {
			requestStr = serverRegister.onlineRegister(register);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "与服务器未能建立连接,请检查网络是否通畅！",
					"提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// 判断返回信息
		if (requestStr != null) {
			// The reply is matched exactly. "false" asks for the serial and the server machine
			// code, "invalid" reports a serial that is invalid or already used, and any other
			// text, for example an 8-character code, is stored as the registration code.
			if (requestStr.equals("false")) {
				JOptionPane.showMessageDialog(this, "请输入序列号和服务器的机器码！",
						"提示", JOptionPane.INFORMATION_MESSAGE);
			} else if (requestStr.equals("invalid")) {
				JOptionPane.showMessageDialog(this,
						"您的序列号无效或者已经注册过.请联系软件提供商！", "提示",
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				REGNO.setText(requestStr);
				ConsoleConfigure.hasRegist = true;
				ConsoleConfigure.cdkey = CDKEY.getText().trim();
				ConsoleConfigure.regNo = requestStr;
				// yyyyMMdd gives eight digits with no separators, year first, stored as
				// ConsoleConfigure.regDate.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				ConsoleConfigure.regDate = df.format(new Date());
				ConsoleConfigure.machineNo = MachineNo.getText().trim();
				ConsoleConfigure.enterpriseName = EnterpriseName.getText().trim();
				// Both saves run before registerSuccess, so the view switches and the success
				// dialog appears only after the configuration and the init date have been written.
				// An exception from either save is only printed.
				try {
					ConsoleConfigure.getInstance().saveConf();
					ConsoleConfigure.getInstance().saveInitDate();
					registerSuccess();
					JOptionPane.showMessageDialog(this, "注册成功！", "提示",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			JOptionPane.showMessageDialog(this, "与服务器未能建立连接,请检查网络是否通畅！",
					"提示", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Registers with a serial and code typed by the user. It checks presence and lengths and
	 * rejects a code equal to the stored one. outlineRegister then checks the machine number,
	 * serial and code, and only on true is the state stored and saved.
	 */
	private void OutlineReg(java.awt.event.MouseEvent evt) {
		// The enterprise name is required only before the first registration. Afterwards the form
		// is hidden, so a re-registration skips this check.
		if (EnterpriseName.getText().trim().length() == 0
				&& !ConsoleConfigure.hasRegist) {
			JOptionPane.showMessageDialog(this, "企业名称不能为空！", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (REGNO.getText().trim().length() == 0
				|| CDKEY.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "序列号与注册码不能为空！", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		} else {
			// The same lengths as the field caps. Example: a 16-character serial gets the
			// 17-character message, and a 9-character code gets the 8-character message. Lengths
			// are counted after trimming.
			if (CDKEY.getText().trim().length() != 17) {
				JOptionPane.showMessageDialog(this, "该序列号长度错误,应为17位字符！",
						"提示", JOptionPane.INFORMATION_MESSAGE);
				return;
			} else if (REGNO.getText().trim().length() != 8) {
				JOptionPane.showMessageDialog(this, "该注册码长度错误,应为8位字符！",
						"提示", JOptionPane.INFORMATION_MESSAGE);
				return;
			} else if (StringUtils.equalsIgnoreCase(
					REGNO.getText().trim(), ConsoleConfigure.regNo)) {
				JOptionPane.showMessageDialog(this, "请不要重复注册！", "提示",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			} else {
				ServerRegister serverRegister = new E3ServerRegister();
				// Arguments go in the order machine number, serial, code, all trimmed. A false
				// result leaves ConsoleConfigure untouched and shows the verification failure
				// dialog.
				boolean register = serverRegister.outlineRegister(
						MachineNo.getText().trim(),
						CDKEY.getText().trim(), REGNO.getText().trim());
				if (register) {// 注册成功
					ConsoleConfigure.hasRegist = true;
					ConsoleConfigure.cdkey = CDKEY.getText().trim();
					ConsoleConfigure.regNo = REGNO.getText().trim();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
					ConsoleConfigure.regDate = df.format(new Date());
					ConsoleConfigure.enterpriseName = EnterpriseName.getText().trim();
					ConsoleConfigure.machineNo = MachineNo.getText().trim();
					// Unlike the online path, only saveConf runs here, not saveInitDate. The
					// success message tells the user the registration takes effect after the
					// console restarts.
					try {
						ConsoleConfigure.getInstance().saveConf();
						registerSuccess();
						JOptionPane.showMessageDialog(this,
								"注册成功！重启控制台后生效。", "提示",
								JOptionPane.INFORMATION_MESSAGE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					JOptionPane.showMessageDialog(this,
							"注册失败，注册码与序列号无法通过验证！", "提示",
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	/**
	 * Disables the console frame and all four action buttons. Both upgrade handlers call this
	 * before starting UpgradeProgressBar, so no second upgrade or registration can start
	 * meanwhile.
	 */
	public void noEnabled() {
		consoleFrame.setEnabled(false);
		onlineUpgrade.setEnabled(false);
		offlineUpgrade.setEnabled(false);
		OnlineRegButton.setEnabled(false);
		RegButton.setEnabled(false);
	}

	/**
	 * Reverses noEnabled for the frame and the same four buttons. It is public so code outside
	 * this panel can call it as well as initComp.
	 */
	public void enabled() {
		consoleFrame.setEnabled(true);
		onlineUpgrade.setEnabled(true);
		offlineUpgrade.setEnabled(true);
		OnlineRegButton.setEnabled(true);
		RegButton.setEnabled(true);
	}

	/**
	 * A webServerStatus of 0 is the only value that allows an upgrade; any other value shows the
	 * stop-the-service dialog and does nothing else.
	 */
	private void onlineUpgradeEvent(java.awt.event.ActionEvent evt) {
		// 服务未停止时不允许升级
		if (ConsoleConfigure.webServerStatus != 0) {
			JOptionPane
					.showMessageDialog(null, "服务启动中请先停止服务后再进行升级!", "提示",
							JOptionPane.INFORMATION_MESSAGE);
		} else {
			noEnabled();
			// Gets null for the file, whereas the offline handler passes the chosen archive. The
			// bar, this panel and the file are all handed over before startUpgrade runs.
			UpgradeProgressBar upb = new UpgradeProgressBar(upgradeBar, this,
					null);
			upb.startUpgrade();
		}
	}

	/**
	 * Same server-status guard as the online upgrade, followed by a file choice. Cancelling the
	 * chooser leaves the buttons and frame enabled and starts nothing.
	 */
	private void offlineUpgradeEvent(java.awt.event.ActionEvent evt) {
		if (ConsoleConfigure.webServerStatus != 0) {
			JOptionPane
					.showMessageDialog(null, "服务启动中请先停止服务后再进行升级!", "提示",
							JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// FileNameExtensionFilter compares extensions ignoring case, so "patch.ZIP" and
		// "update.jar" both show. The user can still switch the chooser to all files.
		String[] extj = { "jar", "zip" };
		javax.swing.filechooser.FileFilter filter = new FileNameExtensionFilter(
				"压缩 文件", extj);
		chooser.setFileFilter(filter);
		chooser.setVisible(true);

		// showOpenDialog is modal with no parent and blocks until the user picks or cancels. Only
		// APPROVE_OPTION goes on to the upgrade.
		int retval = chooser.showOpenDialog(null);
		if (retval == JFileChooser.APPROVE_OPTION) {
			File sourceFile = chooser.getSelectedFile();
			// Marks the chosen archive read-only on disk before it is handed to
			// UpgradeProgressBar. The boolean result of setReadOnly is not checked.
			sourceFile.setReadOnly();

			noEnabled();
			UpgradeProgressBar upb = new UpgradeProgressBar(upgradeBar, this,
					sourceFile);
			upb.startUpgrade();
		}
	}

}
