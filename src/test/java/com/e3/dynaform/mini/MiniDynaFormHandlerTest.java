/*
 * Saves dynamic form rows into the nosql store under a temp home through WorkflowProxy, closes and
 * reopens the store, and then looks rows up by workflow id and table with MiniDynaFormHandler.
 */
package com.e3.dynaform.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.e3.dynaform.DynaForm;
import com.e3.dynaform.JeEnvirment;
import com.e3.model.workflow.WorkflowProxy;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiniDynaFormHandlerTest {
	/**
	 * GregorianCalendar months count from 0, so 4 is May, and the stored time reads 2024-05-06
	 * 17:08:09.
	 */
	private static final Date CREATED = new GregorianCalendar(2024, 4, 6, 17, 8, 9).getTime();

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void release() {
		// Releasing after each test pairs with the init calls so no environment stays open between
		// tests.
		JeEnvirment.getInstance().release();
	}

	private DynaForm form(String wfId, String amount) {
		DynaForm form = new DynaForm();
		form.setFid(wfId + "-row");
		form.setTableName("form1");
		form.setString("金额", amount);
		form.setString("wfId", wfId);
		form.setDateTime("创建时间", CREATED);
		return form;
	}

	@Test
	public void storesAFlowsFormRowAndFindsItByWfId() throws Exception {
		String nosql = home.getRoot() + "/db/nosql";
		JeEnvirment.getInstance().init(nosql);
		WorkflowProxy proxy = new WorkflowProxy();
		proxy.saveReportTable(form("wf1", "100"));
		proxy.saveReportTable(form("wf2", "200"));
		// A second save for wf1 has the same fid "wf1-row", and find returns its amount 300.
		proxy.saveReportTable(form("wf1", "300"));
		// Release and init again make the lookups read what was stored rather than what is still
		// held in memory.
		JeEnvirment.getInstance().release();
		JeEnvirment.getInstance().init(nosql);

		MiniDynaFormHandler handler = new MiniDynaFormHandler();
		DynaForm found = handler.find("wf1", "form1");
		assertEquals("wf1-row", found.getFid());
		assertEquals("300", found.getValue("金额"));
		assertEquals("2024-05-06 17:08:09", found.getValue("创建时间"));
		// The three values are amount, wfId and creation time.
		assertEquals(3, found.getValueMaps().size());
		assertEquals("200", handler.find("wf2", "form1").getValue("金额"));
		assertNull(handler.find("wf3", "form1"));
		// An unknown wfId, or a known one under another table name, gives null.
		assertNull(handler.find("wf1", "form2"));
	}
}
