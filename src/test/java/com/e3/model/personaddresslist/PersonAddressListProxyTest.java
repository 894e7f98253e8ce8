package com.e3.model.personaddresslist;

import static org.junit.Assert.assertEquals;

import com.e3.E3TestServer;
import com.e3.config.ServerConfig;
import com.e3.db.E3FbdSessionFactory;
import com.e3.orm.e3.PersonAddressListBase;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersonAddressListProxyTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void importOverwritesContactsOfTheSameNameOnlyWhenAsked() throws Exception {
		File db = new File(home.newFolder("db"), "E3.FDB");
		E3TestServer.createDatabase(db);
		ServerConfig.HOMEPATH = home.getRoot().getPath();
		ServerConfig.WEBINF_PATH = "src/main/webapp/WEB-INF";
		E3FbdSessionFactory.init();
		try {
			PersonAddressListProxy proxy = new PersonAddressListProxy();
			proxy.saveAddressListUser(null, new PersonAddressListBase("p1", "王小明", "139", "", "", "", "", "", "u1"));
			// the file a user exports, edits and imports again (PersonAddressListAction.importPerson, CSV)
			File csv = home.newFile("contacts.csv");
			FileUtils.writeStringToFile(csv, proxy.toCSV(Arrays.asList(
					new PersonAddressListBase(null, "王小明", "138", "", "", "", "", "新, 备注", null),
					new PersonAddressListBase(null, "赵六", "137", "", "", "", "", "", null))), Charset.defaultCharset().name());

			List<PersonAddressListBase> kept = proxy.importPersonByCSV("u1", csv, false);
			assertEquals(1, kept.size());
			assertEquals("赵六", kept.get(0).getFname());

			List<PersonAddressListBase> overwritten = proxy.importPersonByCSV("u1", csv, true);
			proxy.saveAddressList(overwritten);
			List<PersonAddressListBase> all = proxy.getAllAddressList("u1");
			assertEquals(2, all.size());
			PersonAddressListBase wang = (PersonAddressListBase) proxy.getObject(PersonAddressListBase.class, "p1");
			assertEquals("138", wang.getMobilePhone());
			assertEquals("新, 备注", wang.getMemo());
		} finally {
			E3FbdSessionFactory.release();
		}
	}
}
