/*
 * Reads a department and staff list from the second sheet of a spreadsheet into a tree of Unit
 * objects with User members. loadExcell opens the workbook, checkSheet verifies the header row,
 * and parseExcell walks the rows with a column cursor. Each nesting level sits eight columns
 * further right. New units become children of parentUnit, people join currentUnit, and rows whose
 * unit and person cells are blank move the cursor right or left. The cursor and tree fields are
 * instance state that is never reset, so one instance serves one workbook.
 */
package com.e3.console.pubsub;

import java.io.InputStream;
import java.util.UUID;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.lang.StringUtils;

public class ImportExcelInfo {

	/**
	 * The sheet and its row count are set by loadExcell before checkSheet or parseExcell run, and
	 * both of those methods read them.
	 */
	private Sheet st;
	private int rows;
	/**
	 * 从第2行开始
	 */
	private int currentRow = 1;
	
	/**
	 * 从第1列开始
	 */
	private int currentColumn = 0;
	
	/**
	 * This is the root of the returned tree. It is created here with no fields set, and top-level
	 * units are added under it.
	 */
	private Unit rootUnit = new Unit();
	
	/**
	 * This is the unit that receives newly read units. It moves down to currentUnit when the parse
	 * descends a level and back to the grandparent when it ascends.
	 */
	private Unit parentUnit = rootUnit;
	
	/**
	 * This is the last unit created or returned to. Rows that hold only a person attach to it, so
	 * a person row before any unit is added to rootUnit.
	 */
	private Unit currentUnit = rootUnit;
	
	/**
	 * Returns the filled root, or throws if the sheet is missing, the header is wrong or parsing
	 * fails; the workbook is closed in each case once it has been opened.
	 */
	public Unit loadExcell(InputStream is) throws Exception {
		Workbook rwb = Workbook.getWorkbook(is);

		try {
			// jxl numbers sheets from 0, so index 1 is the second sheet. On failure the workbook
			// is closed here because the finally block below is not yet in effect.
			st = rwb.getSheet(1);

		} catch (Exception e) {
			rwb.close();
			throw e;
		}

		rows = st.getRows();

		try {
			checkSheet();

			if (rows != 0) {
				// 解析excel文件
				parseExcell();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			rwb.close();
		}
		
		return rootUnit;
	}

	/**
	 * The first row must hold the department-name and department-code labels in its first two
	 * cells, ignoring surrounding spaces. A mismatch throws an Exception with no message, and a
	 * row with fewer than two cells fails with an index exception.
	 */
	public void checkSheet() throws Exception {

		Exception newE = new Exception();

		try {
			Cell[] cells = st.getRow(0);

			if (rows == 0) {
				throw newE;
			}

			if (!cells[0].getContents().trim().equals("部门名称")) {
				throw newE;
			}

			if (!cells[1].getContents().trim().equals("部门编码")) {
				throw newE;
			}

		} catch (Exception e) {
			throw e;
		}

	}

	private void parseExcell() throws Exception{
		
		// This reporting id is given to each new unit: "0" at the top level, otherwise the id of
		// the enclosing unit.
		String reportUnitId = "0";

		while (currentRow < rows) {

			// Cells missing from a short row leave these values empty, because each read below
			// swallows the index exception.
			String unitName = "";
			String unitCode = "";
			String personName = "";
			String userName = "";
			String personMobile = "";
			String personPhone = "";
			String isMaster = "";
			String personCode = "";
			String nextUnitName = "";

			// Offsets from currentColumn are: +0 unit name, +1 unit code, +2 person name, +3
			// account, +4 mobile, +5 office phone, +6 master flag, +7 person code and +8 the name
			// of a nested unit.
			Cell[] cells = st.getRow(currentRow);

			// 读取列
			try {
				unitName = cells[currentColumn].getContents();
			} catch (Exception e) {
			}
			
			try {
				unitCode = cells[currentColumn + 1].getContents();
			} catch (Exception e) {
			}
			
			try {
				personName = cells[currentColumn + 2].getContents();
			} catch (Exception e) {
			}
			
			try {
				userName = cells[currentColumn + 3].getContents();
			} catch (Exception e) {
			}
			
			try {
				personMobile = cells[currentColumn + 4].getContents();
			} catch (Exception e) {
			}
			
			try {
				personPhone = cells[currentColumn + 5].getContents();
			} catch (Exception e) {
			}
			
			try {
				isMaster = cells[currentColumn + 6].getContents();
			} catch (Exception e) {
			}

			try {
				personCode = cells[currentColumn + 7].getContents();
			} catch (Exception e) {
			}
			
			try {
				nextUnitName = cells[currentColumn + 8].getContents();
			} catch (Exception e) {
			}
			// 开始解析

			if (StringUtils.isNotEmpty(unitName)) {
				// A named unit becomes a child of parentUnit and the new currentUnit; a person on
				// the same row is then added to it.
				Unit childUnit = new Unit();
				childUnit.setfId(UUID.randomUUID().toString());
				childUnit.setfName(unitName);
				childUnit.setNickName(unitName);
				childUnit.setfCode(unitCode);
				childUnit.setReportUnitId(reportUnitId);
				childUnit.setShowUpperid(reportUnitId);
				parentUnit.addChildUnit(childUnit);
				childUnit.setParentUnit(parentUnit);
				// 切换到当前部门
				currentUnit = childUnit;
				
				if (StringUtils.isNotEmpty(personName)) {
					// 新增人员
					User person = new User();
					person.setUnitID(currentUnit.getfId());
					person.setfId(UUID.randomUUID().toString());
					person.setfName(personName);
					person.setAccount(userName);
					// Every imported person gets the same fixed password string and the same HTML
					// template as extra info, in this branch and in the person-only branch below.
					person.setPasswd("MDAwMDAw");
					person.setMobilePhone(personMobile);
					person.setOfficePhone(personPhone);
					person.setUserno(personCode);
					person.setExtraInfo("<table class=\"message_tab\" border=\"0\" cellSpacing=\"0\" cellPadding=\"0\"><tbody><tr><td class=\"aliginlrig\" width=\"15%\">\u5a5a\u59fb\u72b6\u51b5\uff1a<br></td><td width=\"31%\"><span><input class=\"input\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\" width=\"19%\">\u653f\u6cbb\u9762\u8c8c\uff1a</td><td width=\"35%\"><span><input class=\"input\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u7c4d&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u8d2f\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\">\u6237\u53e3\u6240\u5728\u5730\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u5b66&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u5386\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\">\u804c&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u79f0\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u6bd5\u4e1a\u9662\u6821\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\">\u4e13&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u4e1a\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u53c2\u52a0\u5de5\u4f5c\u65f6\u95f4\uff1a</td><td><span><input style=\"width: 148px;\" class=\"input\" onclick=\"WdatePicker()\" readOnly=\"\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\">\u5355\u4f4d\u5165\u804c\u65f6\u95f4\uff1a</td><td><span><input style=\"width: 148px;\" class=\"input\" onclick=\"WdatePicker()\" readOnly=\"\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u5de5\u4f5c\u7b80\u5386\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u793e\u4f1a\u80cc\u666f\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u5956\u60e9\u7eaa\u5f55\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u62c5\u4fdd\u7eaa\u5f55\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u793e\u4fdd\u7f34\u7eb3\u60c5\u51b5\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u4f53\u68c0\u8bb0\u5f55\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u5907&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u6ce8\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr></tbody></table>");
					
					// Only the exact text 是 marks a master. The unit keeps the id of the last
					// master read, so a second master row in the same unit replaces the first.
					if (StringUtils.equals(isMaster, "是")) {
						person.setIsMaster(true);
						currentUnit.setMasterUserId(person.getfId());
					} else {
						person.setIsMaster(false);
					}
					currentUnit.addChildPerson(person);
				}
				
				// Only the two branches that add a unit or a person move to the next row. The
				// blank-row branch keeps the row so it is reread at the new column.
				currentRow += 1;
			} else if(StringUtils.isEmpty(unitName) && StringUtils.isNotEmpty(personName)){
				// 新增人员
				User person = new User();
				// A person-only row joins the most recent currentUnit, whichever level that unit
				// was created at.
				person.setUnitID(currentUnit.getfId());
				person.setfId(UUID.randomUUID().toString());
				person.setfName(personName);
				person.setAccount(userName);
				person.setPasswd("MDAwMDAw");
				person.setMobilePhone(personMobile);
				person.setOfficePhone(personPhone);
				person.setUserno(personCode);
				person.setExtraInfo("<table class=\"message_tab\" border=\"0\" cellSpacing=\"0\" cellPadding=\"0\"><tbody><tr><td class=\"aliginlrig\" width=\"15%\">\u5a5a\u59fb\u72b6\u51b5\uff1a<br></td><td width=\"31%\"><span><input class=\"input\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\" width=\"19%\">\u653f\u6cbb\u9762\u8c8c\uff1a</td><td width=\"35%\"><span><input class=\"input\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u7c4d&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u8d2f\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\">\u6237\u53e3\u6240\u5728\u5730\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u5b66&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u5386\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\">\u804c&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u79f0\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u6bd5\u4e1a\u9662\u6821\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\">\u4e13&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u4e1a\uff1a</td><td><span><input class=\"input\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u53c2\u52a0\u5de5\u4f5c\u65f6\u95f4\uff1a</td><td><span><input style=\"width: 148px;\" class=\"input\" onclick=\"WdatePicker()\" readOnly=\"\" type=\"text\" hint=\"\"></span></td><td class=\"aliginlrig\">\u5355\u4f4d\u5165\u804c\u65f6\u95f4\uff1a</td><td><span><input style=\"width: 148px;\" class=\"input\" onclick=\"WdatePicker()\" readOnly=\"\" type=\"text\" hint=\"\"></span></td></tr><tr><td class=\"aliginlrig\">\u5de5\u4f5c\u7b80\u5386\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u793e\u4f1a\u80cc\u666f\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u5956\u60e9\u7eaa\u5f55\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u62c5\u4fdd\u7eaa\u5f55\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u793e\u4fdd\u7f34\u7eb3\u60c5\u51b5\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u4f53\u68c0\u8bb0\u5f55\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr><tr><td class=\"aliginlrig\">\u5907&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u6ce8\uff1a</td><td colSpan=\"3\"><textarea style=\"width: 80%;\" class=\"textarea\" rows=\"10\" hint=\"\" type=\"text\"></textarea></td></tr></tbody></table>");
				
				if (StringUtils.equals(isMaster, "是")) {
					person.setIsMaster(true);
					currentUnit.setMasterUserId(person.getfId());
				} else {
					person.setIsMaster(false);
				}
				currentUnit.addChildPerson(person);
				
				currentRow += 1;
			} else if(StringUtils.isEmpty(unitName) && StringUtils.isEmpty(personName)){
				// To descend: with the cells at 0 and 2 blank and a name at 8, the cursor moves
				// from 0 to 8 and the same row is reread, so that name becomes a unit under the
				// previous currentUnit.
				if (StringUtils.isNotEmpty(nextUnitName)) {
					// 查找当前部门的下级部门,当前部门为上级部门
					reportUnitId = currentUnit.getfId();
					parentUnit = currentUnit;
					currentColumn += 8;
				} else if (currentColumn > 0) {
					// 向上遍历
					currentColumn -= 8;
					// To ascend: the cursor moves back 8 columns, the last unit's parent becomes
					// currentUnit and its grandparent becomes parentUnit. The next unit read is
					// therefore a sibling of that parent, and the row is reread at the shallower
					// column.
					parentUnit = currentUnit.getParentUnit().getParentUnit();
					currentUnit = currentUnit.getParentUnit();
					
					// An empty id on the new parent gives "0", the same value top-level units
					// receive.
					if (StringUtils.isEmpty(parentUnit.getfId())) {
						reportUnitId = "0";
					} else {
						reportUnitId = parentUnit.getfId();
					}
				} else {
					// 结束向上遍历
					break ;
				}
			}
		}
	}
}
