/*
 * Data-access class holding only the Hibernate session it passes to its base.
 */
package com.renvefen.dao;

import com.e3.db.ProxyDao;

import org.hibernate.Session;

/**
 * 匹配的通用Dao
 * 
 *
 */
public class MatchDao extends ProxyDao {

	public MatchDao(Session session) {
		super(session);
	}

}
