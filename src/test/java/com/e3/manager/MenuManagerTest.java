/*
 * Builds the menu tree from the WEB-INF files in the source tree and checks each module entry
 * under root: a unique fid, root as its parent, a /name.do?op=action URL, and a breadcrumb known
 * to NavigateManager.
 */
package com.e3.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.e3.config.ServerConfig;
import com.e3.pubsub.Menu;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MenuManagerTest {

	@Test
	public void readsOneEntryPerModuleWithItsFirstPage() throws Exception {
		ServerConfig.WEBINF_PATH = "src/main/webapp/WEB-INF";
		// NavigateManager is initialised first because the loop asks it for each menu's trail.
		NavigateManager.getInstance().init();
		Menu root = new MenuManager().getRootMenu();
		assertEquals("root", root.getFid());
		assertEquals("/news.do?op=toNewBaseList", root.searchChildMenu("news").getUrl());

		Set<String> fids = new HashSet<String>();
		for (Menu menu : root.getChildrenMenu()) {
			assertTrue(menu.getFid(), fids.add(menu.getFid()));
			assertSame(root, menu.getParentMenu());
			assertTrue(menu.getUrl(), menu.getUrl().matches("/[a-z0-9]+\\.do\\?op=\\w+"));
			// each module's first page opens a breadcrumb trail
			assertNotNull(menu.getUrl(), NavigateManager.getInstance().getNavigate(menu.getUrl()));
		}
	}
}
