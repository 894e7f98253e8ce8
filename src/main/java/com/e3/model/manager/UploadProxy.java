/*
 * Service layer over UploadDao in which each method opens its own Hibernate session through
 * E3HibernateUtil and closes it in finally. Each write method runs in one transaction, committed
 * at the end or rolled back with the exception rethrown. Deleting an attachment and clearing the
 * owner's hasAccessory flag are separate calls: delAccessoryById comes first, then
 * updateRelateTag, which only sees the deletion once it has been committed.
 */
package com.e3.model.manager;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.AccessoryBase;

import java.util.List;
import java.util.UUID;

import org.hibernate.Session;

/**
 * 附件代理类
 */
public class UploadProxy {

	/**
	 * 对象的附件（不含已删除的）
	 */
	public List<AccessoryBase> getAccessorys(String relateId) {
		// Read without a transaction; the returned entities outlive the session that loaded them.
		try {
			Session session = E3HibernateUtil.getSession();
			UploadDao dao = new UploadDao(session);
			return dao.getAccessorys(relateId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public AccessoryBase getAccessoryById(String accessoryId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			UploadDao dao = new UploadDao(session);
			return dao.getAccessoryById(accessoryId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void saveAccessory(AccessoryBase accessory) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			UploadDao dao = new UploadDao(session);
			dao.save(accessory);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void updateAccessory(AccessoryBase accessory) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			UploadDao dao = new UploadDao(session);
			dao.update(accessory);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void delAccessoryById(String accessoryId) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			UploadDao dao = new UploadDao(session);
			dao.delAccessoryById(accessoryId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void delAccessoryByRelateId(String relateId) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			UploadDao dao = new UploadDao(session);
			dao.delAccessoryByRelateId(relateId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 把fromRelateId的附件复制一份给toRelateId（新的附件记录，指向同一文件）
	 */
	public void copyAccessory(String fromRelateId, String toRelateId) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			UploadDao dao = new UploadDao(session);
			// All copies are saved in one transaction, so a failure on any copy also rolls back
			// the earlier ones.
			for (AccessoryBase accessory : dao.getAccessorys(fromRelateId)) {
				AccessoryBase copy = new AccessoryBase();
				// Each copy gets a fresh UUID key and is marked not deleted; filePath is reused,
				// so both records point at the same stored file.
				copy.setFid(UUID.randomUUID().toString());
				copy.setRelateId(toRelateId);
				copy.setLogicName(accessory.getLogicName());
				copy.setRealName(accessory.getRealName());
				copy.setFilePath(accessory.getFilePath());
				copy.setFsize(accessory.getFsize());
				copy.setSuffix(accessory.getSuffix());
				copy.setIsDel(false);
				dao.save(copy);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 附件删除后，所属对象已没有附件时去掉它的有附件标记
	 */
	public void updateRelateTag(String accessoryId) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			UploadDao dao = new UploadDao(session);
			// A soft-deleted attachment is still found by id, which is how its relateId is
			// recovered after deletion.
			AccessoryBase accessory = dao.getAccessoryById(accessoryId);
			// An unknown accessoryId, or an owner that still has live attachments, leaves the flag
			// alone and simply commits.
			if (accessory != null && dao.getAccessorys(accessory.getRelateId()).isEmpty()) {
				dao.clearHasAccessory(accessory.getRelateId());
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
