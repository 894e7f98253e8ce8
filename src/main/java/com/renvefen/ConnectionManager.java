/*
 * Keeps one process-wide registry of open connections keyed by account name, backed by a
 * ConcurrentHashMap. Callers register a connection under an explicit account or under its local
 * session's account. They can then look it up by account, or by connection id through a linear
 * scan, and remove it by account or by the connection object.
 */
package com.renvefen;

import com.renvefen.nio.Connection;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 连接管理器
 *
 */
public class ConnectionManager {

	private static final Log log = LogFactory.getLog(ConnectionManager.class);
	
	/**
	 * Created on the first call to getInstance and returned on every later call.
	 */
	private static ConnectionManager manager;
	private final Map<String, Connection> connections = new ConcurrentHashMap<String,Connection>();
	
	private ConnectionManager(){
		super();
		
	}
	
	
	public static ConnectionManager getInstance(){
		if(manager == null)
			manager = new ConnectionManager();
		
		return manager;
	}
	
	/**
	 * 添加一个连接
	 */
	public void addConnection(Connection conn){
		// The session and its account must be non-null, because ConcurrentHashMap rejects null
		// keys with a NullPointerException.
		connections.put(conn.getLocalSession().getAccount(), conn);
	}
	
	public void addConnection(String account, Connection conn){
		log.debug("添加一个账号到连接中："+ account);		
		connections.put(account,conn);
	}
	
	public Connection getConnection(String account){
		return connections.get(account);
	}
	
	/**
	 * The account must already be registered; otherwise the lookup returns null and the next line
	 * throws NullPointerException.
	 */
	public void setConnectionStatus(String account, int status){
		Connection conn = connections.get(account);
		conn.getLocalSession().setStatus(status);
	}
	
	/**
	 * 根据连接的Id获取该连接信息
	 */
	public Connection getConnectionById(String id){
		Connection result = null;
		
		// Returns the first connection whose id matches, or null when none does.
		for(Connection conn : connections.values()){
			if(conn.getId().equals(id))	{
				result = conn;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * 检查是否当前有账号的连接存在
	 * @return true：存在，false：不存在
	 */
	public boolean containsAccount(String account){
		return connections.keySet().contains(account);
	}
	
	/**
	 * 获取全部的连接
	 */
	public Collection<Connection> getAllConnection(){
		// This is a live view backed by the map, so later additions and removals show through it.
		return connections.values();
	}
	
	public void removeConnection(String account){
		connections.remove(account);
	}
	
	public void removeConnection(Connection conn){
		if(connections.containsValue(conn)){
			// Removes only one mapping, so a connection registered under two accounts stays under
			// the other one.
			connections.values().remove(conn);
		}
	}
}
