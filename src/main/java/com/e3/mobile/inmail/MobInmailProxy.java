/*
 * Query helpers for the mobile mail lists: each call opens a Hibernate session from
 * E3HibernateUtil and passes the query to a new InMailDao. getInMailNotReadInVolver reads its
 * paging from the request and sorts by recieveDate descending.
 */
package com.e3.mobile.inmail;

import com.e3.db.E3HibernateUtil;
import com.e3.model.inmail.InMailDao;
import com.e3.orm.e3.InMailInVolver;
import com.e3.pubsub.Sort;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;

public class MobInmailProxy {

	/**
	 * Paging falls back to start 0 and 10 rows when either parameter is missing or not a number,
	 * for example start=5 with no number gives 0 and 10.
	 */
	public List<InMailInVolver> getInMailNotReadInVolver(String userId,
			HttpServletRequest request) {
		Session session = E3HibernateUtil.getSession();
		InMailDao mailDao = new InMailDao(session);
		Sort sort = new Sort(request);
		sort.setSortName("recieveDate");
		sort.setSortType("desc");
		String start = request.getParameter("start");
		String number = request.getParameter("number");
		int istart = 0;
		int inumber = 10;
		try {
			istart = Integer.parseInt(start);
			inumber = Integer.parseInt(number);
		} catch (Exception e) {
			istart = 0;
			inumber = 10;
		}
		List<InMailInVolver> inMailList = mailDao.getInMailNotReadInVolver(
				userId, null, null, null, sort, istart, inumber);
		return inMailList;
	}

	/**
	 * Passes every filter, sort and paging argument to the DAO unchanged.
	 */
	public List getInMailOutVolver(String userId, String inMailTitle,
			boolean isDel, Boolean isStar, String tagId, String startDate,
			String endDate, String sortName, String sortType,
			Integer startRow, Integer maxRow, String filterId) {
		Session session = E3HibernateUtil.getSession();
		InMailDao mailDao = new InMailDao(session);
		return mailDao.getInMailOutVolver(userId, inMailTitle, isDel, isStar,
				tagId, startDate, endDate, sortName, sortType, startRow,
				maxRow, filterId);
	}

}
