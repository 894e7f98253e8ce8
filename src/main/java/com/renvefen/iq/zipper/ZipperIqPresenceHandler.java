/*
 * Answers a "spark:presence" request with the online status of every connection that has a session
 * account. It walks all connections from the ConnectionManager singleton and writes one presence
 * element per connection into a presences fragment, which is placed in the reply. On any exception
 * the reply still has type result, but with an empty presences element. The request body is not
 * read.
 */
package com.renvefen.iq.zipper;

import com.e3.utils.LogUtil;
import com.renvefen.ConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.nio.LocalSession;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.pubsub.UnauthorizeException;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 查询所有用户的在线状态
 * 
 */
public class ZipperIqPresenceHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(ZipperIqPresenceHandler.class);
	public ZipperIqPresenceHandler(){
		this.xmln = "spark:presence";
	}
	
	@Override
	public Iq handlIq(Iq pocket) throws UnauthorizeException{
		ZipperIqPresence result = new ZipperIqPresence();
		try{
			// This calls the handler's own private getResult, not the reply object's serialiser.
			String resultString = getResult();
			result.setPresences(resultString);
			result.setType(Pocket.Type.result);
			result.setThread(pocket.getThread());
			result.setAccount(pocket.getAccount());
		}catch(Exception e){
			result.setType(Pocket.Type.result);
			result.setThread(pocket.getThread());
			result.setAccount(pocket.getAccount());
			result.setPresences("<presences></presences>");
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return result;
	}
	
	/**
	 * Builds the presences fragment from the connections' local sessions, one presence element per
	 * account.
	 */
	private String getResult(){
		StringBuffer sb = new StringBuffer();
		sb.append("<presences>");
		Collection<Connection> connections = ConnectionManager.getInstance().getAllConnection();
		for(Connection connection : connections){
			// Connections whose session account is null, empty or whitespace are skipped, so they
			// never appear in the reply.
			if(StringUtils.isBlank(connection.getLocalSession().getAccount())){
				continue;
			}
			LocalSession session = connection.getLocalSession();
			sb.append("<presence account=\"").append(session.getAccount())
					.append("\" status=\"");
			// Only status values 0, 2, 3, 4 and 5 are written; any other value, such as 1, leaves
			// the attribute empty, as in status="".
			if(session.getStatus()==0){
				sb.append(0);
			}else if(session.getStatus()==4){
				sb.append(4);
			}else if(session.getStatus()==2){
				sb.append(2);
			}else if(session.getStatus()==3){
				sb.append(3);
			}else if(session.getStatus()==5){
				sb.append(5);
			}
			sb.append("\"/>");
		}
		sb.append("</presences>");
		return sb.toString();
	}
}
