package com.e3.model.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.db.E3CommonDao;
import com.e3.orm.e3.CoordinatorBase;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.MeetSendUsers;
import com.e3.orm.e3.PollUser;

public class EmployeeWebTest {

	private static void has(String page, String... parts) {
		for (String part : parts) {
			assertTrue(part + " in " + page, page.contains(part));
		}
	}

	@Test
	public void employeeCard() throws Exception {
		String id = E3TestServer.addUser("j12e");
		Browser admin = new Browser().logon("admin", "000000");
		has(admin.get("/employee.do?op=goEmployeeInfo&fid=" + id), "<dd id=\"employee\">" + id + "</dd>");
		has(admin.get("/employee.do?op=toNewInMail&userId=" + id), "<dd id=\"recieverName\">j12e</dd>");
		has(admin.post("/employee.do?op=getEmployeeInfo", "employeeId", id), "user_name:'j12e'", "unit_name:'\\u516C\\u53F8'", "care:'false'");
		assertEquals("success", admin.post("/employee.do?op=addCareUser", "employeeId", id).trim());
		has(admin.post("/employee.do?op=getEmployeeInfo", "employeeId", id), "care:'true'");
		assertEquals("success", admin.post("/employee.do?op=delCareUser", "employeeId", id).trim());
		has(admin.post("/employee.do?op=getEmployeeInfo", "employeeId", id), "care:'false'");

		E3CommonDao dao = new E3CommonDao();
		InMailInVolver mail = new InMailInVolver();
		mail.setFid(UUID.randomUUID().toString());
		mail.setUserId("admin");
		mail.setRecieverId(id);
		dao.saveObject(mail);
		CoordinatorBase coordinator = new CoordinatorBase();
		coordinator.setFid(UUID.randomUUID().toString());
		coordinator.setCreater(id);
		coordinator.setUserids("admin,");
		dao.saveObject(coordinator);
		for (String user : new String[] { "admin", id }) {
			MeetSendUsers meet = new MeetSendUsers();
			meet.setFid(UUID.randomUUID().toString());
			meet.setMeetId(id);
			meet.setUserId(user);
			dao.saveObject(meet);
			PollUser poll = new PollUser();
			poll.setFid(UUID.randomUUID().toString());
			poll.setPollId(id);
			poll.setUserId(user);
			dao.saveObject(poll);
		}
		has(admin.post("/employee.do?op=getRelation", "employeeId", id), "共同参加会议1个", "发布过知识0篇",
				"邮件联系1封", "共同参与的协作1个", "共同参与的调查1个");
	}

	@Test
	public void schedules() throws Exception {
		String id = E3TestServer.addUser("j12s");
		Browser user = new Browser().logon("j12s", "000000");
		assertEquals("success", user.post("/schedule.do?op=addScheduleItem", "fmemo", "周会").trim());
		Date today = new Date();
		has(user.post("/employee.do?op=loadDaySchedule", "employeeId", id, "date",
				new SimpleDateFormat("yyyy-MM-dd").format(today)), "fname:\"周会\"");
		has(user.post("/employee.do?op=loadSchedule", "employeeId", id, "year", new SimpleDateFormat("yyyy").format(today),
				"month", new SimpleDateFormat("M").format(today)), new SimpleDateFormat("yyyy-MM-dd").format(today));
		assertEquals("", user.post("/employee.do?op=loadSchedule", "employeeId", id, "year", "2026", "month", "2").trim());
	}
}
