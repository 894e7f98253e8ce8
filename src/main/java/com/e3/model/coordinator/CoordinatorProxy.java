/*
 * Exposes coordination items, their ordered steps, replies and attached file references as
 * single-call operations, and each call is backed by its own Hibernate session. Reads open a plain
 * session and hand the work to CoordinatorDao or to the private get helper. Writes open a
 * transactional session, work through CoordinatorDao or the session directly, and commit as the
 * last statement in the try block. Every session is closed before the method returns, so returned
 * entities are detached from it. Step order lives in findex, which is set when a step is added and
 * rewritten when steps are reordered.
 */
package com.e3.model.coordinator;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.CoordinatorAccessory;
import com.e3.orm.e3.CoordinatorAnswer;
import com.e3.orm.e3.CoordinatorBase;
import com.e3.orm.e3.CoordinatorStep;
import com.e3.pubsub.Sort;
import com.e3.utils.SysUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * 协作事项。每个方法从E3HibernateUtil取session并在finally中关闭；写操作在一个事务中完成，未提交的事务在关闭时回滚
 */
public class CoordinatorProxy {

	public static String processSpecialWordsInContent(String content) {
		return SysUtil.processSpecialWordsInContent(content);
	}

	public static String getCurrentUserName(String userId) {
		return SysUtil.getCurrentUserName(userId);
	}

	/**
	 * Returns null when no coordination item has this fid, because the get helper passes on
	 * whatever Session.get finds.
	 */
	public CoordinatorBase getCoordinatorBaseById(String fid) throws Exception {
		return (CoordinatorBase) get(CoordinatorBase.class, fid);
	}

	public void addCoordinatorBase(CoordinatorBase coordinatorBase) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			new CoordinatorDao(session).saveCoordinatorBase(coordinatorBase);
			// The commit comes after the DAO call inside try, so if the save throws, no commit is
			// issued and the finally still closes the session.
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void updateCoordinatorBase(CoordinatorBase coordinatorBase) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			new CoordinatorDao(session).updateCoordinatorBase(coordinatorBase);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 删除协作事项(置删除标志，重新打开时恢复)
	 */
	public void deleteCoordinatorBase(String fid) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			// The item is loaded in the same transactional session, so setting isdel acts on a
			// persistent object; an unknown fid changes nothing, yet the commit still runs.
			CoordinatorBase coordinatorBase = (CoordinatorBase) session.get(CoordinatorBase.class, fid);
			if (coordinatorBase != null) {
				coordinatorBase.setIsdel(true);
				new CoordinatorDao(session).updateCoordinatorBase(coordinatorBase);
			}
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CoordinatorBase> getCoordinatorBaseList(String userId, String fname, String isFinished,
			String startDate, String endDate, String isdel, int startRow, int maxRow, Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			// Filters, paging values and the Sort reach CoordinatorDao.getCoordinatorList as the
			// caller gave them; this method adds no checks.
			return new CoordinatorDao(session).getCoordinatorList(userId, fname, isFinished, startDate, endDate,
					isdel, startRow, maxRow, sort);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getCoordinatorListSearchResultNumber(String userId, String fname, String isFinished,
			String startDate, String endDate, String isdel) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CoordinatorDao(session).getCoordinatorListSearchResultNumber(userId, fname, isFinished,
					startDate, endDate, isdel);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public CoordinatorStep getCoordinatorStepById(String fid) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CoordinatorDao(session).getCoordinatorStep(fid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 新步骤排在该事项已有步骤之后
	 */
	public void addCoordinatorStep(CoordinatorStep coordinatorStep) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			List<CoordinatorStep> steps = new CoordinatorDao(session).getCoordinatorStepList(coordinatorStep
					.getCoordinationid());
			// The new findex is one above that of the last step in the list the DAO returns for
			// the same item, and 0 when the item has no steps yet; for example, a list ending with
			// findex 4 gives the new step 5. The read and the insert share one transaction.
			coordinatorStep.setFindex(steps.isEmpty() ? 0 : steps.get(steps.size() - 1).getFindex() + 1);
			session.save(coordinatorStep);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void updateCoordinatorStep(CoordinatorStep coordinatorStep) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			new CoordinatorDao(session).updateCoordinatorStep(coordinatorStep);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 删除步骤及其引用文件和回复
	 */
	public void deleteCoordinatorStep(String coordinationid, String fid) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			CoordinatorDao dao = new CoordinatorDao(session);
			CoordinatorStep coordinatorStep = dao.getCoordinatorStep(fid);
			if (coordinatorStep != null) {
				// If the step does not exist, nothing is deleted here, but the accessory and
				// answer deletions below still run for the given coordinationid and fid.
				dao.deleteCoordinatorStep(coordinatorStep);
			}
			// File references and replies are removed by item id and step id in the same
			// transaction as the step, so all three deletions commit together.
			dao.deleteCoordinatorAccessoryList(coordinationid, fid);
			dao.deleteCoordinatorAnswerList(coordinationid, fid);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CoordinatorStep> getCoordinatorStepList(String coordinationid) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CoordinatorDao(session).getCoordinatorStepList(coordinationid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 按stepids(逗号分隔)的先后重排该事项的步骤
	 */
	public void saveCoordinatorStepOrder(String coordinationid, String stepids) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			CoordinatorDao dao = new CoordinatorDao(session);
			// StringUtils.split returns null for null input and drops empty tokens, so "a,,b"
			// yields two ids; the null test in the loop condition covers the null case.
			String[] ids = StringUtils.split(stepids, ",");
			for (int i = 0; ids != null && i < ids.length; i++) {
				CoordinatorStep coordinatorStep = dao.getCoordinatorStep(ids[i].trim());
				// Ids that do not exist or belong to another item are skipped, but they still use
				// up their position: for "s1,x,s2" with x foreign, s1 gets findex 0 and s2 gets 2.
				// Steps not named in stepids keep their old findex.
				if (coordinatorStep != null && StringUtils.equals(coordinationid, coordinatorStep.getCoordinationid())) {
					coordinatorStep.setFindex(i);
					dao.updateCoordinatorStep(coordinatorStep);
				}
			}
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public CoordinatorAnswer getCoordinatorAnswerById(String fid) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CoordinatorDao(session).getCoordinatorAnswer(fid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void addCoordinatorAnswer(CoordinatorAnswer coordinatorAnswer) throws Exception {
		// Inserts the reply in its own transaction through the save helper.
		save(coordinatorAnswer);
	}

	/**
	 * 删除回复及对它的回复
	 */
	public void deleteCoordinatorAnswer(String fid) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			new CoordinatorDao(session).deleteCoordinatorAnswer(fid);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CoordinatorAnswer> getCoordinatorAnswerList(String coordinationid, String stepid) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CoordinatorDao(session).getCoordinatorAnswerList(coordinationid, stepid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 事项最新的回复
	 */
	public List<CoordinatorAnswer> getCoordinatorAnswer(String coordinationid, int startRow, int maxRow)
			throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			// startRow and maxRow page through the item's replies; the ordering that makes them
			// the latest is applied inside the DAO.
			return new CoordinatorDao(session).getCoordinatorAnswer(coordinationid, startRow, maxRow);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public CoordinatorAccessory getCoordinatorAccessoryById(String fid) throws Exception {
		return (CoordinatorAccessory) get(CoordinatorAccessory.class, fid);
	}

	public void addCoordinatorAccessory(CoordinatorAccessory coordinatorAccessory) throws Exception {
		save(coordinatorAccessory);
	}

	public void deleteCoordinatorAccessory(CoordinatorAccessory coordinatorAccessory) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			// The passed entity may come from an earlier session that is already closed;
			// Session.delete removes its row by identifier within this transaction.
			session.delete(coordinatorAccessory);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 步骤下引用的某个文件，没有时返回null
	 */
	public CoordinatorAccessory getCoordinatorAccessoryFile(String coordinationid, String stepid, String filetype,
			String fileid) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CoordinatorDao(session).getCoordinatorAccessoryFile(coordinationid, stepid, filetype, fileid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CoordinatorAccessory> getCoordinatorAccessoryList(String coordinationid, String stepid)
			throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CoordinatorDao(session).getCoordinatorAccessoryList(coordinationid, stepid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Shared by the by-id lookups: it opens a non-transactional session, returns whatever
	 * Session.get finds (null if there is no row) and closes the session before the caller sees
	 * the object.
	 */
	private Object get(Class clazz, String fid) {
		Session session = E3HibernateUtil.getSession();
		try {
			return session.get(clazz, fid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Shared by the add methods that need no extra logic: one insert, one commit and a close in
	 * finally.
	 */
	private void save(Object obj) {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			session.save(obj);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
