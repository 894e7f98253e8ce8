package com.e3.model.hr;

import static org.junit.Assert.*;

import org.junit.Test;

import com.e3.E3TestServer;

public class HrWebTest {

	@Test
	public void addUserLogsOn() throws Exception {
		String id = E3TestServer.addUser("job12a");
		assertNotNull(HrCache.getInstance().getUser(id));
		new E3TestServer.Browser().logon("job12a", "000000");
	}
}
