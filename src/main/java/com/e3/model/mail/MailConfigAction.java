/*
 * Struts dispatch handlers for a user's mail configurations: open a blank form, list, save,
 * update, verify credentials, edit, reorder, delete and show a success page. The current user id
 * comes from E3Server's session manager, and configs are owner-checked by comparing it with the
 * stored userid. Save and update parse the account and receive server, have
 * MailProxy.checkMailConfig test the live credentials, then store the password Base64-encoded;
 * edit decodes it again for the form. The AJAX-style handlers write their reply with ResponseUtil
 * and then look up a forward by a null name.
 */
package com.e3.model.mail;

import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.orm.e3.MailConfig;
import com.e3.utils.EncodeUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class MailConfigAction extends DispatchAction
{

    /**
     * Handlers print caught stack traces to the error stream LogUtil builds from this logger.
     */
    private static final Log log = LogFactory.getLog(MailConfigAction.class);

    public MailConfigAction()
    {
    }

    //新增PO邮件配置
    public ActionForward newMailConfig(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
    {
        String returnUrl = "error";
        // The fid is created before the form is shown so the later save posts it back;
        // saveMailConfig uses it as the key it looks up through getMailConfigByfId.
        String fid = UUID.randomUUID().toString();
        request.setAttribute("fid",fid);
        returnUrl = "newmailconfig";
        return mapping.findForward(returnUrl);
    }

    //查找PO邮件配置，若是没有则提示用户新增。
    public ActionForward listMailConfig(ActionMapping mapping,
                                         ActionForm form,
                                         HttpServletRequest request,
                                         HttpServletResponse response)
{
    int mailcount = 0;
    String returnUrl = "error";
    HttpSession session = request.getSession();

    String userId = E3Server.getInstance().getSessionManager().getSession(
               session).getUserId();

    MailProxy mailproxy = new MailProxy();
    try
    {
        // Counting first lets a user with no configs go to the "nomailconfig" page without loading
        // the list.
        mailcount = mailproxy.getMailConfigCountByUserId(userId,null);

        if (mailcount == 0)
        {
            returnUrl = "nomailconfig";
            return mapping.findForward(returnUrl);
        }
        else
        {
            List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId,null);
            request.setAttribute("mailcount",mailcount);
            request.setAttribute("mailConfigList", mailconfiglist);
            returnUrl = "mailconfiglist";
            return mapping.findForward(returnUrl);
        }
    }
    catch (Exception e)
    {
        e.printStackTrace(LogUtil.getErrorStream(log));
        return mapping.findForward("error");
    }
}


 //保存PO邮件配置数据
    public ActionForward saveMailConfig(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
    {

        HttpSession session = request.getSession();
        // This user id is the value every owner check below compares with MailConfig.getUserid.
        String userId = E3Server.getInstance().getSessionManager().getSession(
               session).getUserId();

        MailConfig mailconfig = new MailConfig();
        String fid = request.getParameter("fid");

        String mailaccount = request.getParameter("mailaccount")
                                                          ;

        String passwd = request.getParameter("passwd");
        String receivetype  = request.getParameter("receivetype");
        String receiveserver = request.getParameter("receiveserver");
        String receiveport = request.getParameter("receiveport");
        // new Boolean(String) is true only for "true", ignoring case; a missing or other value
        // gives false, so SMTP settings are skipped.
        Boolean smtpflag = new Boolean( request.getParameter("smtpflag"));
        String autoflag  = request.getParameter("autoflag");
        String saveinserver = request.getParameter("saveinserver");

        //检测邮件服务器是不是真实账号
        String account = request.getParameter("mailaccount");
        mailconfig.setMailaccount(account);

        //检测邮件服务器是不是真实账号
        String mailServer="";
        String entflag = request.getParameter("entflag");
        boolean bentflag = new Boolean(entflag).booleanValue();

        try
        {
            // Splits at the last "@": for "a@b", mailServer becomes "b" and, when entflag is off,
            // account becomes "a". With no "@", mailServer is the whole string and substring(0,
            // -1) throws, which is swallowed, so account stays whole.
            mailServer = account.substring(account.lastIndexOf("@") + 1,
                                           account.length());
            //如果不是邮件帐号要处理邮件帐号
            if (!bentflag)
            {
                account = account.substring(0, account.lastIndexOf("@"));
            }
        }
        catch (Exception e)
        {
        }

        //检测邮件服务器是不是真实的服务器
        if (receiveserver.lastIndexOf(mailServer) == -1&& !bentflag)
        {
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }

        // mailaccount keeps the full string with its domain, while account may hold only the part
        // before "@".
        mailconfig.setMailaccount(mailaccount);
        mailconfig.setAccount(account);
        mailconfig.setAutoflag(new Boolean(autoflag));
        mailconfig.setFid(fid);
        mailconfig.setReceiveport(receiveport);
        mailconfig.setReceiveserver(receiveserver);
        // Integer.parseInt is outside any try here, so a missing or non-numeric receivetype throws
        // NumberFormatException out of the handler.
        mailconfig.setReceivetype(Integer.parseInt(receivetype));
        mailconfig.setSaveinserver(new Boolean(saveinserver));


        //直接发送配置
        if (smtpflag.booleanValue())
        {
            String smtpserver = request.getParameter("smtpserver");
            String smtpport = request.getParameter("smtpport");
            mailconfig.setSmtpport(smtpport);
            if (smtpserver!=null)
            {
                mailconfig.setSmtpserver(smtpserver);
                mailconfig.setDefaultflag(true);
            }
            else
            {
                mailconfig.setDefaultflag(false);
            }
        }
        else
        {
            mailconfig.setDefaultflag(false);
        }

        Calendar c = Calendar.getInstance();
        // The start date is set seven days before now, while updateMailConfig uses the current
        // time.
        c.add(Calendar.DATE, -7);
        mailconfig.setStartdate(c.getTime());

        mailconfig.setUserid(userId);

        //检查密码是否正确即取邮件配置是否正确
        MailProxy mailproxy = new MailProxy();
        //检查密码是否正确
        mailconfig.setPasswd(passwd);
        //检查密码是不是正确的
        int iCheck = mailproxy.checkMailConfig(mailconfig);
        if (iCheck == 0)
        {
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }

        // Encoding comes after the check so the mail server sees the plain password and only the
        // stored copy is Base64.
        mailconfig.setPasswd(EncodeUtil.encodeBase64(passwd));

        try
        {
            MailConfig oldconfig = mailproxy.getMailConfigByfId(fid);
            // A config with the same fid that belongs to another user is refused; a missing one
            // (null) is saved as new.
            if (oldconfig != null && !userId.equals(oldconfig.getUserid()))
            {
                ResponseUtil.writeFailed(response);
                return mapping.findForward(null);
            }
            int ordernum = mailproxy.getOrderNumbyUserId(userId);
            // One past the user's current order number; if that is 3, the new config gets 4.
            mailconfig.setOrdernum(ordernum+1);
            //保存配置
            mailproxy.saveMailConfig(mailconfig);
            String guid = UUID.randomUUID().toString();
            request.setAttribute("fid",guid);

            ResponseUtil.writeSuccess(response);

            OperateLogManager.addOperation(request,"保存邮件配置：",true,13);

        }
        catch (Exception e)
        {
            // The operation log records the same message on both paths, with the boolean marking
            // success or failure.
            OperateLogManager.addOperation(request,"保存邮件配置：",false,13);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }

        return mapping.findForward(null);
    }


    //更新PO邮件配置
     public ActionForward updateMailConfig(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
     {
         HttpSession session = request.getSession();
         String userId = E3Server.getInstance().getSessionManager().getSession(
                session).getUserId();
         MailConfig mailconfig = new MailConfig();
         String fid = request.getParameter("fid");
         String mailaccount = request.getParameter("mailaccount");
         String passwd = request.getParameter("passwd");
         String receivetype  = request.getParameter("receivetype");
         String receiveserver = request.getParameter("receiveserver");
         String receiveport = request.getParameter("receiveport");
         Boolean smtpflag = new Boolean( request.getParameter("smtpflag"));
         String autoflag  = request.getParameter("autoflag");
         String saveinserver = request.getParameter("saveinserver");

         //检测邮件服务器是不是真实账号
         String account = request.getParameter("mailaccount");
         mailconfig.setMailaccount(account);

         //检测邮件服务器是不是真实账号
         String mailServer="";
         String entflag = request.getParameter("entflag");
         boolean bentflag = new Boolean(entflag).booleanValue();

         try
         {
             // Same domain split and swallowed exception as in saveMailConfig.
             mailServer = account.substring(account.lastIndexOf("@") + 1,account.length());
             //如果不是邮件帐号要处理邮件帐号
             if (!bentflag)
             {
                 account = account.substring(0, account.lastIndexOf("@"));
             }
         }
         catch (Exception e)
         {
         }

         //检测邮件服务器是不是真实的服务器
         if (receiveserver.lastIndexOf(mailServer) == -1&& !bentflag)
         {
             ResponseUtil.writeFailed(response);
             return mapping.findForward(null);
         }

         mailconfig.setMailaccount(mailaccount);
         mailconfig.setAccount(account);
         mailconfig.setAutoflag(new Boolean(autoflag));
         mailconfig.setFid(fid);
         mailconfig.setReceiveport(receiveport);
         mailconfig.setReceiveserver(receiveserver);
         mailconfig.setReceivetype(Integer.parseInt(receivetype));
         mailconfig.setSaveinserver(new Boolean(saveinserver));


         //直接发送配置
         if (smtpflag.booleanValue())
         {
             String smtpserver = request.getParameter("smtpserver");
             String smtpport = request.getParameter("smtpport");
             mailconfig.setSmtpport(smtpport);
             if (smtpserver!=null)
             {
                 mailconfig.setSmtpserver(smtpserver);
                 mailconfig.setDefaultflag(true);
             }
             else
             {
                 mailconfig.setDefaultflag(false);
             }
         }
         else
         {
             mailconfig.setDefaultflag(false);
         }
         // Update resets the start date to now rather than seven days back.
         mailconfig.setStartdate(new Date());
         mailconfig.setUserid(userId);
         mailconfig.setPasswd(passwd);

         //检查密码是否正确即取邮件配置是否正确
         MailProxy mailproxy = new MailProxy();
         //检查密码是不是正确的
         int iCheck = mailproxy.checkMailConfig(mailconfig);
         if (iCheck == 0)
         {
             ResponseUtil.writeFailed(response);
             return mapping.findForward(null);
         }

         // Encoding happens only after checkMailConfig has accepted the plain password.
         mailconfig.setPasswd(EncodeUtil.encodeBase64(passwd));

         try
         {
             MailConfig oldconfig = mailproxy.getMailConfigByfId(fid);
             // No null test here: an unknown fid makes oldconfig null, the call throws, and the
             // catch writes a failure and logs false.
             if (!userId.equals(oldconfig.getUserid()))
             {
                 ResponseUtil.writeFailed(response);
                 return mapping.findForward(null);
             }
             // Keeps the existing position so an edit does not move the config in the user's list.
             mailconfig.setOrdernum(oldconfig.getOrdernum());
             //保存配置
             mailproxy.saveMailConfig(mailconfig);
             ResponseUtil.writeSuccess(response);

             OperateLogManager.addOperation(request,"保存邮件配置：",true,13);

         }
         catch (Exception e)
         {
             OperateLogManager.addOperation(request,"保存邮件配置：",false,13);
             e.printStackTrace(LogUtil.getErrorStream(log));
             ResponseUtil.writeFailed(response);
         }

         return mapping.findForward(null);
     }


   //检验PO实时邮件配置PO账号和密码是否匹配
    public ActionForward checkMailConfig(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
    {

        MailConfig mailconfig = new MailConfig();

        //检测邮件服务器是不是真实账号

        String account = request.getParameter("mailaccount");
        mailconfig.setMailaccount(account);

        //检测邮件服务器是不是真实账号
        String mailServer="";

        String entflag = request.getParameter("entflag");
        boolean bentflag = new Boolean(entflag).booleanValue();

        try
        {
            mailServer = account.substring(account.lastIndexOf("@") + 1,
                                           account.length());
            //如果不是邮件帐号要处理邮件帐号
            if (!bentflag)
            {
                account = account.substring(0, account.lastIndexOf("@"));
            }
        }
        catch (Exception e)
        {

        }

        String receiveserver = request.getParameter("receiveserver");
       //检测邮件服务器是不是真实的服务器
        if (receiveserver.lastIndexOf(mailServer) == -1&& !bentflag)
        {
            ResponseUtil.write(response, "0");  //企业邮件账号不是和服务器对应
            return mapping.findForward(null);
        }
        mailconfig.setAccount(account);

        // An unparsable receivetype throws here, before any response is written or the operation
        // is logged.
        int receivetype = Integer.parseInt(request.getParameter("receivetype"));
        mailconfig.setPasswd(request.getParameter("passwd"));
        mailconfig.setReceiveport(request.getParameter("receiveport"));
        mailconfig.setReceiveserver(receiveserver);
        mailconfig.setReceivetype(receivetype);
        String smtpflag = request.getParameter("smtpflag");

        // SMTP server and port are set only when smtpflag parses as true.
        if (new Boolean(smtpflag).booleanValue())
        {
            mailconfig.setSmtpport(request.getParameter("smtpport"));
            mailconfig.setSmtpserver(request.getParameter("smtpserver"));
        }

        MailProxy mailproxy = new MailProxy();
        //检查密码是不是正确的
        int iCheck = mailproxy.checkMailConfig(mailconfig);
        // Both branches write the check result as text, so the client receives the integer from
        // checkMailConfig unchanged.
        if (iCheck == 0)
        {
           ResponseUtil.write(response,""+iCheck);
        }
        else
        {
            ResponseUtil.write(response,""+iCheck);
        }

        // Logged with success true whatever iCheck was.
        OperateLogManager.addOperation(request,"检查邮件配置是否正确：",true,7);
        return mapping.findForward(null);
    }

    //编辑PO邮件配置
     public ActionForward editMailConfig(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
    {
        String returnUrl = "error";

        String fid = request.getParameter("fid");
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager().getSession(
               session).getUserId();
        try
        {
            MailProxy mailproxy = new MailProxy();
            MailConfig mailconfig = mailproxy.getMailConfigByfId(fid);
            // An unknown fid gives a null config; the call throws and the catch sends the user to
            // the "error" forward.
            if (!userId.equals(mailconfig.getUserid()))
            {
                return mapping.findForward(returnUrl);
            }

            // The stored password is Base64-decoded so the edit form shows it in the form the user
            // typed.
            mailconfig.setPasswd(EncodeUtil.decodeBase64(mailconfig.getPasswd()));
            // Save strips the domain from non-enterprise accounts, so an "@" in the stored account
            // means it was saved with entflag on, and the checkbox is pre-checked.
            if (mailconfig.getAccount().indexOf("@") != -1)
            {
                request.setAttribute("entflag", "checked");
            }
            else
            {
                request.setAttribute("entflag", "");
            }

            request.setAttribute("mailconfig",mailconfig);

            OperateLogManager.addOperation(request,"邮件配置列表：",true,13);

        }
        catch (Exception e)
        {
            OperateLogManager.addOperation(request,"邮件配置列表：",false,13);
            e.printStackTrace(LogUtil.getErrorStream(log));
            return mapping.findForward(returnUrl);
        }

        returnUrl = "editmailconfig";
        return mapping.findForward(returnUrl);
    }


     public ActionForward orderMailConfig(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
   {
       String fid = request.getParameter("fid");
       String ordernum = request.getParameter("ordernum");
       try
       {
           MailProxy mailproxy = new MailProxy();
           MailConfig mailconfig = mailproxy.getMailConfigByfId(fid);
           // A bad ordernum or unknown fid throws, which is caught and answered with a failure
           // response.
           mailconfig.setOrdernum(Integer.parseInt(ordernum));
           // Uses updateMailConfig on the loaded entity instead of saveMailConfig, changing only
           // the order number.
           mailproxy.updateMailConfig(mailconfig);
           ResponseUtil.writeSuccess(response);
           OperateLogManager.addOperation(request,"邮件配置列表排序：",true,13);
       }
       catch (Exception e)
       {
          ResponseUtil.writeFailed(response);
          OperateLogManager.addOperation(request,"邮件配置列表排序：",false,13);
          e.printStackTrace(LogUtil.getErrorStream(log));
       }
       return mapping.findForward(null);
    }


     //删除邮件配置
     public ActionForward delMailConfig(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
       {
           String fid = request.getParameter("fid");

           HttpSession session = request.getSession();
           String userId = E3Server.getInstance().getSessionManager().getSession(
                        session).getUserId();

          try
          {
              MailProxy mailproxy = new MailProxy();
              MailConfig mailconfig = mailproxy.getMailConfigByfId(fid);
              // When no config matches the fid, the delete is still called and success is written
              // if it does not throw.
              if (mailconfig != null && !userId.equals(mailconfig.getUserid()))
              {
                  ResponseUtil.writeFailed(response);
                  return mapping.findForward(null);
              }
              mailproxy.delMailConfigByFid(fid);
              ResponseUtil.writeSuccess(response);
              OperateLogManager.addOperation(request,"删除邮件配置：",true,13);
          }
          catch (Exception e)
          {
              ResponseUtil.writeFailed(response);
              OperateLogManager.addOperation(request,"删除邮件配置：",false,13);
              e.printStackTrace(LogUtil.getErrorStream(log));
          }

          return mapping.findForward(null);
       }

       //邮件配置成功，关闭窗口
       public ActionForward configSuccess(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
       {
           String returnUrl = "error";
           // Forward to the page shown after a successful configuration.
           returnUrl = "configsuccess";
           return mapping.findForward(returnUrl);
       }
}
