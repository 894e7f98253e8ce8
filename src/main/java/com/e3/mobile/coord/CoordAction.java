/*
 * Returns one coordination sheet (联络单) as a JSON object for the `fid` request parameter.
 * `toCoordShow` loads the `CoordinatorBase` through `CoordinatorProxy` and converts it into a
 * nine-property string `Bean` with the private converter. It then wraps the output of
 * `JsonUtil.dynaBeanToJson` in braces and writes the result. The converter turns creator and
 * related-user ids into names through `getCurrentUserName` and filters `fname` and `finishmemo`
 * through `processSpecialWordsInContent`. The creator, date and related-user sections each catch
 * their own exceptions, so a failure in one leaves only those properties unset.
 */
package com.e3.mobile.coord;

import com.e3.model.coordinator.CoordinatorProxy;
import com.e3.orm.e3.CoordinatorBase;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class CoordAction extends DispatchAction {
	/**
	 * 获取联络单信息
	 */
	public ActionForward toCoordShow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		CoordinatorBase coordinator = new CoordinatorBase();
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		Bean coordinatorBean;
		String coordinatorBeanJsonStr;
		try {
			coordinator = coordinatorProxy.getCoordinatorBaseById(fid);
			// When no record matches `fid`, nothing is written and the method simply returns null.
			if(coordinator != null){
				coordinatorBean = CoordinatorBaseToBeanOnManagerPage(coordinator);
				// The braces turn the bean's serialized members into a complete JSON object.
				coordinatorBeanJsonStr = "{" + JsonUtil.dynaBeanToJson(coordinatorBean) + "}";
				ResponseUtil.write(response, coordinatorBeanJsonStr);
			}
		} catch (Exception e) {
			// Any exception raised here, including one rethrown by the converter, results in the
			// generic failure response.
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Builds the bean field by field. The `fid`, `fname`, `isfinish` and `finishmemo` assignments
	 * sit outside any local try block, so an exception from any of them propagates to the caller.
	 */
	private Bean CoordinatorBaseToBeanOnManagerPage(CoordinatorBase coordinatorBase) throws Exception {
		String[] propertyNames = {"fid", "fname", "createrId", "createrName", "createdate", "relateUserIds", "relateUserNames", "isfinish",
		"finishmemo"};
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		Bean bean = null;
		try {
			bean = beanWrapper.getBean("coordinator");
		} catch (Exception e) {
			// Rethrowing means a bean that cannot be created aborts the whole conversion, and the
			// caller then writes a failure.
			throw e;
		}
		String fid = coordinatorBase.getFid();
		bean.setString("fid", fid);

		String fname = coordinatorBase.getFname();
		bean.setString("fname", CoordinatorProxy.processSpecialWordsInContent(fname));

		try {
			String createrId = coordinatorBase.getCreater();
			bean.setString("createrId", createrId);
			String createrName = CoordinatorProxy.getCurrentUserName(createrId);
			bean.setString("createrName", createrName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String createDateStr = "";
			Date createDate = coordinatorBase.getCreatedate();
			// The pattern gives a 24-hour time to the second. If formatting throws, `createdate`
			// is left unset.
			createDateStr = CommonUtils.format(createDate, "yyyy-MM-dd HH:mm:ss");
			bean.setString("createdate", createDateStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String relateUserIds = coordinatorBase.getUserids();
			// A null or blank id string skips this block, leaving both `relateUserIds` and
			// `relateUserNames` unset.
			if (StringUtils.isNotEmpty(relateUserIds) && StringUtils.isNotBlank(relateUserIds)) {
				// The commons-lang `split` drops empty tokens, so "u1,,u2" yields two ids. Their
				// names are looked up in order and joined back with commas, giving a form such as
				// "NameOne,NameTwo".
				String[] relateUserNamesArray = StringUtils.split(relateUserIds, ",");
				List<String> userNamesList = new ArrayList<String>();
				for (int i = 0; i < relateUserNamesArray.length; i++) {
					String userId = relateUserNamesArray[i];
					String relateName = CoordinatorProxy.getCurrentUserName(userId);
					userNamesList.add(relateName);
				}
				String relateUserNames = StringUtils.join(userNamesList, ",");
				// Both properties are set only after every name has been resolved. An exception
				// for any single id therefore leaves both of them unset.
				bean.setString("relateUserIds", relateUserIds);
				bean.setString("relateUserNames", relateUserNames.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Concatenating with an empty string turns the finish flag into text, so a value of 1
		// becomes "1".
		bean.setString("isfinish", "" + coordinatorBase.getIsfinish());
		
		String finishmemo=coordinatorBase.getFinishmemo();
		bean.setString("finishmemo", CoordinatorProxy.processSpecialWordsInContent(finishmemo));

		return bean;
	}
}
