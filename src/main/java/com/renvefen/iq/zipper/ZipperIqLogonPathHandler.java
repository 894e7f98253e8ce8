/*
 * Answers a "spark:logonpath" request by asking the LogonManager singleton to generate a logon key
 * for the requested account and returning it as the logon path. The account and thread are both
 * read from the request element's children. If key generation throws, the reply is typed error, so
 * its serialised form omits the path.
 */
package com.renvefen.iq.zipper;

import com.e3.manager.LogonManager;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class ZipperIqLogonPathHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(ZipperIqLogonPathHandler.class);
	
	public ZipperIqLogonPathHandler(){
		this.xmln = "spark:logonpath";
	}
	
	@Override
	public Iq handlIq(Iq pocket) throws Exception {
		Element element = pocket.getElement();
		// The account echoed in the reply is the one named in the request body, not the sender's
		// session account.
		String account = element.elementText("account");
		String logonpath = "";
		
		ZipperIqLogonPath iqpath = new ZipperIqLogonPath();
		iqpath.setAccount(account);
		// The thread is set before the try block so the client can correlate the reply even when
		// key generation fails.
		iqpath.setThread(pocket.getElement().elementText("thread"));
		
		try{
			logonpath = LogonManager.getInstance().generateLogonKey(account);
			// The type is set to result only after the key has been generated, so a failure leaves
			// the error path in control of the type.
			iqpath.setType(Pocket.Type.result);
			iqpath.setLogonPath(logonpath);
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			iqpath.setType(Pocket.Type.error);
		}
		return iqpath;
	}

}
