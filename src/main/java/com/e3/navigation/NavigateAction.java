package com.e3.navigation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Target of the breadcrumb links, /navigate.do?op=browser&idx=N.
 */
public class NavigateAction extends DispatchAction {

	/**
	 * Goes back to entry idx of the session's trail and requests that page again with the
	 * parameters it had.
	 */
	public ActionForward browser(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		Navigate navigate = (Navigate) request.getSession().getAttribute("navigate");
		UrlLink url = null;
		if (navigate != null) {
			url = navigate.goBack(NumberUtils.toInt(request.getParameter("idx"), -1));
		}
		if (url == null) {
			request.setAttribute("error", "该页面已不在浏览记录中");
			return mapping.findForward("error");
		}
		return new ActionForward(url.getHref(), true);
	}
}
