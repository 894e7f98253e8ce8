/*
 * Service layer over LogDao that gives each call its own Hibernate session from E3HibernateUtil
 * and closes it in a finally block. Writes (save and logout) run in a transaction that is
 * committed on success, or rolled back with the exception rethrown on failure; reads use a plain
 * session. Paged queries fetch PAGE_SIZE rows. The per-account maps come from one query over all
 * users, which is then filtered down to the given accounts after the session is closed.
 */
package com.e3.model.manager;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.LogUserIo;
import com.e3.orm.e3.LogUserOperate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * 登录日志与操作日志代理类
 */
public class LogProxy {
	// 日志页面每页行数
	private static final int PAGE_SIZE = 20;

	public void addLogUserIo(LogUserIo logUserIo) throws Exception {
		save(logUserIo);
	}

	public void saveLogUserOperate(LogUserOperate logUserOperate) throws Exception {
		save(logUserOperate);
	}

	/**
	 * 记录退出时间和退出原因
	 */
	public void logout(String ioId, int outReason) throws Exception {
		try {
			// getTransactSession opens the transaction that commitTransaction or
			// rollbackTransaction later ends, and the bulk update runs inside it.
			Session session = E3HibernateUtil.getTransactSession();
			LogDao dao = new LogDao(session);
			dao.logout(ioId, outReason);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<LogUserOperate> getAllHandLog(String searchName, String startTime, String endTime,
			String handType) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			LogDao dao = new LogDao(session);
			// A maxRow of zero and a null sort return the whole matching list, with the newest
			// operation first.
			return dao.getHandLog(searchName, startTime, endTime, handType, null, null, 0, 0);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<LogUserOperate> getHandLog(int startRow, String sortName, String sortType, String searchName,
			String startTime, String endTime, String handType) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			LogDao dao = new LogDao(session);
			return dao.getHandLog(searchName, startTime, endTime, handType, sortName, sortType, startRow,
					PAGE_SIZE);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int searchVisitLogCount(String searchName, String startTime, String endTime) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			LogDao dao = new LogDao(session);
			return dao.searchVisitLogCount(searchName, startTime, endTime);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<LogUserIo> searchVisitLog(String searchName, String startTime, String endTime, int startRow,
			String sortName, String sortType) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			LogDao dao = new LogDao(session);
			// by user name the page sorts and cuts the whole list itself
			boolean all = "userName".equalsIgnoreCase(sortName);
			return dao.searchVisitLog(searchName, startTime, endTime, sortName, sortType, all ? 0 : startRow,
					all ? 0 : PAGE_SIZE);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 账号的最后一次成功登录，按userId
	 */
	public Map<String, LogUserIo> getAllAccountLastLogon(List<AccountBase> accounts) throws Exception {
		Map<String, LogUserIo> lastLogons = new HashMap<String, LogUserIo>();
		try {
			Session session = E3HibernateUtil.getSession();
			LogDao dao = new LogDao(session);
			for (LogUserIo logUserIo : dao.getLastLogons()) {
				// If a user has several logons tied at the latest inTime, the last one put here
				// wins.
				lastLogons.put(logUserIo.getUserId(), logUserIo);
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		Map<String, LogUserIo> result = new HashMap<String, LogUserIo>();
		for (AccountBase account : accounts) {
			// Accounts that never logged on successfully get no entry, unlike in the count map
			// below.
			if (lastLogons.containsKey(account.getUserId())) {
				result.put(account.getUserId(), lastLogons.get(account.getUserId()));
			}
		}
		return result;
	}

	/**
	 * 账号的成功登录次数，按userId，没有登录过的为0
	 */
	public Map<String, Integer> getAllAccountLogonCount(List<AccountBase> accounts) throws Exception {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		try {
			Session session = E3HibernateUtil.getSession();
			LogDao dao = new LogDao(session);
			for (Object[] row : dao.getLogonCounts()) {
				counts.put((String) row[0], ((Number) row[1]).intValue());
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (AccountBase account : accounts) {
			Integer count = counts.get(account.getUserId());
			// For example, database counts {u1: 3} with accounts u1 and u2 give {u1: 3, u2: 0}.
			result.put(account.getUserId(), count == null ? 0 : count);
		}
		return result;
	}

	/**
	 * Shared by both insert methods: one transaction per object, rolled back and rethrown on any
	 * failure.
	 */
	private void save(Object obj) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			LogDao dao = new LogDao(session);
			dao.save(obj);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
