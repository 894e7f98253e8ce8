/*
 * Persists SmsBase and SmsUrlMapping records around the session handling in E3HibernateUtil. Reads
 * go through SmsDao on a session that is closed in finally. Both batch save methods open a
 * transactional session and save each item on it. An item that throws is logged and skipped, and
 * the transaction is committed once after the loop. The session is closed even when the commit
 * throws. sendSmses instead saves each SmsBase through E3CommonDao without a shared session.
 */
package com.e3.model.sms;

import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.SmsBase;
import com.e3.orm.e3.SmsUrlMapping;
import com.e3.utils.LogUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

public class SmsProxy {
	private final static Log log = LogFactory.getLog(SmsProxy.class);

	public SmsProxy() {
		
	}
	public SmsProxy(Object obj){
		
	}
	public void saveObject(Object obj) throws Exception {
		E3CommonDao cdao=new E3CommonDao();
		cdao.saveObject(obj);
	}
	
	public List<SmsBase> getAllSms() throws Exception {
		Session session = null;
		try{
			session=E3HibernateUtil.getSession();
			SmsDao smsDao = new SmsDao(session);
			return smsDao.getAllSms();
		}catch(Exception ex){
			throw ex;
		}finally{
			// Runs whether the query succeeds or throws, so the session is released before the
			// list reaches the caller.
			E3HibernateUtil.closeSession();
		}
		
	}
	
	public void sendSmses(List<SmsBase> smses){
		CommonDao cdao=new E3CommonDao();
		for (SmsBase obj : smses) {
			try {
				cdao.saveObject(obj);
			} catch (Exception ex) {
				// A failed save is logged and the loop goes on with the next message.
				ex.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}
	
	public void sendSmsesAndUrlMapping(List<SmsBase> smses)throws Exception{
		Session session =null;
		try{
		E3HibernateUtil.getTransactSession();
		session=E3HibernateUtil.getSession();
		E3CommonDao cdao=new E3CommonDao();
		for(SmsBase smsBase : smses){
			try {
				//保存后把映射表中关联的信息也修改好
				cdao.saveObjectForTranscation(smsBase,session);
				if(smsBase.getIsPush()){
					//手机跳转
					SmsUrlMapping smsUrlMapping = null;
					smsUrlMapping = new SmsUrlMapping();
					// The mapping's fid is the decimal text of the message fid's hashCode, not the
					// fid itself.
					smsUrlMapping.setFid(String.valueOf(smsBase.getFid().hashCode()));
					smsUrlMapping.setIsRead(false);
					smsUrlMapping.setIsRepeat(true);
					smsUrlMapping.setSendDate(smsBase.getSendDate());
					smsUrlMapping.setRealUrl(smsBase.getRealUrl());
					cdao.saveObjectForTranscation(smsUrlMapping,session);
				}
			} catch (Exception ex) {
				ex.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		// Reached even when some items failed, so the saves that succeeded are committed together.
		E3HibernateUtil.commitTransaction();
		}finally{
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * 
	 * @Description 为更新所有的映射关系信息
	 */
	public void saveSmsUrlMapping(List<SmsUrlMapping> smsUrlMappings) throws Exception{
		Session session =null;
		try{
		E3HibernateUtil.getTransactSession();
		session=E3HibernateUtil.getSession();
		E3CommonDao cdao=new E3CommonDao();
		for(SmsUrlMapping smsUrlMapping : smsUrlMappings){
			try {
				cdao.saveObjectForTranscation(smsUrlMapping,session);
			} catch (Exception ex) {
				ex.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		E3HibernateUtil.commitTransaction();
		}finally{
			E3HibernateUtil.closeSession();
		}
	}
}
