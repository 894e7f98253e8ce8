/*
 * Builds a user's UserConfig from the stored topic code and a personal menu tree that holds only
 * the menus the user is authorized for. getUserConfig passes the authorized menu ids to
 * buildUserMenu, which copies matching nodes out of the menu manager's global root menu and
 * recreates missing ancestors so each granted menu keeps its path.
 */
package com.e3.model.manager;

import com.e3.E3Server;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.UserConfigTopic;
import com.e3.pubsub.Menu;
import com.e3.pubsub.UserConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

public class UserConfigProxy {
	private static final Log log = LogFactory.getLog(UserConfigProxy.class);

	/**
	 * 获取用户初始化配置信息
	 * 
	 * @param userId
	 * @return UserConfig
	 */
	public UserConfig getUserConfig(String userId) throws Exception {
		UserConfig userConfig = new UserConfig();
		UserConfigTopic userConfigTopic = null;
		Menu userRootMenu = new Menu();
		List menuIds = null;
		try {
			// Both DAOs share this session, and the finally block closes it even when a lookup or
			// buildUserMenu throws.
			Session session = E3HibernateUtil.getSession();
			UserConfigDao configDao = new UserConfigDao(session);
			AccountDao accountDao = new AccountDao(session);
			userConfigTopic = configDao.getTopicByUser(userId);
			menuIds = accountDao.getUserAuthor(userId);
			userRootMenu = buildUserMenu(menuIds);
		} finally {
			E3HibernateUtil.closeSession();
		}
		if (null == userConfigTopic) {
			// 默认值
			userConfig.setTopic(1);
		} else {
			userConfig.setTopic(userConfigTopic.getFcode());
		}
		userConfig.setMenu(userRootMenu);
		return userConfig;
	}

	/**
	 * 构造用户菜单
	 * 
	 * @param menuIds
	 *            List
	 * @return Menu
	 * @throws Exception
	 */
	private Menu buildUserMenu(List menuIds) throws Exception {
		// 取根菜单
		Menu rootMenu = E3Server.getInstance().getMenuManager().getRootMenu();
		// 用户菜单树
		Menu userRootMenu = new Menu();
		userRootMenu.setFid("root");
		userRootMenu.setParentMenu(null);
		userRootMenu.setTitle("根目录");

		Iterator iter = menuIds.iterator();
		while (iter.hasNext()) {
			String menuId = (String) iter.next();
			// 从根菜单里取到信息，重新构造过没有子菜单
			Menu menu = rootMenu.searchChildMenu(menuId);
			if (null == menu) {
				// 此菜单号在menu.xml中不存在
				continue;
			}
			Menu parentMenu = menu.getParentMenu();
			// 放原始菜单中取到的父菜单
			Stack<Menu> menuStack = new Stack();
			// Climbs from the granted menu toward the global root and pushes a copy of each
			// ancestor that is not yet in the user tree. The climb stops early at the first
			// ancestor already present, leaving parentMenu pointing at that user-tree node.
			while (null != parentMenu
					&& !StringUtils.equals(parentMenu.getFid(),
							"root")) {
				// 找当前菜单的父菜单是否已在用户菜单树中
				Menu userParentMenu = userRootMenu.searchChildMenu(parentMenu
						.getFid());
				if (userParentMenu != null) {
					parentMenu = userParentMenu;
					break;
				} else {
					userParentMenu = rootMenu.searchChildMenu(parentMenu
							.getFid());
					if (null == userParentMenu
							&& !StringUtils.equals("root",
									parentMenu.getFid())) {
						throw new Exception("在menu.xml不存在当前菜单：" + parentMenu.getTitle() + " : "
								+ parentMenu.getFid());
					}
					parentMenu = userParentMenu.getParentMenu();
					userParentMenu = userParentMenu.copySelfResidesChildren();
					menuStack.push(userParentMenu);
				}
			}// end while
			Menu userParentMenu = null;
			// parentMenu is now either the global root or an existing user-tree node, which gives
			// the attach point for the new chain.
			if (StringUtils.equals("root", parentMenu
					.getFid())) {
				userParentMenu = userRootMenu;
			} else {
				userParentMenu = userRootMenu.searchChildMenu(parentMenu
						.getFid());
			}
			menu = menu.copySelfResidesChildren();
			if (menuStack.size() == 0) {
				// 当前菜单的父菜单已存在，不需要从新加入
				if (null == userRootMenu.searchChildMenu(menu.getFid())) {
					userParentMenu.addChildrenMenu(menu);
					menu.setParentMenu(userParentMenu);
				}
				continue;
			} else {
				// 中间有根目录下新目录时，从制定节点处添加
				Menu childMenu = menuStack.pop();
				while (childMenu != null) {
					childMenu.setParentMenu(userParentMenu);
					userParentMenu.addChildrenMenu(childMenu);
					userParentMenu = childMenu;
					if (menuStack.size() > 0) {
						childMenu = menuStack.pop();
					} else {
						childMenu = null;
					}
				}

				userParentMenu.addChildrenMenu(menu);
				menu.setParentMenu(userParentMenu);
			}

		}// end while
		// Sorting runs once, after every id has been placed.
		userRootMenu.sort();
		return userRootMenu;
	}

}
