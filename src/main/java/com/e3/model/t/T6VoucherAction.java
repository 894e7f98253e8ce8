/*
 * Struts dispatch handlers for recording and checking finance vouchers tied to a workflow form id.
 * callback maps an account to a user and stores a VoucherCallback for the wfid only when none
 * exists yet, writing each outcome to the operation log. checkVoucher reports whether a voucher
 * exists for a wfid and who made it. checkT6 reports failure when T6 parameters are missing or the
 * current user has no T6 record. Every handler returns null, so no forward follows and any reply
 * is written straight to the response.
 */
package com.e3.model.t;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.orm.e3.HrUserT6;
import com.e3.orm.e3.T6Param;
import com.e3.orm.e3.VoucherCallback;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class T6VoucherAction extends DispatchAction {

	private static final Log log = LogFactory.getLog(T6VoucherAction.class);

	/**
	 * No branch writes anything to the response, so results show only in the operation log and the
	 * error log.
	 */
	public ActionForward callback(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {

		// WF_ID:申请单据ID
		String wfId = request.getParameter("wfid");
		// FCode:财务凭证号
		String voucherCode = request.getParameter("fcode");
		// account:账号
		String account = request.getParameter("account");
		// userId
		String userId = null;

		HrProxy hrProxy = new HrProxy();
		T6VoucherProxy t6proxy = new T6VoucherProxy();
		try {
			// 通过账号取用户ID
			HrUserT6 userT6 = hrProxy.getHrUserT6ByAccount(account);
			if (null == userT6) {
				log.error("账号" + account + "尝试建立凭证，但此账号并不存在");
				// 日志记录该账号用户不存在
				OperateLogManager.addOperation(request, "账号" + account
						+ "尝试建立凭证，但此账号不存在", false, 25);
				// For an unknown account the method returns before any record is built or saved.
				return null;
			}
			userId = userT6.getUserId();

			VoucherCallback voucherCallback = new VoucherCallback();

			// Each record gets a fresh random fid; the wfid is what links it to the form and is
			// what the duplicate check below looks up.
			voucherCallback.setFid(UUID.randomUUID().toString());
			voucherCallback.setUserId(userId);
			voucherCallback.setWfId(wfId);
			voucherCallback.setVoucherType(Constants.VOUCHERTYPE_T6); // T6凭证
			voucherCallback.setAccount(account);
			voucherCallback.setCreateTime(new Date());
			voucherCallback.setVoucherCode(voucherCode);

			// 只记录第一次回写的凭证号
			if (null == t6proxy.getVoucherCallbackByWfId(wfId)) {
				// 保存数据
				t6proxy.saveT6Voucher(voucherCallback);
				// 日志记录该账号是否在流程中建立了T6凭证成功
				try{
					// Logging errors are caught here so they cannot reach the outer catch, which
					// would add a second, failing entry after a save that succeeded.
					OperateLogManager.addOperation(request, "账号" + account
							+ "尝试在流程中建立T6凭证，凭证号为" + voucherCode + "，建立成功", true, 25);
				}catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			} else {
				try{
					OperateLogManager.addOperation(request, "账号" + account
							+ "尝试在流程中建立T6凭证，凭证号为" + voucherCode + "，但此凭证已被建立，此次建立失败", false, 25);
				}catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}

		} catch (Exception e) {
			// Errors from the lookup or the save land here; the failure entry is attempted first,
			// and if it throws, its own error is only printed.
			try{
				// 日志记录该账号是否在流程中建立了T6凭证成功
				OperateLogManager.addOperation(request, "账号" + account
						+ "尝试在流程中建立T6凭证，凭证号为" + voucherCode + "，建立失败", false, 25);
				
			}catch (Exception e2) {
				e2.printStackTrace(LogUtil.getErrorStream(log));
			}
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	//检查当前用户是否已同步到T6
	public ActionForward checkT6(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The user id comes from the server's session manager for the current HTTP session, not
		// from a request parameter.
		String userid = E3Server.getInstance().getSessionManager()
		.getSession(request.getSession()).getUserId();
		HrProxy hrproxy = new HrProxy();
		UserSetProxy userSetProxy = new UserSetProxy();
		List<T6Param> t6Param = userSetProxy.getT6Param();
		try {
			 HrUserT6 hrUserT6 = hrproxy.getHrUserT6ById(userid);
			 // Failure is written when the T6Param list is null or empty, or when the user has no
			 // HrUserT6 row; otherwise nothing is written, so an empty reply means the check
			 // passed.
			 if(t6Param != null && t6Param.size() > 0){
				 hrUserT6 = hrproxy.getHrUserT6ById(userid);
				 if(hrUserT6 == null)
					 ResponseUtil.writeFailed(response);
			 } else {
				 ResponseUtil.writeFailed(response);
			 }
		} catch (Exception e) {
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}

	// 检查凭证是否已被建立，已建立则提示建立人和凭证号
	public ActionForward checkVoucher(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// WF_ID:申请单据ID
		String wfId = request.getParameter("wfid");

		T6VoucherProxy t6Proxy = new T6VoucherProxy();

		try {

			VoucherCallback voucher = t6Proxy.getVoucherCallbackByWfId(wfId);
			if (null == voucher) {
				ResponseUtil.writeSuccess(response);
			} else {
				// Instead of the success marker, the reply names the maker, found in HrCache by
				// the stored userId, and gives the stored voucher code; an exception while
				// building it, such as a missing cache entry, ends in writeFailed.
				ResponseUtil.write(response, "凭证已被"
						+ HrCache.getInstance().getUser(voucher.getUserId())
						.getFname() + "制作，凭证号为:"
						+ voucher.getVoucherCode());
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
		}

		return null;

	}

}
