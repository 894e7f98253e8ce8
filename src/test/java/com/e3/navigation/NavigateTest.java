package com.e3.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.e3.config.ServerConfig;
import com.e3.manager.NavigateManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class NavigateTest {

	@BeforeClass
	public static void readNavigateFile() throws Exception {
		ServerConfig.WEBINF_PATH = "src/main/webapp/WEB-INF";
		NavigateManager.getInstance().init();
	}

	private static UrlLink visit(Navigate navigate, String path) {
		UrlLink url = new UrlLink();
		url.setLink(NavigateManager.getInstance().getNavigate(path));
		if (!url.equals(navigate.getLast())) {
			navigate.addNewUrl(url);
		}
		return navigate.getLast();
	}

	@Test
	public void crumbFollowsItsOwnTrailAndGoesBack() {
		Navigate mine = new Navigate();
		visit(mine, "/knowledge.do?op=toPersonalCollect");
		visit(mine, "/knowledge.do?op=showArticle");
		Navigate other = new Navigate();
		UrlLink map = visit(other, "/knowledge.do?op=showKnowledgeMap");
		visit(other, "/knowledge.do?op=showArticle");

		assertEquals("知识库&nbsp;>&nbsp;<a href='/navigate.do?op=browser&idx=0'>我的收藏</a>&nbsp;"
				+ "&nbsp;>>&nbsp;<strong>查看收藏文章</strong>", mine.getHtml());
		assertEquals("知识库&nbsp;>&nbsp;<a href='/navigate.do?op=browser&idx=0'>知识地图</a>&nbsp;"
				+ "&nbsp;>>&nbsp;<strong>查看文章</strong>", other.getHtml());

		// a page already in the trail cuts the trail back to it
		visit(mine, "/knowledge.do?op=showKnowledgeMap");
		visit(mine, "/knowledge.do?op=toPersonalCollect");
		assertEquals("知识库&nbsp;&nbsp;>&nbsp;<strong>我的收藏</strong>", mine.getHtml());

		assertSame(map, other.goBack(0));
		assertSame(map, other.getLast());
		assertNull(other.goBack(1));
		assertNull(NavigateManager.getInstance().getNavigate("/navigate.do?op=browser"));
	}
}
