/*
 * Keeps a user's personal address book: reads contacts and groups through PersonAddressListDao,
 * writes them in transactions, and converts contacts to and from Excel, CSV and vCard. Each public
 * method that touches the database opens a session through E3HibernateUtil and closes it in
 * finally, so no session outlives a call. Imports run in two calls. First the import methods parse
 * the file and use merge to match rows by name against the user's existing contacts, returning
 * unsaved objects. Then saveAddressListGroupList (for Excel) or saveAddressList (for CSV and zip)
 * saves them in one transaction.
 */
package com.e3.model.personaddresslist;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.PersonAddressListBase;
import com.e3.orm.e3.PersonAddressListGroupBase;
import com.e3.orm.e3.PersonAddressListGroupUser;
import com.e3.pubsub.Sort;
import com.e3.utils.CommonUtils;
import com.e3.utils.ExcelUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.hibernate.Session;

/**
 * 个人通讯录。导出/导入的列依次为姓名、手机、其他电话、电子邮件、QQ、MSN、备注，Excel导入另有第8列分组；
 * Excel的数据从第4行起(ExcelUtil的格式)，CSV的第一行为表头。导入的联系人与已有的同名联系人：
 * 覆盖时更新已有的联系人，不覆盖时跳过
 */
public class PersonAddressListProxy {

	/**
	 * Column order shared by export and import; index 0 is the name that merge matches on.
	 * values(), toPerson and the card indices in parseVcards all follow this order, and the Excel
	 * import reads one more column (index 7) after these for the group name.
	 */
	private static final String[] HEADS = { "姓名", "手机", "其他电话", "电子邮件", "QQ", "MSN", "备注" };

	/**
	 * Excel导入的一个分组(没有分组时group为null)和其中的联系人
	 */
	private static class ImportGroup {
		/**
		 * Either a group loaded from the database or a new one not yet saved;
		 * saveAddressListGroupList uses saveOrUpdate so both cases work.
		 */
		PersonAddressListGroupBase group;

		/**
		 * Contacts in row order: new ones with a fresh fid, or existing ones already updated by
		 * merge.
		 */
		List<PersonAddressListBase> persons = new ArrayList<PersonAddressListBase>();
	}

	public List<PersonAddressListGroupBase> getAllAddressListGroup(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new PersonAddressListDao(session).getAddressListGroup(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 不属于任何用户的默认分组
	 */
	public List<PersonAddressListGroupBase> getDefaultAddressListGroup(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			// userId is not passed on, so every caller gets the same groups.
			return new PersonAddressListDao(session).getDefaultAddressListGroup();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getAllAddressListCount(String userId, String groupId, String searchName) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new PersonAddressListDao(session).getAddressListCount(userId, groupId, searchName);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<PersonAddressListBase> getAllAddressList(String userId, String groupId, String searchName, Sort sort,
			int startRow, int maxRow) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new PersonAddressListDao(session).getAddressList(userId, groupId, searchName, sort, startRow, maxRow);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 用户的全部联系人，按姓名排列
	 */
	public List<PersonAddressListBase> getAllAddressList(String userId) throws Exception {
		// Null filters and sort with startRow and maxRow of 0 are the same arguments personsByName
		// uses to load a user's contacts.
		return getAllAddressList(userId, null, null, null, 0, 0);
	}

	/**
	 * 保存联系人，groupId不为空时加入该组
	 */
	public void saveAddressListUser(String groupId, PersonAddressListBase person) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			// The contact is saved first because the membership row below refers to it by
			// getFid(); both are committed in the same transaction.
			session.save(person);
			if (StringUtils.isNotBlank(groupId)) {
				session.save(new PersonAddressListGroupUser(UUID.randomUUID().toString(), groupId, person.getFid()));
			}
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 把联系人加入分组，已在组中的不再加入
	 */
	public void addUserToGroup(List<PersonAddressListGroupUser> groupUsers) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			PersonAddressListDao dao = new PersonAddressListDao(session);
			for (PersonAddressListGroupUser groupUser : groupUsers) {
				// Each pair is checked against the database before it is saved, so calling this
				// again with the same pairs adds no duplicate memberships.
				if (!dao.isInGroup(groupUser.getGroupId(), groupUser.getUserId())) {
					session.save(groupUser);
				}
			}
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 从分组中移出联系人
	 */
	public void batchDeleteGroupUser(String[] ids, String groupId) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			new PersonAddressListDao(session).deleteGroupUser(ids, groupId);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 删除联系人(也从所有分组中移出)
	 */
	public void batchDeleteGroupUser(String[] ids) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			PersonAddressListDao dao = new PersonAddressListDao(session);
			// Membership rows are removed before the contacts they refer to, inside one
			// transaction that commits both or neither.
			dao.deleteGroupUser(ids, null);
			dao.deletePersons(ids);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * These four methods open no session here; they go straight to E3CommonDao.
	 */
	public Object getObject(Class clazz, String id) throws Exception {
		return new E3CommonDao<Object>().getObjectById(clazz, id);
	}

	public void saveObj(Object obj) throws Exception {
		new E3CommonDao<Object>().saveObject(obj);
	}

	public void updateObj(Object obj) throws Exception {
		new E3CommonDao<Object>().updateObject(obj);
	}

	/**
	 * 删除对象(分组的成员记录随分组删除)
	 */
	public void deleteObj(Class clazz, String id) throws Exception {
		new E3CommonDao<Object>().deleteObject(clazz, id);
	}

	/**
	 * Starts from ExcelUtil's workbook with HEADS as headings and writes each contact from row
	 * index 3 (the fourth row). importPersonByExcel starts reading at that row, so an exported
	 * file can be imported again.
	 */
	public HSSFWorkbook toExcel(List userList) throws Exception {
		HSSFWorkbook workbook = ExcelUtil.createWorkBook("个人通讯录", HEADS);
		HSSFSheet sheet = workbook.getSheetAt(0);
		for (int i = 0; i < userList.size(); i++) {
			String[] values = values((PersonAddressListBase) userList.get(i));
			HSSFRow row = sheet.createRow(i + 3);
			for (int j = 0; j < values.length; j++) {
				row.createCell(j).setCellValue(values[j]);
			}
		}
		return workbook;
	}

	/**
	 * 带表头的CSV，每个联系人一行
	 */
	public String toCSV(List userList) throws Exception {
		// Headings are written as they are; only the contact values go through csvField. Lines end
		// with CRLF.
		StringBuffer csv = new StringBuffer(StringUtils.join(HEADS, ",")).append("\r\n");
		for (int i = 0; i < userList.size(); i++) {
			String[] values = values((PersonAddressListBase) userList.get(i));
			for (int j = 0; j < values.length; j++) {
				if (j > 0) {
					csv.append(",");
				}
				csv.append(CommonUtils.csvField(values[j]));
			}
			csv.append("\r\n");
		}
		return csv.toString();
	}

	/**
	 * 每个联系人一张vCard 3.0电子名片
	 */
	public List<String> toVcard(List userList) throws Exception {
		List<String> cards = new ArrayList<String>();
		for (int i = 0; i < userList.size(); i++) {
			PersonAddressListBase person = (PersonAddressListBase) userList.get(i);
			// N carries the whole name as the family-name component with the other four components
			// empty, and FN repeats it.
			StringBuffer card = new StringBuffer("BEGIN:VCARD\r\nVERSION:3.0\r\n");
			String name = CommonUtils.vcardText(person.getFname());
			card.append("N:").append(name).append(";;;;\r\n");
			card.append("FN:").append(name).append("\r\n");
			// Null or empty fields are left out by appendVcard rather than written as empty
			// properties.
			appendVcard(card, "TEL;TYPE=CELL", person.getMobilePhone());
			appendVcard(card, "TEL;TYPE=VOICE", person.getOtherPhone());
			appendVcard(card, "EMAIL;TYPE=INTERNET", person.getEmailAddress());
			appendVcard(card, "X-QQ", person.getQq());
			appendVcard(card, "X-MSN", person.getMsn());
			appendVcard(card, "NOTE", person.getMemo());
			card.append("END:VCARD\r\n");
			cards.add(card.toString());
		}
		return cards;
	}

	/**
	 * Only the value is escaped with vcardText; the property name and its parameters are written
	 * as given.
	 */
	private static void appendVcard(StringBuffer card, String name, String value) {
		if (StringUtils.isNotEmpty(value)) {
			card.append(name).append(":").append(CommonUtils.vcardText(value)).append("\r\n");
		}
	}

	/**
	 * Nulls become empty strings, so Excel cells and CSV fields never receive null.
	 */
	private static String[] values(PersonAddressListBase person) {
		return new String[] { StringUtils.defaultString(person.getFname()),
				StringUtils.defaultString(person.getMobilePhone()), StringUtils.defaultString(person.getOtherPhone()),
				StringUtils.defaultString(person.getEmailAddress()), StringUtils.defaultString(person.getQq()),
				StringUtils.defaultString(person.getMsn()), StringUtils.defaultString(person.getMemo()) };
	}

	/**
	 * 读出Excel中的联系人，按第8列的组名分组(用户已有同名分组时用它)
	 */
	public List importPersonByExcel(String userId, File file, Boolean override) throws Exception {
		HSSFWorkbook workbook;
		// The whole workbook is read and the stream closed before any database work starts.
		InputStream in = new FileInputStream(file);
		try {
			workbook = new HSSFWorkbook(in);
		} finally {
			in.close();
		}
		HSSFSheet sheet = workbook.getSheetAt(0);
		DataFormatter formatter = new DataFormatter();
		// groups maps a group name to its ImportGroup so that rows with the same name share one;
		// result keeps the groups in the order they first appear. Rows with an empty eighth column
		// share the entry keyed by "", whose group stays null.
		Map<String, ImportGroup> groups = new HashMap<String, ImportGroup>();
		List<ImportGroup> result = new ArrayList<ImportGroup>();
		Session session = E3HibernateUtil.getSession();
		try {
			PersonAddressListDao dao = new PersonAddressListDao(session);
			// Loaded once. merge adds each new name to this map, so a name repeated in the sheet
			// counts as existing from its second row on: it is skipped unless override is TRUE, in
			// which case the same object takes the later row's values.
			Map<String, PersonAddressListBase> existing = personsByName(dao, userId);
			// Index 3 is the first data row in ExcelUtil's layout. getRow gives null for rows
			// never written, and those rows are skipped.
			for (int r = 3; r <= sheet.getLastRowNum(); r++) {
				HSSFRow row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				// One cell more than HEADS, for the group column. DataFormatter returns the cell
				// text as formatted, so a phone number keeps its displayed digits instead of
				// becoming a double.
				String[] values = new String[HEADS.length + 1];
				for (int c = 0; c < values.length; c++) {
					values[c] = row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
				}
				// null means the row has no name, or the name exists and override is not TRUE;
				// such rows join no group.
				PersonAddressListBase person = merge(existing, toPerson(values), userId, override);
				if (person == null) {
					continue;
				}
				String groupName = values[HEADS.length];
				ImportGroup group = groups.get(groupName);
				if (group == null) {
					group = new ImportGroup();
					if (StringUtils.isNotEmpty(groupName)) {
						// The user's existing group with this name is reused; otherwise a new
						// group with a random fid is created. Nothing is saved here.
						group.group = dao.getAddressListGroupByName(userId, groupName);
						if (group.group == null) {
							group.group = new PersonAddressListGroupBase(UUID.randomUUID().toString(), groupName,
									new Date(), userId);
						}
					}
					groups.put(groupName, group);
					result.add(group);
				}
				group.persons.add(person);
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		return result;
	}

	/**
	 * 保存importPersonByExcel读出的分组和联系人，返回保存的联系人数
	 */
	public int saveAddressListGroupList(List groups, Boolean override) throws Exception {
		// Counts every contact passed to saveOrUpdate, including existing contacts changed by
		// override.
		int count = 0;
		Session session = E3HibernateUtil.getTransactSession();
		try {
			PersonAddressListDao dao = new PersonAddressListDao(session);
			for (Object obj : groups) {
				ImportGroup group = (ImportGroup) obj;
				if (group.group != null) {
					// saveOrUpdate covers both new groups made during parsing and groups loaded in
					// the parse step's session, which is already closed.
					session.saveOrUpdate(group.group);
				}
				for (PersonAddressListBase person : group.persons) {
					session.saveOrUpdate(person);
					count++;
					// A membership row is added only when the pair is not already in the group, so
					// importing again into the same group adds no duplicates.
					if (group.group != null && !dao.isInGroup(group.group.getFid(), person.getFid())) {
						session.save(new PersonAddressListGroupUser(UUID.randomUUID().toString(), group.group
								.getFid(), person.getFid()));
					}
				}
			}
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
		return count;
	}

	/**
	 * 读出zip包中各vcf文件里的电子名片
	 */
	public List<PersonAddressListBase> importPersonByZip(String userId, File file, Boolean override) throws Exception {
		List<String[]> cards = new ArrayList<String[]>();
		ZipFile zip = new ZipFile(file);
		try {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				// Every file entry is parsed as vCard text, whatever its name or extension.
				if (!entry.isDirectory()) {
					InputStream in = zip.getInputStream(entry);
					try {
						cards.addAll(parseVcards(IOUtils.toByteArray(in)));
					} finally {
						in.close();
					}
				}
			}
		} finally {
			zip.close();
		}
		// Cards from all entries are merged in one pass, so a name repeated across files is
		// matched like a name repeated within one file.
		return mergeAll(userId, cards, override);
	}

	/**
	 * 读出CSV(第一行为表头)中的联系人
	 */
	public List<PersonAddressListBase> importPersonByCSV(String userId, File file, Boolean override)
			throws Exception {
		// The file is read in the platform default charset and a leading byte-order mark is
		// removed. The first parsed row is then skipped as the header, and an empty file yields no
		// rows.
		String text = FileUtils.readFileToString(file, Charset.defaultCharset().name());
		List<String[]> rows = parseCsv(StringUtils.removeStart(text, "\uFEFF"));
		return mergeAll(userId, rows.isEmpty() ? rows : rows.subList(1, rows.size()), override);
	}

	/**
	 * 保存导入的联系人
	 */
	public void saveAddressList(List personList) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			for (Object person : personList) {
				// The list can hold new contacts and updated existing ones, hence saveOrUpdate.
				session.saveOrUpdate(person);
			}
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Used by the CSV and zip imports: it loads the user's contacts by name once, sends each row
	 * through toPerson and merge, and drops the null results.
	 */
	private List<PersonAddressListBase> mergeAll(String userId, List<String[]> rows, Boolean override) {
		List<PersonAddressListBase> persons = new ArrayList<PersonAddressListBase>();
		Session session = E3HibernateUtil.getSession();
		try {
			Map<String, PersonAddressListBase> existing = personsByName(new PersonAddressListDao(session), userId);
			for (String[] row : rows) {
				PersonAddressListBase person = merge(existing, toPerson(row), userId, override);
				if (person != null) {
					persons.add(person);
				}
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		return persons;
	}

	/**
	 * Keyed by exact name. If two stored contacts share a name, the one the DAO returns later
	 * replaces the earlier one in the map and is the one matched.
	 */
	private static Map<String, PersonAddressListBase> personsByName(PersonAddressListDao dao, String userId) {
		Map<String, PersonAddressListBase> persons = new HashMap<String, PersonAddressListBase>();
		for (PersonAddressListBase person : dao.getAddressList(userId, null, null, null, 0, 0)) {
			persons.put(person.getFname(), person);
		}
		return persons;
	}

	/**
	 * 要保存的联系人：新的，或被覆盖的同名已有联系人；没有姓名或不覆盖同名时为null
	 */
	private static PersonAddressListBase merge(Map<String, PersonAddressListBase> existing,
			PersonAddressListBase imported, String userId, Boolean override) {
		// A blank name cannot be matched, so the row is dropped.
		if (StringUtils.isBlank(imported.getFname())) {
			return null;
		}
		PersonAddressListBase person = existing.get(imported.getFname());
		if (person == null) {
			// A new contact gets a random fid and its owner. It is put into existing so that a
			// later row with the same name is matched against it.
			imported.setFid(UUID.randomUUID().toString());
			imported.setUserId(userId);
			existing.put(imported.getFname(), imported);
			return imported;
		}
		// Boolean.TRUE.equals treats a null override like false.
		if (!Boolean.TRUE.equals(override)) {
			return null;
		}
		// Every field except the name is replaced, so an empty imported value clears the stored
		// one; the existing object keeps its fid and userId.
		person.setMobilePhone(imported.getMobilePhone());
		person.setOtherPhone(imported.getOtherPhone());
		person.setEmailAddress(imported.getEmailAddress());
		person.setQq(imported.getQq());
		person.setMsn(imported.getMsn());
		person.setMemo(imported.getMemo());
		return person;
	}

	// values in the order of HEADS, missing ones empty
	private static PersonAddressListBase toPerson(String[] values) {
		// Values past HEADS (the Excel group column) are ignored, and missing values or nulls from
		// parseVcards become empty strings. For example, a CSV row of 3 fields gives a name, a
		// mobile, an other phone and four empty strings.
		String[] v = new String[HEADS.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = i < values.length ? StringUtils.trimToEmpty(values[i]) : "";
		}
		return new PersonAddressListBase(null, v[0], v[1], v[2], v[3], v[4], v[5], v[6], null);
	}

	/**
	 * Works as a small state machine. Inside quotes, commas and line breaks are kept and a doubled
	 * quote yields one quote. Outside quotes, a comma ends a field and CR, LF or CRLF ends a row.
	 * A quote in the middle of a field also starts quoting, so a"b,c"d reads as one field ab,cd.
	 */
	private static List<String[]> parseCsv(String text) {
		List<String[]> rows = new ArrayList<String[]>();
		List<String> fields = new ArrayList<String>();
		StringBuffer field = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '\n' || c == '\r') {
				// CRLF is taken as one break; a lone blank line still yields a single empty field,
				// which addRow drops.
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				fields.add(field.toString());
				field.setLength(0);
				addRow(rows, fields);
				fields = new ArrayList<String>();
			} else {
				field.append(c);
			}
		}
		// The last row needs no trailing break. If the text does end with one, the leftover here
		// is a single empty field that addRow drops.
		fields.add(field.toString());
		addRow(rows, fields);
		return rows;
	}

	private static void addRow(List<String[]> rows, List<String> fields) {
		// A row is kept if it has more than one field or a non-empty first field, so "," gives two
		// empty fields while a blank line gives no row.
		if (fields.size() > 1 || StringUtils.isNotEmpty(fields.get(0))) {
			rows.add(fields.toArray(new String[fields.size()]));
		}
	}

	/**
	 * vCard 2.1/3.0文本中的名片，每张为HEADS顺序的值
	 */
	private static List<String[]> parseVcards(byte[] data) throws Exception {
		List<String[]> cards = new ArrayList<String[]>();
		// All text is decoded as UTF-8 here; a CHARSET parameter is applied later, and only to
		// quoted-printable values.
		String[] lines = new String(data, "UTF-8").split("\r\n|\r|\n");
		List<String> logical = new ArrayList<String>();
		// Unfolds lines. A line starting with a space or tab continues the previous one, without
		// that first character. A quoted-printable line ending in a soft-break = is joined to the
		// next line, with the = removed.
		for (String line : lines) {
			int last = logical.size() - 1;
			if ((line.startsWith(" ") || line.startsWith("\t")) && last >= 0) {
				logical.set(last, logical.get(last) + line.substring(1));
			} else if (last >= 0 && logical.get(last).toUpperCase().contains("QUOTED-PRINTABLE")
					&& logical.get(last).endsWith("=")) {
				logical.set(last, logical.get(last).substring(0, logical.get(last).length() - 1) + line);
			} else {
				logical.add(line);
			}
		}
		// card is non-null only between BEGIN and END; name keeps N as the fallback for a card
		// without FN.
		String[] card = null;
		String name = null;
		for (String line : logical) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			// Parameters are upper-cased for matching, while the value keeps its case. A group
			// prefix such as item1.EMAIL is cut down to EMAIL.
			String[] params = line.substring(0, colon).toUpperCase().split(";");
			String value = line.substring(colon + 1);
			String property = params[0].contains(".") ? StringUtils.substringAfter(params[0], ".") : params[0];
			// BEGIN always starts a fresh card, so a card with no END before the next BEGIN is
			// never added.
			if (property.equals("BEGIN")) {
				card = new String[HEADS.length];
				name = null;
				continue;
			}
			if (card == null) {
				continue;
			}
			// Decoded before dispatch, so every stored value is already unescaped.
			value = vcardValue(params, value);
			if (property.equals("END")) {
				// FN takes precedence over N. N's components are joined without separators, so
				// N:Zhang;San;;; gives ZhangSan.
				if (card[0] == null && name != null) {
					card[0] = name;
				}
				cards.add(card);
				card = null;
			} else if (property.equals("FN")) {
				card[0] = value;
			} else if (property.equals("N")) {
				name = StringUtils.remove(value, ';');
			} else if (property.equals("TEL")) {
				// A TEL whose parameters contain CELL goes to the mobile column and any other TEL
				// to other phone. Only the first value of each kind is kept, as for EMAIL, whereas
				// a later X-QQ, X-MSN or NOTE overwrites an earlier one.
				int index = StringUtils.join(params, ";").contains("CELL") ? 1 : 2;
				if (card[index] == null) {
					card[index] = value;
				}
			} else if (property.equals("EMAIL") && card[3] == null) {
				card[3] = value;
			} else if (property.equals("X-QQ")) {
				card[4] = value;
			} else if (property.equals("X-MSN")) {
				card[5] = value;
			} else if (property.equals("NOTE")) {
				card[6] = value;
			}
		}
		return cards;
	}

	// decodes quoted-printable values (in their CHARSET, UTF-8 by default) and vCard escapes
	private static String vcardValue(String[] params, String value) throws Exception {
		// The charset applies only to quoted-printable values, because the caller already decoded
		// the raw text as UTF-8.
		String charset = "UTF-8";
		boolean quotedPrintable = false;
		for (String param : params) {
			if (param.startsWith("CHARSET=")) {
				charset = param.substring("CHARSET=".length());
			} else if (param.equals("QUOTED-PRINTABLE") || param.equals("ENCODING=QUOTED-PRINTABLE")) {
				quotedPrintable = true;
			}
		}
		if (quotedPrintable) {
			// Quoted-printable text is plain ASCII, so its bytes are taken as US-ASCII and the
			// decoded bytes are read in the card's charset; for example =3D decodes to =.
			value = new String(QuotedPrintableCodec.decodeQuotedPrintable(value.getBytes("US-ASCII")), charset);
		}
		StringBuffer text = new StringBuffer();
		// Unescapes backslash sequences: \n or \N becomes a line break and any other escaped
		// character stands for itself, so \, gives a comma. A lone backslash at the end is kept.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				text.append(next == 'n' || next == 'N' ? '\n' : next);
			} else {
				text.append(c);
			}
		}
		return text.toString();
	}
}
