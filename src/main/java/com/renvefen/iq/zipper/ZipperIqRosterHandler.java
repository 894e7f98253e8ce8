/*
 * Answers a roster request by serializing the cached HR data into three flat XML fragment strings:
 * one user element per cached user, one unit element per cached unit, and one unituser element per
 * unit membership row. handlIq copies the requested rosterversion into a ZipperIqRoster, then
 * calls getUsers, getUnits and getUnitUsers in that order and attaches each string as it returns.
 * If any builder throws, the reply is marked as an error and the strings not yet attached stay
 * unset. Each builder reads HrCache afresh and does further proxy lookups per user or unit.
 */
package com.renvefen.iq.zipper;

import com.e3.Constants;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrPositionProxy;
import com.e3.model.hr.HrProxy;
import com.e3.model.manager.AccountProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.HrPosition;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserExt;
import com.e3.pubsub.Sort;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.pubsub.UnauthorizeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class ZipperIqRosterHandler extends IqHandler 
{
	private static final Log log = LogFactory.getLog(ZipperIqRosterHandler.class);
	
	public ZipperIqRosterHandler()
	{
		// Sets the inherited xmln field to the namespace this handler answers.
		xmln = "spark:roster";
	}
	
	/**
	 * The thread and account are copied from the request in both branches so the reply can be
	 * matched to its request whether it succeeds or fails. The rosterversion text is echoed
	 * unchanged and is null when the request has no such child element.
	 */
	public Iq handlIq(Iq pocket) throws UnauthorizeException 
	{
		Element element = pocket.getElement();
		ZipperIqRoster zipperRoster = new ZipperIqRoster();
		zipperRoster.setRosterVersion(element.elementText("rosterversion"));
		
		try
		{
			zipperRoster.setUsers(getUsers());
			zipperRoster.setUnits(getUnits());
			zipperRoster.setUnitUsers(getUnitUsers());
			zipperRoster.setType(Pocket.Type.result);
			zipperRoster.setThread(pocket.getThread());
			zipperRoster.setAccount(pocket.getAccount());
		}
		catch(Exception ex)
		{
			// The exception is logged to the error stream and not rethrown, so a failure in any
			// builder still yields a reply object.
			zipperRoster.setType(Pocket.Type.error);
			zipperRoster.setThread(pocket.getThread());
			zipperRoster.setAccount(pocket.getAccount());
			ex.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return zipperRoster;
	}
	
	/**
	 * Walks the cache's user map in its iteration order. For each user it fetches the extension
	 * record (head image, qq, msn, signing message) and the list of login accounts. It turns null
	 * optional fields into empty strings before writing them.
	 */
	private String getUsers() throws Exception
	{
		StringBuffer users = new StringBuffer("");
		UserSetProxy userSetProxy = new UserSetProxy();
		AccountProxy accountProxy = new AccountProxy();
		
		Collection<HrUser> userColl = HrCache.getInstance().getUserMap().values();
		for (HrUser hrUser : userColl) 
		{
			HrUserExt hrUserExt = userSetProxy.getHrUserExtById(hrUser.getFid());
			List<AccountBase> accounts = accountProxy.getAccountByUserId(hrUser.getFid());
			// Account codes are joined with commas and the trailing comma is cut off: accounts a1
			// and a2 give "a1,a2," and then "a1,a2". A user with no accounts keeps an empty
			// string.
			String accountCodes = "";
			if(accountCodes != null)
			{
				for (AccountBase accountBase : accounts) 
				{
					accountCodes += accountBase.getAccount() + ",";
				}
				
				if(accountCodes.length() > 0)
				{
					accountCodes = StringUtils.substring(accountCodes, 0, accountCodes.length() - 1);
				}
			}
			
			String birthday = hrUser.getBirthday() == null ? "" : hrUser.getBirthday(); //生日
			String ethnic = hrUser.getEthnic() == null ? "" : hrUser.getEthnic(); //民族
			String idCard = hrUser.getIdCard() == null ? "" : hrUser.getIdCard(); //身份证号码
			String officePhone = hrUser.getOfficePhone() == null ? "" : hrUser.getOfficePhone(); //办公电话
			String mobilePhone = hrUser.getMobilePhone() == null ? "" : hrUser.getMobilePhone(); //手机
			String familyPhone = hrUser.getFamilyPhone() == null ? "" : hrUser.getFamilyPhone(); //家庭电话
			String email = hrUser.getEmail() == null ? "" : hrUser.getEmail(); //电子邮件
			String rolerId = hrUser.getRolerId() == null ? "" : hrUser.getRolerId(); //角色ID
			// The role name comes from the linked role object and is empty when no role is
			// attached.
			String roleName = (hrUser.getRoler() == null ? "" : hrUser.getRoler().getFname());
			String familyAddress = hrUser.getFamilyAddress() == null ? "" : hrUser.getFamilyAddress(); //住址
			String sex = hrUser.getSex() == null ? "" : hrUser.getSex(); //性别
			// Needs both the extension record and its image URL to be present; otherwise the head
			// image is empty.
			String headimage = hrUserExt == null || hrUserExt.getImageUrl() == null ? "" : hrUserExt.getImageUrl();//头像
			
			String qq="";
			String msn="";
			String signingmessages="";
			// Without an extension record, qq, msn and signing message stay empty strings.
			if(hrUserExt != null)
			{
				qq= hrUserExt.getQQ() == null ? "" : hrUserExt.getQQ();
				msn = hrUserExt.getMsn()==null?"":hrUserExt.getMsn();
				signingmessages= hrUserExt.getSigningMessages()==null?"":hrUserExt.getSigningMessages();
			}

			// Text values pass through escapeAttr so quotes and markup characters cannot end an
			// attribute early; fid and state are appended as they are.
			users.append("<user ")
			.append("fid=").append("\"").append(hrUser.getFid()).append("\" ")
			.append("fname=").append("\"").append(escapeAttr(hrUser.getFname())).append("\" ") 
			.append("accounts=").append("\"").append(escapeAttr(accountCodes)).append("\" ") 
			.append("headimage=").append("\"").append(escapeAttr(headimage)).append("\" ") 
			.append("birthday=").append("\"").append(escapeAttr(birthday)).append("\" ")
			.append("state=").append("\"").append(hrUser.getState()).append("\" ")
			.append("pinyin=").append("\"").append(escapeAttr(hrUser.getPinyin())).append("\" ")
			.append("ethnic=").append("\"").append(escapeAttr(ethnic)).append("\" ")
			.append("idcard=").append("\"").append(escapeAttr(idCard)).append("\" ")
			.append("officephone=").append("\"").append(escapeAttr(officePhone)).append("\" ")
			.append("mobilephone=").append("\"").append(escapeAttr(mobilePhone)).append("\" ")
			.append("familyphone=").append("\"").append(escapeAttr(familyPhone)).append("\" ")
			.append("email=").append("\"").append(escapeAttr(email)).append("\" ")
			.append("roleid=").append("\"").append(escapeAttr(rolerId)).append("\" ")
			.append("rolename=").append("\"").append(escapeAttr(roleName)).append("\" ")
			.append("familyaddress=").append("\"").append(escapeAttr(familyAddress)).append("\" ") 
			.append("qq=").append("\"").append(escapeAttr(qq)).append("\" ") 
			.append("msn=").append("\"").append(escapeAttr(msn)).append("\" ")
			.append("signingmessages=").append("\"").append(escapeAttr(signingmessages)).append("\" ")
			.append("sex=").append("\"").append(escapeAttr(sex)).append("\"/>");
		}
		
		return users.toString();
	}
	
	/**
	 * Replaces & first so the entities produced for the other characters are not escaped again;
	 * for example a"b&c becomes a&quot;b&amp;c. A null input is returned as null. Single quotes
	 * are kept because every attribute here is wrapped in double quotes.
	 */
	private static String escapeAttr(String s)
	{
		if (s == null)
		{
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Copies the cached units into a list and sorts it by the fcode property, so units are written
	 * in code order. Null nickname, report unit and master user become empty strings.
	 */
	private String getUnits() throws Exception
	{
		StringBuffer units = new StringBuffer("");
		Collection<HrUnit> unitColl = HrCache.getInstance().getUnitMap().values();
		List<HrUnit> unitList = new ArrayList<HrUnit>();
		unitList.addAll(unitColl);
		Sort.sort(unitList, "fcode");
		HrPositionProxy hrPositionProxy = new HrPositionProxy();
		for (HrUnit hrUnit : unitList) 
		{
			String nickname = hrUnit.getNickName() == null ? "" : hrUnit.getNickName(); //昵称
			String reportunitid = hrUnit.getReportUnitId() == null ? "" : hrUnit.getReportUnitId(); //汇报机构
			String materuserid = hrUnit.getMasterUserId() == null ? "" : hrUnit.getMasterUserId();
			String masterPosition = "";
			
			// The master position name is looked up only when the unit has a non-empty master
			// position id; otherwise it stays empty.
			if(StringUtils.isNotEmpty(hrUnit.getMasterPositionId()))
			{
				HrPosition masterPositionObj = hrPositionProxy.getPositionById(hrUnit.getMasterPositionId());
				masterPosition = masterPositionObj.getFname();
			}
			
			units.append("<unit ")
			.append("fid=").append("\"").append(hrUnit.getFid()).append("\" ")
			.append("fname=").append("\"").append(hrUnit.getFname()).append("\" ") 
			.append("nickname=").append("\"").append(nickname).append("\" ") 
			.append("isdel=").append("\"").append(hrUnit.getIsDel()).append("\" ")
			.append("fcode=").append("\"").append(hrUnit.getFcode()).append("\" ")
			.append("reportunitid=").append("\"").append(reportunitid).append("\" ")
			.append("masterposition=").append("\"").append(masterPosition).append("\" ")
			.append("showupperid=").append("\"").append(hrUnit.getShowUpperId()).append("\" ")
			.append("ediuserid=").append("\"").append(hrUnit.getEdiUnitId()).append("\" ")
			.append("unittype=").append("\"").append(hrUnit.getUnitType()).append("\" ")
			.append("materuserid=").append("\"").append(materuserid).append("\"/>");
		}
		
		return units.toString();
	}
	
	/**
	 * Walks every cached unit in map order and asks HrProxy for all of that unit's membership
	 * rows. The output is therefore grouped by unit, and a user in several units appears once per
	 * unit.
	 */
	private String getUnitUsers() throws Exception
	{
		StringBuffer unitusers = new StringBuffer("");
		HrProxy hrProxy = new HrProxy();
		Collection<HrUnit> unitColl = HrCache.getInstance().getUnitMap().values();
		for (HrUnit hrUnit : unitColl) 
		{
			List<HrUnitUser> unitUsers = hrProxy.getAllUnitUserByUnitId(hrUnit.getFid());
			for (HrUnitUser hrUnitUser : unitUsers) 
			{
				HrPosition position = null;
				// The position is fetched only for a non-blank position id; a blank id gives empty
				// positionid and positionname.
				if(!StringUtils.isBlank(hrUnitUser.getPositionId()))
				{
					position = hrProxy.getPosition(hrUnitUser.getPositionId());
				}
				
				String positionId = position == null ? "" : position.getFid();
				String positionName = position == null ? "" : position.getFname();
				// Both dates use the second pattern of Constants.simpleDateFormate; a null
				// formatting result is written as an empty string.
				String startDate = CommonUtils.format(hrUnitUser.getStartDate(), Constants.simpleDateFormate[1]);
				String endDate = CommonUtils.format(hrUnitUser.getEndDate(), Constants.simpleDateFormate[1]);
				startDate = startDate == null ? "" : startDate;
				endDate = endDate == null ? "" : endDate;
				
				unitusers.append("<unituser ")
				.append("fid=").append("\"").append(hrUnitUser.getFid()).append("\" ")
				.append("unitid=").append("\"").append(hrUnitUser.getUnitId()).append("\" ")
				.append("userid=").append("\"").append(hrUnitUser.getUserId()).append("\" ")
				.append("positionid=").append("\"").append(positionId).append("\" ")
				.append("positionname=").append("\"").append(positionName).append("\" ")
				.append("startdate=").append("\"").append(startDate).append("\" ")
				.append("enddate=").append("\"").append(endDate).append("\" ")
				.append("isused=").append("\"").append(hrUnitUser.getIsUsed()).append("\"/>");
			}
		}
		
		return unitusers.toString();
	}

}
