/*
 * Service layer for the employee page. It saves and deletes follow records, either through a
 * CommonDao or through a ScheduleDao bound to a Hibernate session from E3HibernateUtil, and checks
 * whether one user follows another. It also builds the employee detail fragment and HTML summary
 * links that count shared meetings, mails, cooperations, polls and published knowledge. Each
 * method creates its own DAO, and the count helpers turn any error into a count of 0.
 */
package com.e3.model.employee;

import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.hr.HrRolerProxy;
import com.e3.model.knowledge.KnowledgeProxy;
import com.e3.model.schedule.ScheduleDao;
import com.e3.orm.e3.CareUserBase;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.ScheduleBase;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class EmployeeProxy {

	/**
	 * 根据主键删除关注人
	 */
	public Boolean delCareUserByFid(String fid) throws Exception {
		// True is set only after deleteObject returns and failures are rethrown, so a caller never
		// receives false from this method.
		Boolean Bret = false;
		try {
			CommonDao dao = new E3CommonDao();
			dao.deleteObject(CareUserBase.class, fid);
			Bret = true;
		} catch (Exception e) {
			throw e;
		}
		return Bret;
	}

	/**
	 * 根据关注人对象删除该对象
	 */
	public Boolean delCareUser(CareUserBase careUserBase) throws Exception {
		// Same contract as delCareUserByFid: either true or an exception.
		Boolean bRet = false;
		try {
			CommonDao dao = new E3CommonDao();
			dao.deleteObject(careUserBase);
			bRet = true;
		} catch (Exception e) {
			throw e;
		}
		return bRet;
	}

	/**
	 * getTransactSession starts a transaction; if the delete or the commit throws, the transaction
	 * is rolled back and false is returned; the finally block closes the session on both paths.
	 */
	public Boolean delCareUserByUserId(String userId, String careUserId) {
		Boolean bRet = false;
		Session session = E3HibernateUtil.getTransactSession();
		try {
			ScheduleDao Sdao = new ScheduleDao(session);
			Sdao.delCareUserByUserId(userId, careUserId);
			bRet = true;
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			return false;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return bRet;
	}

	/**
	 * 增加关注人
	 */
	public Boolean saveCareUser(CareUserBase careUserBase) throws Exception {
		// Either returns true or rethrows, and addCareUser relies on that to choose its response.
		Boolean bRet = false;
		try {
			CommonDao dao = new E3CommonDao();
			dao.saveObject(careUserBase);
			bRet = true;
		} catch (Exception e) {
			throw e;
		}
		return bRet;
	}

	/**
	 * 查询userId是否在关注careUserId
	 */
	public Boolean getCareByUserId(String userId, String careUserId) {
		// Any non-zero DAO result means the follow exists; a query error is reported as false, the
		// same as not following.
		int iRet = 0;
		try {

			Session session = E3HibernateUtil.getSession();
			ScheduleDao Sdao = new ScheduleDao(session);
			iRet = Sdao.getCareByUserId(userId, careUserId);
			if (iRet != 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			return false;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 根据用户获取该用户关注的人员ID列表
	 */
	@SuppressWarnings("unchecked")
	public List<String> getCareUserIdByUserId(String userId) throws Exception {
		List<String> careUsers = new ArrayList<String>();
		Session session = E3HibernateUtil.getSession();
		try {
			ScheduleDao dao = new ScheduleDao(session);
			// Exceptions propagate to the caller, but the finally block still closes the session
			// first.
			careUsers = dao.getCareUserIdList(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return careUsers;
	}

	/**
	 * 根据关注人ID获取与该人员的相关信息
	 */
	public List<String> getRelationByCareUserId(String userId, String careUserId) {
		// The order is fixed and getRelation concatenates the entries in this order; the receive,
		// send and cooperate flow entries are null.
		List<String> relations = new ArrayList<String>();

		relations.add(getMeetRelation(careUserId, userId)); // 获取与相关人员的会议相关信息
		relations.add(getReceiveFlow(careUserId, userId)); // 获取与相关人员的收文相关信息
		relations.add(getSendFlow(careUserId, userId)); // 获取与相关人员的发文相关信息
		relations.add(getCooperateFlow(careUserId, userId)); // 获取与相关人员的协作相关信息
		relations.add(getKnowledge(careUserId)); // 获取与相关人员的知识相关信息
		relations.add(getMailRelation(careUserId, userId)); // 获取与相关人员的站内邮件信息
		relations.add(getCooperateCount(careUserId, userId)); // 获取与相关人员的协作数量
		relations.add(getPollCount(careUserId, userId)); // 获取与相关人员的调查数量
		return relations;
	}

	/**
	 * Note the argument order: careUserId first, then the viewer's id.
	 */
	public String getMailRelation(String careUserId, String userId) {
		int iCount = 0;
		Session session = E3HibernateUtil.getSession();
		try {
			EmployeeDao dao = new EmployeeDao(session);
			// An error yields "邮件联系0封" rather than a failure, e.g. 5 mails gives "<a
			// href='...'>邮件联系5封</a>".
			iCount = dao.getMailRelation(careUserId, userId);
		} catch (Exception e) {
			iCount = 0;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return "<a href='/inmail.do?op=toInMailInVolverList&navigate=top'>邮件联系"
				+ iCount + "封</a>";
	}

	/**
	 * 整理需要传往前台的知识类信息
	 */
	public String getKnowledge(String careUserId) {
		KnowledgeProxy kProxy = new KnowledgeProxy();
		int iCount = 0;
		try {
			// Counts only the followed person's articles; the viewer plays no part, and null fills
			// the second argument.
			iCount = kProxy.getMyArticlesCount(careUserId, null);
		} catch (Exception e) {
			iCount = 0;
		}
		return "<a href='/knowledge.do?op=showKnowledgeMap&navigate=top'>发布过知识"
				+ iCount + "篇</a>";
	}

	/**
	 * 整理需要传往前台的会议信息
	 */
	public String getMeetRelation(String careUserId, String userId) {
		int iCount = 0;
		Session session = E3HibernateUtil.getSession();
		try {
			EmployeeDao dao = new EmployeeDao(session);
			iCount = dao.getMeetRelation(careUserId, userId);
		} catch (Exception e) {
			// Unlike the other count helpers, this one prints the stack trace before falling back
			// to 0.
			e.printStackTrace();
			iCount = 0;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return "<a href='/meet.do?op=showMyMeet&navigate=top'>共同参加会议" + iCount
				+ "个</a>";
	}

	/**
	 * 获取本周计划列表
	 */
	public List<ScheduleBase> getWeekSchedule(String careUserId) {
		List<ScheduleBase> scheduleBases = new ArrayList<ScheduleBase>();

		// Week and month bounds come from CommonUtils for the current date and are formatted as
		// yyyy-MM-dd before the query.
		Date startWeekDay = CommonUtils.getFirstDayOfWeek(new Date()); // 获取本周第一天
		Date endWeekDay = CommonUtils.getLastDayOfWeek(new Date()); // 获取本周最后一天

		String startDateStr = CommonUtils.format(startWeekDay, "yyyy-MM-dd");
		String endDateStr = CommonUtils.format(endWeekDay, "yyyy-MM-dd");

		Session session = E3HibernateUtil.getSession();
		ScheduleDao sDao = new ScheduleDao(session);
		// Type "3" and a false self flag are passed to the DAO.
		scheduleBases = sDao.getScheduleBaseList(careUserId, String.valueOf(3),
				startDateStr, endDateStr, false);

		return scheduleBases;
	}

	/**
	 * 获取本月计划列表
	 */
	public List<ScheduleBase> getMonthSchedule(String careUserId) {
		List<ScheduleBase> scheduleBases = new ArrayList<ScheduleBase>();

		Date startDay = CommonUtils.getFirstDayOfMonth(new Date()); // 获取某月第一天
		Date endDay = CommonUtils.getLastDayOfMonth(new Date()); // 获取某月最后一天

		String startDateStr = CommonUtils.format(startDay, "yyyy-MM-dd");
		String endDateStr = CommonUtils.format(endDay, "yyyy-MM-dd");

		Session session = E3HibernateUtil.getSession();
		ScheduleDao sDao = new ScheduleDao(session);
		// Same query as getWeekSchedule, over the current month's first and last days.
		scheduleBases = sDao.getScheduleBaseList(careUserId, String.valueOf(3),
				startDateStr, endDateStr, false);

		return scheduleBases;
	}

	/**
	 * 获取某一月内自己的日志及共享日志
	 */
	@SuppressWarnings("unused")
	public List<String> getMonthSchedule(String careUserId, String year,
			String month) {
		List<String> scheduleBases = new ArrayList<String>();
		String sDate = year + "" + month + "01";
		Date dDate = CommonUtils.string2Date(sDate, "yyyy-MM-dd");
		Date startDay = CommonUtils.getFirstDayOfMonth(dDate); // 获取某月第一天
		Date endDay = CommonUtils.getLastDayOfMonth(dDate); // 获取某月最后一天
		String startDateStr = CommonUtils.format(startDay, "yyyy-MM-dd");
		String endDateStr = CommonUtils.format(endDay, "yyyy-MM-dd");
		Session session = E3HibernateUtil.getSession();
		ScheduleDao sDao = new ScheduleDao(session);
		return scheduleBases;
	}

	/**
	 * 获取某一个人的信息json字符串
	 */
	public String getEmployeeInfoJson(HrUser user) {
		// Only the first unit from the set is used; with no units, an empty HrUnit stands in and
		// its null name becomes "" through trimToEmpty.
		Set<HrUnit> hunits = user.getUnits();
		Iterator<HrUnit> ihunit = hunits.iterator();
		HrUnit hunit = new HrUnit();
		if (ihunit.hasNext()) {
			hunit = ihunit.next();
		}
		String rolename = "";
		// A role lookup error is printed and leaves the position as an empty string.
		if(user.getRolerId() != null){
			HrRolerProxy hrrProxy = new HrRolerProxy();
			try {
				rolename = hrrProxy.getHrRolerById(user.getRolerId()).getFname();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		StringBuffer sb = new StringBuffer();
		// Each value is trimmed, null becomes "", and escapeJavaScript protects the single-quoted
		// literal from quotes and backslashes.
		sb.append("user_name:'" + StringEscapeUtils.escapeJavaScript(StringUtils.trimToEmpty(user.getFname())));
		sb.append("',");
		sb.append("user_sex:'" + StringEscapeUtils.escapeJavaScript(StringUtils.trimToEmpty(user.getSex())));
		sb.append("',");
		sb.append("user_mobile:'"
				+ StringEscapeUtils.escapeJavaScript(StringUtils.trimToEmpty(user.getMobilePhone())));
		sb.append("',");
		sb.append("user_phone:'"
				+ StringEscapeUtils.escapeJavaScript(StringUtils.trimToEmpty(user.getOfficePhone())));
		sb.append("',");
		sb.append("user_mail:'" + StringEscapeUtils.escapeJavaScript(StringUtils.trimToEmpty(user.getEmail())));
		sb.append("',");
		sb.append("unit_name:'" + StringEscapeUtils.escapeJavaScript(StringUtils.trimToEmpty(hunit.getFname())));
		sb.append("',");
		sb.append("unit_position:'" + StringEscapeUtils.escapeJavaScript(rolename));
		sb.append("',");
		// The three expand keys are written with empty values.
		sb.append("user_expand1:'");
		sb.append("',");
		sb.append("user_expand2:'");
		sb.append("',");
		sb.append("user_expand3:'");
		sb.append("'");
		// No surrounding braces are added; getEmployeeInfoJson's caller wraps the fragment inside
		// employeeinfo:{...}.
		return sb.toString();
	}

	/**
	 * 获取用户计划
	 */
	public List getPlanByUserId(String userId) {
		return null;
	}

	/**
	 * 获取用户本周计划
	 */
	@SuppressWarnings("unused")
	public List getWeekPlanByUserId(String userId, Date BeginDate) {
		return null;
	}

	/**
	 * 获取发文信息
	 */
	public String getSendFlow(String careUserId, String userId) {
		return null;
	}

	/**
	 * 获取协作信息
	 */
	public String getCooperateFlow(String careUserId, String userId) {
		return null;
	}

	/**
	 * 获取收文信息
	 */
	public String getReceiveFlow(String careUserId, String userId) {
		return null;
	}

	/**
	 * 获取与某一人员的协作数量
	 */
	public String getCooperateCount(String careUserId, String userId) {
		int iCount = 0;
		Session session = E3HibernateUtil.getSession();
		try {
			EmployeeDao dao = new EmployeeDao(session);
			// Any DAO error leaves the count at 0, so the link still renders, e.g. "共同参与的协作0个".
			iCount = dao.getCooperateCount(careUserId, userId);
		} catch (Exception e) {
			iCount = 0;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return "<a href='/coordinator.do?op=toCoordinatorListHistory&navigate=top'>共同参与的协作"
				+ iCount + "个</a>";
	}

	/**
	 * 获取与某一人员的调查数量
	 */
	public String getPollCount(String careUserId, String userId) {
		int iCount = 0;
		Session session = E3HibernateUtil.getSession();
		try {
			EmployeeDao dao = new EmployeeDao(session);
			// Same pattern as the cooperation count, linking to the poll list.
			iCount = dao.getPollCount(careUserId, userId);
		} catch (Exception e) {
			iCount = 0;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return "<a href='/poll.do?op=showMyPoll&navigate=top'>共同参与的调查" + iCount
				+ "个</a>";
	}

}
