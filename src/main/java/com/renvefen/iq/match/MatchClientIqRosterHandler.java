/*
 * Receives the HR roster coming back from the client side and passes it on. It only works when the
 * spark connection from MatchConnectionManager can deliver. It then reads the units, users and
 * unitusers sections of the packet into HrUnit, HrUser and HrUnitUser lists, and stores them with
 * the roster version in one MatchRosterProxy call. After that it delivers the packet itself. A
 * failure while reading or saving is logged, and the packet is still delivered. The three get*
 * helpers work the other way round: each builds one of those sections from the data the proxy has
 * stored and puts it into a given element.
 */
package com.renvefen.iq.match;

import com.e3.Constants;
import com.e3.utils.LogUtil;
import com.renvefen.hbm.HrUnit;
import com.renvefen.hbm.HrUnitUser;
import com.renvefen.hbm.HrUser;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.proxy.MatchRosterProxy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MatchClientIqRosterHandler extends IqHandler {
	private static final Log log = LogFactory
			.getLog(MatchClientIqRosterHandler.class);
	@Override
	public Iq handlIq(Iq pocket) {
		log.debug("begin set pocket");
		log.debug("pocket : " + pocket.getElement().asXML());

		Element element = pocket.getElement();

		// The same shared connection is checked and then used for delivery. When it cannot
		// deliver, nothing is saved and the packet is dropped with only a debug line.
		Connection conn = MatchConnectionManager.getInstance().getSparkConn();
		log.debug("conn canDeliverer" + conn.canDeliverer());
		if (conn.canDeliverer()) {
			try {

				log.debug("begin parse xml ");
				// the roster goes on to the client even when the local copy can't be saved
				try {
					// parserHrXml throws when any of the units, users, unitusers or rosterversion
					// children is absent, because the missing child comes back as null. That
					// exception is caught here so delivery below still runs.
					parserHrXml(element);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				log.debug("parsed data：" + pocket);

				// Sits in the outer try, so a failed delivery is logged rather than thrown to the
				// caller.
				conn.deliverer(pocket);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		} else {
			log.debug("wrong conn");
		}
		// Always returns null, so any answer goes out through the connection and not through the
		// return value.
		return null;
	}

	/**
	 * 添加用户xml数据
	 */
	@SuppressWarnings("unchecked")
	private void getUsers(Element userE) throws Exception {
		// Writes one self-closing user tag per stored HrUser inside a users wrapper, as XML text.
		// Most optional fields are turned from null into an empty attribute value. qq, msn and the
		// values read straight from the user are appended as returned.
		StringBuffer sb = new StringBuffer("");
		MatchRosterProxy proxy = new MatchRosterProxy();
		List<HrUser> users = proxy.getAllUsers();
		sb.append("<users>");
		for (HrUser user : users) {
			String accounts = user.getAccounts() == null ? "" : user
					.getAccounts();
			String birthday = user.getBirthday() == null ? "" : user
					.getBirthday();
			String ethnic = user.getEthnic() == null ? "" : user.getEthnic();
			String idCard = user.getIdCard() == null ? "" : user.getIdCard();
			String officePhone = user.getOfficePhone() == null ? "" : user
					.getOfficePhone();
			String mobilePhone = user.getMobilePhone() == null ? "" : user
					.getMobilePhone();
			String familyPhone = user.getFamilyPhone() == null ? "" : user
					.getFamilyPhone();
			String email = user.getEmail() == null ? "" : user.getEmail();
			String roleid = user.getRolerId() == null ? "" : user.getRolerId();
			String rolename = user.getRolerName() == null ? "" : user
					.getRolerName();
			String familyaddress = user.getFamilyAddress() == null ? "" : user
					.getFamilyAddress();
			String sex = user.getSex() == null ? "" : user.getSex();
			String qq = user.getQq();
			String msn = user.getMsn();

			String signingMessages = user.getSigningMessages() == null ? ""
					: user.getSigningMessages();
			sb.append("<user fid=\"").append(user.getFid())
					.append("\" fname=\"").append(user.getFname())
					.append("\" accounts=\"").append(accounts)
					.append("\" birthday=\"").append(birthday)
					.append("\" state=\"").append(user.getState())
					.append("\" pinyin=\"").append(user.getPinyin())
					.append("\" ethnic=\"").append(ethnic).append("\" idcard=\"")
					.append(idCard).append("\" officephone=\"")
					.append(officePhone).append("\" mobilephone=\"")
					.append(mobilePhone).append("\" familyphone=\"")
					.append(familyPhone).append("\" email=\"").append(email)
					.append("\" roleid=\"").append(roleid)
					.append("\" rolename=\"").append(rolename)
					.append("\" familyaddress=\"").append(familyaddress)
					.append("\" qq=\"").append(qq).append("\" msn=\"")
					.append(msn).append("\" signingmessages=\"")
					.append(signingMessages).append("\" sex=\"").append(sex)
					.append("\"/>");
		}
		sb.append("</users>");
		// Takes out the existing users child first, so the element ends with the freshly built
		// section and not two of them.
		userE.remove(userE.element("users"));
		// The text is parsed into a dom4j document only so that its root can be attached.
		// parseText throws a DocumentException if the built text is not well-formed, and the
		// caller receives it.
		Document document = DocumentHelper.parseText(sb.toString());
		userE.add(document.getRootElement());

	}

	/**
	 * 添加单位xml数据
	 */
	@SuppressWarnings("unchecked")
	private void getUnits(Element unitE) throws Exception {
		// Same pattern as getUsers for units. nickname, reportunitid and materuserid default to an
		// empty string. The other attributes are appended as their getters return them.
		StringBuffer sb = new StringBuffer("");
		MatchRosterProxy proxy = new MatchRosterProxy();
		List<HrUnit> units = proxy.getAllUnits();
		sb.append("<units>");
		for (HrUnit unit : units) {
			String nickname = unit.getNickName() == null ? "" : unit
					.getNickName();
			String reportunitid = unit.getReportUnitId() == null ? "" : unit
					.getReportUnitId();
			String materuserid = unit.getMasterUserId() == null ? "" : unit
					.getMasterUserId();
			String masterposition=unit.getMasterPosition();
			sb.append("<unit fid=\"").append(unit.getFid())
					.append("\" fname=\"").append(unit.getFname())
					.append("\" nickname=\"").append(nickname)
					.append("\" isdel=\"").append(unit.getIsDel())
					.append("\" fcode=\"").append(unit.getFcode())
					.append("\" reportunitid=\"").append(reportunitid)
					.append("\" masterposition=\"").append(masterposition)
					.append("\" showupperid=\"").append(unit.getShowUpperId())
					.append("\" ediuserid=\"").append(unit.getEdiUnitId())
					.append("\" unittype=\"").append(unit.getUnitType())
					.append("\" materuserid=\"").append(materuserid)
					.append("\"/>");
		}
		sb.append("</units>");
		// Swaps out the old units child before attaching the rebuilt one.
		unitE.remove(unitE.element("units"));
		Document document = DocumentHelper.parseText(sb.toString());
		unitE.add(document.getRootElement());
	}

	/**
	 * 添加用户单位信息xml数据
	 */
	@SuppressWarnings("unchecked")
	private void getUnitUsers(Element unitUserE) throws Exception {
		StringBuffer sb = new StringBuffer("");
		// Dates are formatted with the second pattern in Constants.simpleDateFormate. A null start
		// or end date is written as an empty attribute and not formatted.
		SimpleDateFormat sdf = new SimpleDateFormat(
				Constants.simpleDateFormate[1]);
		MatchRosterProxy proxy = new MatchRosterProxy();
		List<HrUnitUser> hrUnitUsers = proxy.getAllUnitUsers();
		sb.append("<unitusers>");
		for (HrUnitUser unitUser : hrUnitUsers) {
			String positionid = unitUser.getPositionId() == null ? "" : unitUser
					.getPositionId();
			String positionname = unitUser.getPositionName() == null ? ""
					: unitUser.getPositionName();
			String startdate = "";
			if (unitUser.getStartDate() != null) {
				startdate = sdf.format(unitUser.getStartDate());
			}
			String enddate = "";
			if (unitUser.getEndDate() != null) {
				enddate = sdf.format(unitUser.getEndDate());
			}
			sb.append("<unituser fid=\"").append(unitUser.getFid())
					.append("\" unitid=\"").append(unitUser.getUnitId())
					.append("\" userid=\"").append(unitUser.getUserId())
					.append("\" positionid=\"").append(positionid)
					.append("\" positionname=\"").append(positionname)
					.append("\" startdate=\"").append(startdate)
					.append("\" enddate=\"").append(enddate)
					.append("\" isused=\"").append(unitUser.getIsUsed())
					.append("\"/>");
		}
		sb.append("</unitusers>");
		// Swaps out the old unitusers child before attaching the rebuilt one.
		unitUserE.remove(unitUserE.element("unitusers"));
		Document document = DocumentHelper.parseText(sb.toString());
		unitUserE.add(document.getRootElement());
	}
	/**
	 * Turns each unit, user and unituser child into an entity through that entity's Element
	 * constructor. It then saves the three lists together with the rosterversion text. For
	 * example, a packet with 2 unit, 3 user and no unituser children is saved as lists of sizes 2,
	 * 3 and 0. Children with other names inside the sections are skipped by elements(name).
	 */
	@SuppressWarnings("unchecked")
	private void parserHrXml(Element rootElement) throws Exception {
		//最新hr数据
		
		List<HrUnit> units = new ArrayList<HrUnit>();
		List<HrUser> users = new ArrayList<HrUser>();
		List<HrUnitUser> unitUsers = new ArrayList<HrUnitUser>();

		// The sections are read in a fixed order: units, users, unitusers. An exception in an
		// earlier one stops the method before anything is saved.
		List<Element> unitsE = rootElement.element("units").elements("unit");

		for (Element unitE : unitsE) {

			HrUnit unit = new HrUnit(unitE);
			units.add(unit);

		}

		List<Element> usersE = rootElement.element("users").elements("user");
		for (Element userE : usersE) {

			HrUser user = new HrUser(userE);
			users.add(user);
		}

		List<Element> unitUsersE = rootElement.element("unitusers").elements(
				"unituser");
		for (Element unitUserE : unitUsersE) {
			HrUnitUser unitUser = new HrUnitUser(unitUserE);
			unitUsers.add(unitUser);
		}

		MatchRosterProxy proxy = new MatchRosterProxy();
		// All three lists and the version go in a single call, and it is the only place this
		// method writes to the store.
		proxy.saveHrData(units, users, unitUsers, rootElement.element(
				"rosterversion").getText());

	}
}
