/*
 * Checks the employee card and the schedule endpoints. The first test toggles the admin's care
 * flag on a new user. It then creates one mail, one coordinator entry, one meeting and one poll
 * that involve both users, each through its own module's ops, and checks that getRelation counts
 * each of them. The second test adds a schedule item for today and reads it back through the day
 * and month views.
 */
package com.e3.model.employee;

import static com.e3.E3TestServer.dd;
import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;

public class EmployeeWebTest {

	@Test
	public void employeeCard() throws Exception {
		String id = E3TestServer.addUser("j12e");
		Browser admin = new Browser().logon("admin", "000000");
		has(admin.get("/employee.do?op=goEmployeeInfo&fid=" + id), "<dd id=\"employee\">" + id + "</dd>");
		has(admin.get("/employee.do?op=toNewInMail&userId=" + id), "<dd id=\"recieverName\">j12e</dd>");
		// The unit name is matched as literal backslash-u escape text, because that is how this
		// response encodes it.
		has(admin.post("/employee.do?op=getEmployeeInfo", "employeeId", id), "user_name:'j12e'", "unit_name:'\\u516C\\u53F8'", "care:'false'");
		// addCareUser and delCareUser flip care to true and back to false.
		assertEquals("success", admin.post("/employee.do?op=addCareUser", "employeeId", id).trim());
		has(admin.post("/employee.do?op=getEmployeeInfo", "employeeId", id), "care:'true'");
		assertEquals("success", admin.post("/employee.do?op=delCareUser", "employeeId", id).trim());
		has(admin.post("/employee.do?op=getEmployeeInfo", "employeeId", id), "care:'false'");

		// a mail, a shared task, a meeting and a poll of the two, made on their pages
		assertEquals("success", admin.post("/inmail.do?op=saveOrSendInMail", "fid", UUID.randomUUID().toString(), "status", "2",
				"isSaveOutVolver", "true", "isImportant", "false", "recieveFlag", "true", "recieverIds", id + ",", "recieverNames", "j12e",
				"ftitle", "t", "content", "c").trim());
		// The result is not asserted; the call only has to create the shared coordination that
		// getRelation counts.
		admin.post("/coordinator.do?op=saveCoordinator", "action", "insert", "fname", "j12e", "userids", id);
		// The whole trimmed body is the new room's id.
		String room = admin.post("/meet.do?op=meetRoomOperate", "state", "new", "fname", "j12e", "findex", "j12e").trim();
		String meet = dd(admin.get("/meet.do?op=newMeetSecond&roomId=" + room), "meetId");
		assertEquals("success", admin.post("/meet.do?op=saveMeet", "fid", meet, "roomId", room, "masterId", "admin", "userIds", id,
				"fname", "j12e", "startTime", "2030-03-04 09:00:00", "endTime", "2030-03-04 10:00:00", "memo", "", "ftype", "3").trim());
		String poll = dd(admin.get("/poll.do?op=newPoll"), "pollId");
		// pollUsers lists both admin and the new user, so the poll counts as shared.
		assertEquals("success", admin.post("/poll.do?op=savePoll", "pollId", poll, "pollUsers", "admin," + id, "issueDate", "2026-01-01",
				"endDate", "", "pollType", "1", "unitId", "0", "memo", "", "pollItemsValue", "颜色/02/0红|蓝|/1", "saveType", "3",
				"pollName", "j12e").trim());
		// Each shared item counts once; knowledge is zero because nothing was published.
		has(admin.post("/employee.do?op=getRelation", "employeeId", id), "共同参加会议1个", "发布过知识0篇",
				"邮件联系1封", "共同参与的协作1个", "共同参与的调查1个");
	}

	@Test
	public void schedules() throws Exception {
		String id = E3TestServer.addUser("j12s");
		Browser user = new Browser().logon("j12s", "000000");
		assertEquals("success", user.post("/schedule.do?op=addScheduleItem", "fmemo", "周会").trim());
		// Uses the current date, so the day and month queries follow the run date.
		Date today = new Date();
		has(user.post("/employee.do?op=loadDaySchedule", "employeeId", id, "date",
				new SimpleDateFormat("yyyy-MM-dd").format(today)), "fname:\"周会\"");
		// Month goes without a leading zero (format M), and the month view's body must contain
		// today's date in yyyy-MM-dd form.
		has(user.post("/employee.do?op=loadSchedule", "employeeId", id, "year", new SimpleDateFormat("yyyy").format(today),
				"month", new SimpleDateFormat("M").format(today)), new SimpleDateFormat("yyyy-MM-dd").format(today));
		// A month with no items returns an empty body.
		assertEquals("", user.post("/employee.do?op=loadSchedule", "employeeId", id, "year", "2026", "month", "2").trim());
	}
}
