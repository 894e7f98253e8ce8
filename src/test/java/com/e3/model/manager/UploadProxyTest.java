package com.e3.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e3.E3TestServer;
import com.e3.config.ServerConfig;
import com.e3.db.E3CommonDao;
import com.e3.db.E3FbdSessionFactory;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.EbbBase;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadProxyTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void removingTheLastFileClearsTheOwnersAccessoryFlag() throws Exception {
		File db = new File(home.newFolder("db"), "E3.FDB");
		E3TestServer.createDatabase(db);
		ServerConfig.HOMEPATH = home.getRoot().getPath();
		ServerConfig.WEBINF_PATH = "src/main/webapp/WEB-INF";
		E3FbdSessionFactory.init();
		try {
			E3CommonDao<Object> dao = new E3CommonDao<Object>();
			EbbBase ebb = new EbbBase();
			ebb.setFid("e1");
			ebb.setHasAccessory(true);
			dao.saveObject(ebb);
			UploadProxy proxy = new UploadProxy();
			for (String fid : new String[] { "a1", "a2" }) {
				AccessoryBase accessory = new AccessoryBase();
				accessory.setFid(fid);
				accessory.setRelateId("e1");
				accessory.setIsDel(false);
				proxy.saveAccessory(accessory);
			}
			// as UploadAction.removeFile
			proxy.delAccessoryById("a1");
			proxy.updateRelateTag("a1");
			assertEquals(1, proxy.getAccessorys("e1").size());
			assertTrue(((EbbBase) dao.getObjectById(EbbBase.class, "e1")).getHasAccessory());
			proxy.delAccessoryById("a2");
			proxy.updateRelateTag("a2");
			assertTrue(proxy.getAccessorys("e1").isEmpty());
			assertFalse(((EbbBase) dao.getObjectById(EbbBase.class, "e1")).getHasAccessory());
		} finally {
			E3FbdSessionFactory.release();
		}
	}
}
