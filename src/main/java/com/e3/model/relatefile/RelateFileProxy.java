/*
 * Reads and deletes related files by reference id. Each call opens a session through
 * E3HibernateUtil and closes it in finally; reads go through RelateFileDao, while deletion goes
 * through FileSelectDao in a transaction.
 */
package com.e3.model.relatefile;

import com.e3.db.E3HibernateUtil;
import com.e3.model.manager.FileSelectDao;
import com.e3.orm.e3.FileBase;

import java.util.List;

import org.hibernate.Session;

/**
 * 相关文件代理类
 */
public class RelateFileProxy {

	public List<FileBase> getRelateFile(String refId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			RelateFileDao dao = new RelateFileDao(session);
			return dao.getRelateFile(refId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void deleteRelateFileBaseByRelateId(String refId) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			FileSelectDao dao = new FileSelectDao(session);
			dao.deleteFileSByRefid(refId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
