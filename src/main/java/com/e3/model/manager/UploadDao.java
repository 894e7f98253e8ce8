/*
 * Reads and writes attachment records (AccessoryBase) in the caller's Hibernate session, linking
 * each one to its owner through relateId. Deletes only set isDel to 1. getAccessorys hides those
 * rows, while getAccessoryById loads by primary key whatever isDel is.
 */
package com.e3.model.manager;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.AccessoryBase;

import java.util.Arrays;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;

/**
 * 附件(AccessoryBase)，按relateId关联到所属对象；删除只做删除标记
 */
public class UploadDao extends ProxyDao {

	public UploadDao(Session session) {
		super(session);
	}

	public List<AccessoryBase> getAccessorys(String relateId) throws HibernateException {
		Query query = this.session.createQuery("from AccessoryBase where relateId=:relateId and isDel=0");
		query.setString("relateId", relateId);
		return query.list();
	}

	public AccessoryBase getAccessoryById(String accessoryId) throws HibernateException {
		// Returns null when no row has that id.
		return (AccessoryBase) this.session.get(AccessoryBase.class, accessoryId);
	}

	public void save(AccessoryBase accessory) throws HibernateException {
		this.session.save(accessory);
	}

	public void update(AccessoryBase accessory) throws HibernateException {
		this.session.update(accessory);
	}

	public void delAccessoryById(String accessoryId) throws HibernateException {
		Query query = this.session.createQuery("update AccessoryBase set isDel=1 where fid=:fid");
		query.setString("fid", accessoryId);
		query.executeUpdate();
	}

	public void delAccessoryByRelateId(String relateId) throws HibernateException {
		// Marks all of the owner's attachments deleted in one bulk update, including any that were
		// already marked.
		Query query = this.session.createQuery("update AccessoryBase set isDel=1 where relateId=:relateId");
		query.setString("relateId", relateId);
		query.executeUpdate();
	}

	/**
	 * 所属对象的有附件标记(hasAccessory属性)置为否；所属对象可以是任何有该属性的实体
	 */
	public void clearHasAccessory(String relateId) throws HibernateException {
		// Scans every mapped entity. For each one with a hasAccessory property, it bulk-updates
		// the row whose identifier equals relateId; entities with no matching row are left
		// unchanged.
		for (Object o : this.session.getSessionFactory().getAllClassMetadata().values()) {
			ClassMetadata metadata = (ClassMetadata) o;
			if (Arrays.asList(metadata.getPropertyNames()).contains("hasAccessory")) {
				Query query = this.session.createQuery("update " + metadata.getEntityName()
						+ " set hasAccessory=:hasAccessory where " + metadata.getIdentifierPropertyName() + "=:relateId");
				query.setBoolean("hasAccessory", false);
				query.setString("relateId", relateId);
				query.executeUpdate();
			}
		}
	}
}
