package com.e3.regist;

/**
 * Licence checks. Each check method returns true while current usage stays under the granted limit
 * or the trial period still applies.
 */
public interface Register {

	public void init() throws Exception;
	
	public boolean hasRegist() throws RegistException;
	
	/**
	 * 验证在线会话数
	 * @return
	 * @throws RegistException
	 */
	public boolean checkSessionsLimit() throws RegistException;
	
	/**
	 * 验证用户数 
	 * @return
	 * @throws RegistException
	 */
	public boolean checkAccountsLimit() throws RegistException;
	
	/**
	 * 验证在线用户数（在线+离线）
	 * @return
	 * @throws RegistException
	 */
	public boolean checkUsersLimit() throws RegistException;
	
	/**
	 * 验证配置文件过期时间,在试用期内则不做最大限制验证
	 * @return
	 * @throws RegistException
	 */
	public boolean checkTimeLimit() throws RegistException;
	
	/**
	 * 验证高频数
	 * @return
	 * @throws RegistException
	 */
	public boolean checkSparkLimit() throws RegistException;
	
	/**
	 * 验证是否能使用移动cpm 数量的手机
	 * @return
	 * @throws RegistException
	 */
	public boolean checkMobileLimit() throws RegistException;
	
	/**
	 * Reports whether the licence grants anything.
	 */
	public boolean checked() throws RegistException;
	
	/**
	 * 训示是否应用cpm功能。 
	 * @return
	 */
	public boolean canUsed() throws RegistException;
	
	/**
	 * Returns the granted count the implementation treats as its main limit.
	 */
	public int getRegCount() throws RegistException;
	
	/**
	 * Refreshes limits from their source after startup.
	 */
	public void reload() throws RegistException;
}
