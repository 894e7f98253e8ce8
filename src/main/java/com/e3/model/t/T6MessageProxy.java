/*
 * Wraps T6MessageDao.getMessages. On any exception it prints the stack trace to the error log
 * stream, rolls back the current E3HibernateUtil transaction and rethrows the same exception.
 */
package com.e3.model.t;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.t6.UAMessage;
import com.e3.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class T6MessageProxy {
	private static final Log log = LogFactory.getLog(T6MessageProxy.class);
	
	public List<UAMessage> getMessages(String cReceiver) throws Exception{
		// The empty list is replaced by the DAO's result on success.
		List<UAMessage> messageList = new ArrayList<UAMessage>();
		
		try {
			T6MessageDao t6msg = new T6MessageDao();
			messageList = t6msg.getMessages(cReceiver);
			return messageList;
		} catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} 
	}
	
}
