/*
 * Thin service layer over TemplateDao for the "t6" database, used to fetch order templates, read
 * sale, purchase and voucher forms, update their state, and read T6 parameters and controls.
 * Nearly every method follows one pattern: take a session from the "t6" helper, build a
 * TemplateDao on it, delegate to the DAO method of the same name, and close the session through
 * the helper in a finally block. Each call therefore opens and releases its own session, and no
 * DAO outlives it. saveOrderBase is the exception, writing through E3CommonDao instead.
 */
package com.e3.model.t;

import com.e3.db.CommonDao;
import com.e3.db.DbHibernateUtils;
import com.e3.db.E3CommonDao;
import com.e3.orm.e3.T6Param;
import com.e3.orm.t6.OrderBase;
import com.e3.orm.t6.OrderControl;
import com.e3.orm.t6.OrderTemplate;
import com.e3.orm.t6.SaleForm;
import com.e3.orm.t6.VoucherForm;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * 一键生成凭证
 *
 */
public class TemplateProxy {
	/**
	 * Used only by getEAcontrol.
	 */
	private static final Log log = LogFactory.getLog(TemplateProxy.class);
	
	/**
	 * The inner finally releases the session whether the DAO returns or throws, and the outer
	 * catch rethrows unchanged, so callers see the DAO's own exception.
	 */
	public OrderTemplate getVoucherTemplate(String accId,String accYear)throws Exception{
		OrderTemplate orderTemplate=null;
		Session session =null;
		try {
			try {
				session =DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao =new TemplateDao(session);				
				orderTemplate=dao.getVoucherTemplate(accId,accYear);			
			}finally {				
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();				
			}
		} catch (Exception e) {
			throw e;
		}
		return orderTemplate;
	}
    
	/**
	 * Same pattern as getVoucherTemplate, delegating to TemplateDao.getSaleTemplate.
	 */
	public OrderTemplate getSaleTemplate(String accId,String accYear)throws Exception{
		OrderTemplate orderTemplate=null;
		Session session =null;
		try {
			try {
				session =DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao =new TemplateDao(session);				
				orderTemplate=dao.getSaleTemplate(accId,accYear);			
			}finally {				
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();				
			}
		} catch (Exception e) {
			throw e;
		}
		return orderTemplate;
	}
	
	/**
	 * Takes a template, such as one from getVoucherTemplate, and passes it unchanged to the DAO
	 * with the account id and year; the initial empty list is replaced by whatever the DAO
	 * returns.
	 */
	public List<VoucherForm> getVoucherForm(String accId, String accYear,OrderTemplate voucherTemplate) throws Exception{
		List<VoucherForm> forms =new ArrayList<VoucherForm>();
		Session session =null;
		try {
			try {
				session =DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao =new TemplateDao(session);
				forms=dao.getVoucherForm(accId,accYear,voucherTemplate);
			}finally {				
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
				
			}
		} catch (Exception e) {
			throw e;
		}
		return forms;
	}
	
	/**
	 * Same pattern as getVoucherTemplate, delegating to TemplateDao.getPuVoucherTemplate.
	 */
	public OrderTemplate getPuVoucherTemplate(String accId,String accYear)throws Exception{
		OrderTemplate orderTemplate=null;
		Session session =null;
		try {
			try {
				session =DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao =new TemplateDao(session);				
				orderTemplate=dao.getPuVoucherTemplate(accId,accYear);			
			}finally {				
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();				
			}
		} catch (Exception e) {
			throw e;
		}
		return orderTemplate;
	}
	
	/**
	 * Pairs with getPuVoucherTemplate the way getVoucherForm pairs with getVoucherTemplate; the
	 * template goes to the DAO unchanged.
	 */
	public List<VoucherForm> getPuVoucherForm(String accId, String accYear,OrderTemplate voucherTemplate) throws Exception{
		List<VoucherForm> forms =new ArrayList<VoucherForm>();
		Session session =null;
		try {
			try {
				session =DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao =new TemplateDao(session);
				forms=dao.getPuVoucherForm(accId,accYear,voucherTemplate);
			}finally {				
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
				
			}
		} catch (Exception e) {
			throw e;
		}
		return forms;
	}
	
	/**
	 * Returns SaleForm rows rather than VoucherForm, from TemplateDao.getSaleForm.
	 */
	public List<SaleForm> getSaleForm(String accId, String accYear,OrderTemplate voucherTemplate) throws Exception{
		List<SaleForm> forms =new ArrayList<SaleForm>();
		Session session =null;
		try {
			try {
				session =DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao =new TemplateDao(session);
				forms=dao.getSaleForm(accId,accYear,voucherTemplate);
			}finally {				
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
				
			}
		} catch (Exception e) {
			throw e;
		}
		return forms;
	}

	/**
	 * Same pattern as getSaleTemplate, delegating to TemplateDao.getQuSaleTemplate.
	 */
	public OrderTemplate getQuSaleTemplate(String accId,String accYear)throws Exception{
		OrderTemplate orderTemplate=null;
		Session session =null;
		try {
			try {
				session =DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao =new TemplateDao(session);				
				orderTemplate=dao.getQuSaleTemplate(accId,accYear);			
			}finally {				
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();				
			}
		} catch (Exception e) {
			throw e;
		}
		return orderTemplate;
	}
	
	/**
	 * Same pattern as getSaleForm, delegating to TemplateDao.getQuSaleForm.
	 */
	public List<SaleForm> getQuSaleForm(String accId, String accYear,OrderTemplate voucherTemplate) throws Exception{
		List<SaleForm> forms =new ArrayList<SaleForm>();
		Session session =null;
		try {
			try {
				session =DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao =new TemplateDao(session);
				forms=dao.getQuSaleForm(accId,accYear,voucherTemplate);
			}finally {				
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
				
			}
		} catch (Exception e) {
			throw e;
		}
		return forms;
	}
	
	/**
	 * Unlike the other readers, it takes no account or year and returns the DAO's T6Param list as
	 * is.
	 */
	public List<T6Param> getT6ParamList() throws Exception{
		List<T6Param> params =new ArrayList<T6Param>();
		Session session =null;
		try {
			try {
				session =DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao =new TemplateDao(session);
				params=dao.getT6ParamList();
			}finally {				
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();				
			}
		} catch (Exception e) {
			throw e;
		}
		return params;
	}

	/**
	 * Declaring only SQLException while rethrowing a caught Exception compiles because of Java's
	 * precise rethrow: the try body can throw only SQLException or unchecked exceptions. The
	 * method returns true whenever the DAO call completes and reports failure only by exception,
	 * never by false.
	 */
	public boolean updateSaleForm(String accId,String accYear,String id,boolean state,String desc)throws SQLException{
		Session session=null;
		try{
			try{
				session=DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao=new TemplateDao(session);
				dao.updateSaleForm(accId,accYear,id,state,desc);
			}finally{
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
			}
		}catch(Exception e){
			throw e;
		}
		return true;
	}
	
	/**
	 * Same contract as updateSaleForm: true on completion, otherwise a SQLException or an
	 * unchecked exception after the session is closed.
	 */
	public boolean updateQuSaleForm(String accId,String accYear,String id,boolean state,String desc)throws SQLException{
		Session session=null;
		try{
			try{
				session=DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao=new TemplateDao(session);
				dao.updateQuSaleForm(accId,accYear,id,state,desc);
			}finally{
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
			}
		}catch(Exception e){
			throw e;
		}
		return true;
	}

	/**
	 * Same contract as updateSaleForm, delegating to TemplateDao.updateVoucherForm.
	 */
	public boolean updateVoucherForm(String accId,String accYear,String id,boolean state,String desc)throws SQLException{
		Session session=null;
		try{
			try{
				session=DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao=new TemplateDao(session);
				dao.updateVoucherForm(accId,accYear,id,state,desc);
			}finally{
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
			}
		}catch(Exception e){
			throw e;
		}
		return true;
	}
	
	/**
	 * Same contract as updateSaleForm, delegating to TemplateDao.updatePuVoucherForm.
	 */
	public boolean updatePuVoucherForm(String accId,String accYear,String id,boolean state,String desc)throws SQLException{
		Session session=null;
		try{
			try{
				session=DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao=new TemplateDao(session);
				dao.updatePuVoucherForm(accId,accYear,id,state,desc);
			}finally{
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
			}
		}catch(Exception e){
			throw e;
		}
		return true;
	}

	/**
	 * Saves through E3CommonDao rather than a TemplateDao on a t6 session, so no t6 session is
	 * opened or closed here.
	 */
	public void saveOrderBase(OrderBase order) throws Exception{
		CommonDao dao =new E3CommonDao<OrderBase>();		
		dao.saveObject(order);
	}
	
	/**
	 * 保存回写信息
	 * @param orderBase
	 */
	public void updateAuditOrderForm(OrderBase orderBase,boolean hasFinish,String strMemo){
		// There is no catch, so any runtime exception from the DAO passes through after the
		// session is closed; the method declares no checked exceptions.
		Session session=null;
		try{
			session=DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
			TemplateDao dao=new TemplateDao(session);
			dao.updateAuditOrderForm(orderBase,hasFinish,strMemo);
		}finally{
			DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
		}
	}

	/**
	 * The OrderControl created here is replaced by the DAO's result, so the caller gets exactly
	 * what the DAO returns. A SQLException is logged and rethrown as a RuntimeException, so
	 * callers need not handle checked exceptions.
	 */
	public OrderControl getEAcontrol(String accId,String accYear){
		Session session=null;
		OrderControl orderControl=new OrderControl();
		try{
			try{
				session=DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
				TemplateDao dao=new TemplateDao(session);
				orderControl=dao.getEAcontrol(accId,accYear);
			}finally{
				DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
			}
		}catch(SQLException e1){
			log.error(e1.getMessage(), e1);
			throw new RuntimeException(e1);
		}
		return orderControl;
	}

}
