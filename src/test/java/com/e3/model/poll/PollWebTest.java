/*
 * Runs one poll through its whole life with an author and eight voter accounts. The author saves a
 * draft, renames it, publishes it, reads the tallies, resumes the poll and deletes it. Item and
 * option ids are read back from PollProxy after publishing, because the vote strings posted by
 * voters must name them. Seven voters vote and one abstains, which gives the tallies the result
 * assertions expect.
 */
package com.e3.model.poll;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.orm.e3.PollItem;
import com.e3.orm.e3.PollItemOption;

public class PollWebTest {

	@Test
	public void authorVotersAndResults() throws Exception {
		// The eight user ids are joined with commas into pollUsers, so each voter is allowed on
		// the poll.
		String[] voters = new String[8];
		for (int i = 0; i < voters.length; i++) {
			voters[i] = E3TestServer.addUser("p14v" + i);
		}
		E3TestServer.addUser("p14a");
		Browser author = new Browser().logon("p14a", "000000");
		has(author.get("/poll.do?op=showPollDraft"), "<dd id=\"target\">问卷草稿</dd>");
		has(author.get("/poll.do?op=showPollPublish"), "<dd id=\"target\">问卷列表</dd>");
		String poll = author.get("/poll.do?op=newPoll").replaceAll("(?s).*<dd id=\"pollId\">([^<]*)<.*", "$1");
		// The item definition string is posted as it stands, and editPollDraft must echo it back
		// unchanged. The form array is reused by both saves through concat.
		String[] form = { "pollId", poll, "pollUsers", String.join(",", voters), "issueDate", "2026-01-01", "endDate", "",
				"pollType", "1", "unitId", "0", "memo", "", "pollItemsValue", "颜色/02/0红|蓝|/1意见/01/0/1" };
		// saveType 2 with an empty name is accepted as a draft, and the draft list then shows it.
		assertEquals("success", author.post("/poll.do?op=savePoll", concat(form, "saveType", "2", "pollName", "")).trim());
		has(author.get("/poll.do?op=showPollDraft"), "<dd id=\"draftpolls\">[{fid=");
		has(author.get("/poll.do?op=editPollDraft&pollId=" + poll), "<dd id=\"pollData\">颜色/02/0红|蓝|/1意见/01/0/1</dd>",
				"<dd id=\"unitName\">公司</dd>");
		assertEquals("success", author.post("/poll.do?op=savePoll", concat(form, "saveType", "2", "pollName", "午餐")).trim());
		assertEquals("success", author.post("/poll.do?op=publicPoll", "fid", poll).trim());
		assertEquals("3", author.post("/poll.do?op=searchPollState", "pollId", poll).trim());
		has(author.get("/poll.do?op=showPollPublish"), "<dd id=\"publishpolls\">[{fid=");
		has(author.get("/poll.do?op=showPollInfo&pollId=" + poll), "<dd id=\"userNames\">");

		String item = null, textItem = null, red = null, blue = null;
		// The item with ftype 1 is taken as the free-text item. For the other item, the option
		// named 红 becomes red and any other option becomes blue.
		for (PollItem pollItem : new PollProxy().getPollById(poll).getItems()) {
			if (pollItem.getFtype() == 1) {
				textItem = pollItem.getFid();
				continue;
			}
			item = pollItem.getFid();
			for (PollItemOption option : pollItem.getOptions()) {
				if ("红".equals(option.getFname())) {
					red = option.getFid();
				} else {
					blue = option.getFid();
				}
			}
		}
		// four of seven vote red, three blue, one abstains
		for (int i = 0; i < 8; i++) {
			Browser voter = new Browser().logon("p14v" + i, "000000");
			if (i == 0) {
				has(voter.get("/poll.do?op=showMyPoll"), "{pollId=" + poll);
				has(voter.get("/poll.do?op=votePoll&pollId=" + poll), "<dd id=\"pollresult\">");
				has(voter.get("/poll.do?op=viewPoll&pollId=" + poll), "<dd id=\"pollunituser\">");
			}
			if (i == 7) {
				assertEquals("success", voter.post("/poll.do?op=abstainPoll", "pollId", poll).trim());
				continue;
			}
			// Voters 0 to 3 pick red and 4 to 6 pick blue; 7 skipped this step by abstaining
			// above. Each vote also carries the text "说明" plus the voter's index for the text
			// item.
			String vote = item + "/0" + (i < 4 ? red : blue) + "/1" + textItem + "/0说明" + i + "/1";
			assertEquals("success", voter.post("/poll.do?op=saveMyVotePoll", "pollId", poll, "saveType", "3", "voteValue", vote).trim());
			if (i == 0) {
				// The first voter's saved vote reads back with the red option id and with the free
				// text in place of an option id.
				has(voter.post("/poll.do?op=getVotePollData", "pollId", poll), "optionId:\"" + red + "\"", "optionId:\"说明0\"");
				has(voter.get("/poll.do?op=showMyVote&pollId=" + poll), "<dd id=\"pollBase\">");
			}
		}
		// The author is not among the voters, so abstaining fails.
		assertEquals("failed", author.post("/poll.do?op=abstainPoll", "pollId", poll).trim());
		// Percentages are of the seven cast votes, shown with one decimal: 4/7 is 57.14%, shown as
		// 57.0%, and 3/7 is 42.86%, shown as 43.0%.
		has(author.post("/poll.do?op=getPollResultData", "pollId", poll), "optionId:\"" + red + "\",count:\"4\",percent:\"57.0%\"",
				"optionId:\"" + blue + "\",count:\"3\",percent:\"43.0%\"");
		// p14v4 is the first blue voter, so it must appear among blue's voters.
		has(author.post("/poll.do?op=lookPollUsers", "pollId", poll, "itemId", item, "optionId", blue), "p14v4");
		has(author.get("/poll.do?op=lookPollDetail&pollId=" + poll), "说明3");

		assertEquals("success", author.post("/poll.do?op=resumePoll", "pollId", poll).trim());
		assertEquals("4", author.post("/poll.do?op=searchPollState", "pollId", poll).trim());
		// After resumePoll the abstainer gets the cantSee page, and a voter's new vote fails.
		has(new Browser().logon("p14v7", "000000").get("/poll.do?op=votePoll&pollId=" + poll), "<dd id=\"cantSee\">cantSee</dd>");
		assertEquals("failed", new Browser().logon("p14v1", "000000").post("/poll.do?op=saveMyVotePoll", "pollId", poll,
				"saveType", "3", "voteValue", item + "/0" + blue + "/1").trim());
		// Only the author may delete: a voter gets "failed", and after the author's delete the
		// published list is back to its empty page.
		assertEquals("failed", new Browser().logon("p14v0", "000000").post("/poll.do?op=deletePoll", "fid", poll).trim());
		assertEquals("success", author.post("/poll.do?op=deletePoll", "fid", poll).trim());
		has(author.get("/poll.do?op=showPollPublish"), "<dd id=\"target\">问卷列表</dd>");
	}

	/**
	 * Builds a new array with b's entries after a's, leaving a unchanged so the base form can be
	 * reused.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
