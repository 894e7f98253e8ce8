/*
 * Checks account credentials against stored accounts through AccountDao, in a normal form and a
 * trial form. Each method opens a Hibernate session from E3HibernateUtil, runs one lookup, and
 * closes the session in a finally block, so no session outlives the call.
 */
package com.e3.model.logon;

import com.e3.db.E3HibernateUtil;
import com.e3.model.manager.AccountDao;
import com.e3.orm.e3.AccountBase;

import org.hibernate.Session;

public class LogonProxy
{

    /**
     * 验证用户名和密码
     * @param sAccount
     * @param sPassWord
     * @return 返回User对象
     * @throws Exception
     */
    public AccountBase checkLogon(String sAccount, String sPassWord)
        throws Exception
    {
        AccountBase user = null;
        try
        {
            Session session = E3HibernateUtil.getSession();
            AccountDao accountdao = new AccountDao(session);
            // The result of getAccount is returned as is; this method adds no check of its own on
            // a null result.
            user = accountdao.getAccount(sAccount, sPassWord);

        }
        finally
        {
            // Runs even when the lookup throws, so the session is closed before the exception goes
            // up to the caller through the throws clause.
            E3HibernateUtil.closeSession();
        }
        return user;
    }
    
    
    /**
     * 验证用户名和密码 例验用户登录需要
     * @param sAccount
     * @param sPassWord
     * @return 返回User对象
     * @throws Exception
     */
    public AccountBase checkLogonByTrial(String sAccount, String sPassWord)
        throws Exception
    {
        AccountBase user = null;
        try
        {
            Session session = E3HibernateUtil.getSession();
            AccountDao accountdao = new AccountDao(session);
            // Same open, look up, close sequence as checkLogon; only the DAO query differs.
            user = accountdao.getAccountByTrial(sAccount, sPassWord);

        }
        finally
        {
            E3HibernateUtil.closeSession();
        }
        return user;
    }
}
