/*
 * Holds an account record as a plain data object: an id, an account-set code, a year and a server,
 * each with a getter and a setter that do no checks.
 */
package com.e3.console.pubsub;

public class T6Account
{
	/**
	 * 主键id
	 */
	private String fId;
	
	/**
	 * 账套
	 */
	private String acct_Id;
	
	/**
	 * 账套年份
	 */
	private int acct_Year;
	
	/**
	 * 服务器
	 */
	private String acct_Server;

	public String getfId()
	{
		return fId;
	}

	public void setfId(String fId)
	{
		this.fId = fId;
	}

	public String getAcct_Id()
	{
		return acct_Id;
	}

	public void setAcct_Id(String acctId)
	{
		acct_Id = acctId;
	}

	/**
	 * The year is an int, so an unset year reads as 0.
	 */
	public int getAcct_Year()
	{
		return acct_Year;
	}

	public void setAcct_Year(int acctYear)
	{
		acct_Year = acctYear;
	}

	public String getAcct_Server()
	{
		return acct_Server;
	}

	public void setAcct_Server(String acctServer)
	{
		acct_Server = acctServer;
	}
}
