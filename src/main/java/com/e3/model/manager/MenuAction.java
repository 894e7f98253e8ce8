/*
 * Serves a Struts dispatch request that shows the children of one top-level menu from the current
 * user's session menu tree, chosen by the fid request parameter, and forwards to the showChildMenu
 * view.
 */
package com.e3.model.manager;

import com.e3.E3Server;
import com.e3.pubsub.Menu;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class MenuAction extends DispatchAction {
	private static final Log log = LogFactory.getLog(MenuAction.class);

	public ActionForward showUserChildMenu(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String menuId = request.getParameter("fid");
		List<Menu> rootMenus = E3Server.getInstance().getSessionManager()
				.getSession(request.getSession()).getUserConfig().getMenu()
				.getChildrenMenu();
		Menu selectedMenu = null;
		// Only first-level entries are searched, and StringUtils.equals is null-safe, so a missing
		// fid matches only an entry whose fid is also null.
		for (Menu menu : rootMenus) {
			if (StringUtils.equals(menuId, menu.getFid())) {
				selectedMenu = menu;
				break;
			}
		}
		String returnUrl = "showChildMenu";
		// With no match, menuList stays unset but the same forward is still returned.
		if (selectedMenu != null) {
			request.setAttribute("menuList", selectedMenu.getChildrenMenu());
		}

		return mapping.findForward(returnUrl);
	}
}
