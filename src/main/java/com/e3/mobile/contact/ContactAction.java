/*
 * Serves the mobile contact directory as JSON. Each method first runs the `MobileUtils`
 * mobile-request and `server_nonce` checks and stops with a null forward if either check fails.
 * Results are written through `MobileUtils.opSuccess` or `opFailed`, under the code
 * `contact_category_pub` or `contact_pub`. `contactcategory` returns the unit tree rooted at unit
 * "0". `contact` returns the users of one unit, or of every cached user when the id is "root0",
 * each reduced to six string properties. Units and users come from the shared `HrCache` singleton.
 */
package com.e3.mobile.contact;

import com.e3.mobile.MobileUtils;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Tree;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.JsonUtil;
import com.e3.utils.ResponseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ContactAction extends DispatchAction {
	
	public ActionForward contactcategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		
		String server_nonce = request.getParameter("server_nonce");
		// Both checks run before any data is read. A false result from either one ends the call
		// with no further output from this method.
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(server_nonce, response)) return null;
		
		Tree tree = new Tree(request);
		List<HrUnit> unitTree = new ArrayList<HrUnit>();
		// Unit "0" is used as the root, so the list holds just that one unit.
		// `JsonUtil.CommonBean2JsonTree` then serializes it.
		unitTree.add(HrCache.getInstance().getUnit("0"));
		tree.setTreeNodes(unitTree);
		
		try {			
		    String strBody = JsonUtil.CommonBean2JsonTree(unitTree,true);
		    ResponseUtil.write(response, MobileUtils.opSuccess("contact_category_pub",new String(""),strBody));
		} catch (Exception e) {			
			ResponseUtil.write(response, MobileUtils.opFailed("contact_category_pub","") );
			e.printStackTrace();
		}
		
		return null;
	}
	
	public ActionForward contact(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		
		
		List<HrUser> users = new ArrayList<HrUser>();
		
		String server_nonce = request.getParameter("server_nonce");
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(server_nonce, response)) return null;
		
		String unitId = request.getParameter("id");
		// A request without an `id` parameter gets a failure response rather than an empty list.
		if (unitId == null) {
			ResponseUtil.write(response, MobileUtils.opFailed("contact_pub", "取通讯录列表失败"));
			return null;
		}
		// The special id "root0" selects every user. The cache's `init()` is called before its
		// user map is read, and any exception from either step produces the failure response.
		if (unitId.equals("root0")) {
			try {
				HrCache hc = HrCache.getInstance();
				hc.init();
				Map<String, HrUser> userMap = hc.getUserMap();
				for (HrUser u : userMap.values()) {
					users.add(u);
				}
			} catch (Exception e) {
				ResponseUtil.write(response, MobileUtils.opFailed("contact_pub", "取通讯录列表失败"));
				e.printStackTrace();
				return null;
			}
		} else {
			// Any other id is looked up as a unit, and an id unknown to the cache produces the
			// failure response.
			HrUnit unit = HrCache.getInstance().getUnit(unitId);
			if (unit == null) {
				ResponseUtil.write(response, MobileUtils.opFailed("contact_pub", "取通讯录列表失败"));
				return null;
			}
			users = unit.getUsers();
		}
		
		// These names must match the keys passed to `setString` below. The same wrapper is handed
		// to `listToJson`, so only these six properties reach the output.
		String[] propertyNames = { "fid", "fname", "mobilephone", "email", "officePhone", "familyPhone" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		
		List resultList = new ArrayList(); 
		
		for (HrUser user : users) {
			
			Bean userBean = null;
			try {
				// A fresh bean is taken for each user, and its entity is appended to `resultList`,
				// so the output order follows the order of `users`.
				userBean = beanWrapper.getBean("user");
			} catch (Exception e) {
				ResponseUtil.write(response, MobileUtils.opFailed("contact_pub", "取通讯录列表失败"));
			}
			
			userBean.setString("fid", user.getFid());
			userBean.setString("fname", user.getFname());
			userBean.setString("mobilephone", user.getMobilePhone());
			userBean.setString("email", user.getEmail());
			userBean.setString("officePhone", user.getOfficePhone());
			userBean.setString("familyPhone", user.getFamilyPhone());
			
			resultList.add(userBean.getEntity());
		}
		
		try {			
		    // The failure written here carries an empty message, unlike the earlier failures for a
		    // missing or unknown id.
		    String strBody = JsonUtil.listToJson(resultList, null, beanWrapper);
		    ResponseUtil.write(response, MobileUtils.opSuccess("contact_pub", new String(""), strBody));
		} catch (Exception e) {			
			ResponseUtil.write(response, MobileUtils.opFailed("contact_pub",""));
			e.printStackTrace();
		}
		
		return null;
	}
}
