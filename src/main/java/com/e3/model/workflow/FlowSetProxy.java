/*
 * Each method opens a Hibernate session through E3HibernateUtil, delegates to a new FlowSetDao and
 * closes the session in finally, so the entities it returns are detached. Reads use a plain
 * session. Writes use getTransactSession and commit, and on a RuntimeException they roll back
 * before rethrowing. The four public save and update methods all go through saveOrUpdate, so
 * saving and updating a type behave the same.
 */
package com.e3.model.workflow;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfType;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * 流程设置代理类，派发到FlowSetDao。读取不抛受检异常；写入各在一个事务中，出错回滚后抛出
 */
public class FlowSetProxy {

	/**
	 * 有效的流程类别
	 */
	public List<WfType> getWftypes() {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWftype();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * fstatus is passed to the DAO unchanged; the overload without it uses the DAO's own query for
	 * valid types.
	 */
	public List<WfType> getWftypes(String fstatus) {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWftype(fstatus);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public WfType getWftype(String fid) {
		try {
			Session session = E3HibernateUtil.getSession();
			return (WfType) new FlowSetDao(session).getWftype(WfType.class, fid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 未删除的流程模板，没有时为null
	 */
	public WfModule getWfModuleByFid(String fid) {
		// An empty or null fid returns null without opening a session.
		if (StringUtils.isEmpty(fid)) {
			return null;
		}
		try {
			Session session = E3HibernateUtil.getSession();
			List<WfModule> list = new FlowSetDao(session).getWfModuleByFid(fid);
			// If several rows match, only the first is returned.
			return list.isEmpty() ? null : list.get(0);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * startRow is passed on for paging. getWfModulesCount takes the same caption and type filters
	 * and gives the total for these pages.
	 */
	public List<WfModule> getWfModules(String caption, String wfType, String sortName, String sortType,
			Integer startRow) {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWfModules(caption, wfType, sortName, sortType, startRow);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<WfModule> getWfModules(String caption, String wfType, String sortName, String sortType,
			Integer startRow, String fstatus) {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWfModules(caption, wfType, sortName, sortType, startRow, fstatus);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getWfModulesCount(String caption, String wfType) {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWfModuleCount(caption, wfType);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getWfModulesCount(String caption, String wfType, String fstatus) {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWfModuleCount(caption, wfType, fstatus);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Pairs with getWfDraftModulesCount in the same way that getWfModules pairs with
	 * getWfModulesCount.
	 */
	public List<WfModule> getWfDraftModules(String caption, String wfType, String sortName, String sortType,
			Integer startRow) {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWfDraftModules(caption, wfType, sortName, sortType, startRow);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getWfDraftModulesCount(String caption, String wfType) {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWfDraftModuleCount(caption, wfType);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<WfModule> getWfModulesByName(String wfName) {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWfModuleByName(wfName);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 使用该表单的流程模板，没有时为null
	 */
	public WfModule getWfModulesByPageId(String pageId) {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWfModuleByPageId(pageId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<WfAnswer> getWfAnswer() {
		try {
			Session session = E3HibernateUtil.getSession();
			return new FlowSetDao(session).getWfAnswer();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void saveWfModule(WfModule wfModule) {
		saveOrUpdate(wfModule);
	}

	public void saveWfType(WfType wfType) {
		saveOrUpdate(wfType);
	}

	public void updateWfType(WfType wfType) {
		saveOrUpdate(wfType);
	}

	public void saveWfAnswer(WfAnswer wfAnswer) {
		saveOrUpdate(wfAnswer);
	}

	/**
	 * 删除全部审批意见项
	 */
	public void delWfAnswer() {
		// The bulk delete runs in its own transaction. A RuntimeException rolls it back, so a
		// partly finished delete is never committed.
		try {
			Session session = E3HibernateUtil.getTransactSession();
			new FlowSetDao(session).delWfAnswer();
			E3HibernateUtil.commitTransaction();
		} catch (RuntimeException e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Used by every save and update method above. saveOrUpdateObject runs in a transaction that
	 * commits on success and is rolled back before a RuntimeException is rethrown.
	 */
	private void saveOrUpdate(Object obj) {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			new FlowSetDao(session).saveOrUpdateObject(obj);
			E3HibernateUtil.commitTransaction();
		} catch (RuntimeException e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
