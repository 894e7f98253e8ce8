/*
 * Directory service layer: it opens a Hibernate session per call, runs an InnerAddressListDao
 * query and converts each Object[] row into a DynaBean. The conversion goes by position through
 * EMPLOYEE_PROPERTIES, so that array must list names in the same order as the columns of
 * EMPLOYEE_HQL. The resulting bean lists feed the Excel, CSV and vCard exports, which read them by
 * property name through EXPORT_PROPERTIES. Group membership changes use a transactional session
 * and commit before the session is closed in finally.
 */
package com.e3.model.inneraddresslist;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.InnerAddressListGroupBase;
import com.e3.orm.e3.InnerAddressListGroupUser;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.ExcelUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.hibernate.Session;

/**
 * 内部通讯录。人员信息为DynaBean(EMPLOYEE_PROPERTIES)，一人有几个任职就有几条，没有的值为空串
 */
public class InnerAddressListProxy {

	/**
	 * Name i labels column i of each DAO row; reordering one side without the other moves every
	 * value into the wrong property.
	 */
	private static final String[] EMPLOYEE_PROPERTIES = { "unitId", "userId", "unitName", "parentUnitName",
			"userName", "positionName", "mobileNumber", "email" };

	/** 导出的列：表头和对应的属性 */
	private static final String[] EXPORT_HEADS = { "姓名", "部门", "上级部门", "职位", "手机", "电子邮件" };

	/**
	 * Parallel to EXPORT_HEADS: column j of every export gets header EXPORT_HEADS[j] and the value
	 * of EXPORT_PROPERTIES[j].
	 */
	private static final String[] EXPORT_PROPERTIES = { "userName", "unitName", "parentUnitName", "positionName",
			"mobileNumber", "email" };

	/**
	 * 姓名或拼音中含有name的在职人员，按sort排序
	 */
	public List<DynaBean> searchEmployee(String name, Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			List<DynaBean> employees = toBeans(new InnerAddressListDao(session).searchEmployee(name));
			// sort must be non-null; ordering is applied to the converted beans by Sort.sort
			// rather than in the query.
			return Sort.sort(employees, sort.getSortName(), sort.getSortType());
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<DynaBean> getAllUserInfo() throws Exception {
		return getEmployees(null);
	}

	/**
	 * ids为逗号分隔的人员id
	 */
	public List<DynaBean> getUserInfoById(String ids) throws Exception {
		// StringUtils.split treats adjacent commas as one separator, so "a,,b" gives two ids. Null
		// or "" gives no ids and is answered with an empty list without a query.
		String[] userIds = StringUtils.split(ids, ",");
		if (userIds == null || userIds.length == 0) {
			return new ArrayList<DynaBean>();
		}
		return getEmployees(userIds);
	}

	private List<DynaBean> getEmployees(String[] userIds) {
		Session session = E3HibernateUtil.getSession();
		try {
			return toBeans(new InnerAddressListDao(session).getEmployees(userIds));
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	private static List<DynaBean> toBeans(List<Object[]> rows) {
		BeanWrapper wrapper = BeanWrapperUtil.buildBeanWrapper(EMPLOYEE_PROPERTIES);
		List<DynaBean> beans = new ArrayList<DynaBean>();
		for (Object[] row : rows) {
			Bean bean = wrapper.getBean("employee");
			for (int i = 0; i < EMPLOYEE_PROPERTIES.length; i++) {
				// Null columns, e.g. an employee without a position or a unit without a parent,
				// are stored as empty strings.
				bean.setString(EMPLOYEE_PROPERTIES[i], row[i] == null ? "" : row[i].toString());
			}
			beans.add(bean.getEntity());
		}
		return beans;
	}

	/**
	 * 用户的通讯组(带组员)，按序号排列
	 */
	public List<InnerAddressListGroupBase> getAddressGroupList(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new InnerAddressListDao(session).getAddressGroupList(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getGroupMaxIndex() throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new InnerAddressListDao(session).getGroupMaxIndex();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 通讯组的组员换成groupUsers
	 */
	public void addAddressGroupUser(String groupId, List<InnerAddressListGroupUser> groupUsers) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			// Old members are removed first and the new ones saved in the same transaction, so the
			// group ends with exactly groupUsers; an empty list leaves the group empty.
			new InnerAddressListDao(session).deleteGroupUser(groupId, null);
			for (InnerAddressListGroupUser groupUser : groupUsers) {
				session.save(groupUser);
			}
			// The commit is reached only if every save succeeded; closeSession in finally runs
			// either way.
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 从通讯组中移出userIds(逗号分隔)中的人员
	 */
	public void deleteGroupUser(String groupId, String userIds) throws Exception {
		String[] ids = StringUtils.split(userIds, ",");
		// Null or empty input returns before opening a session; passing null on to the DAO would
		// instead empty the whole group.
		if (ids == null || ids.length == 0) {
			return;
		}
		Session session = E3HibernateUtil.getTransactSession();
		try {
			new InnerAddressListDao(session).deleteGroupUser(groupId, ids);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public Object getObjcetById(String id, Class c) {
		return new E3CommonDao<Object>().getObjectById(c, id);
	}

	public void saveOrUpdateObject(Object obj) throws Exception {
		new E3CommonDao<Object>().saveOrUpdateObject(obj);
	}

	public void deleteObject(Class c, String id) throws Exception {
		new E3CommonDao<Object>().deleteObject(c, id);
	}

	public HSSFWorkbook employeeListToExcel(List empList) throws Exception {
		HSSFWorkbook workbook = ExcelUtil.createWorkBook("内部通讯录", EXPORT_HEADS);
		HSSFSheet sheet = workbook.getSheetAt(0);
		for (int i = 0; i < empList.size(); i++) {
			DynaBean employee = (DynaBean) empList.get(i);
			// Data rows start at sheet row index 3, so employee i lands on row i + 3.
			HSSFRow row = sheet.createRow(i + 3);
			for (int j = 0; j < EXPORT_PROPERTIES.length; j++) {
				row.createCell(j).setCellValue(value(employee, EXPORT_PROPERTIES[j]));
			}
		}
		return workbook;
	}

	/**
	 * 带表头的CSV，每人一行
	 */
	public String employeeListToCSV(List empList) throws Exception {
		// Headers are joined unchanged, while each data value goes through CommonUtils.csvField;
		// every line ends with CRLF.
		StringBuffer csv = new StringBuffer(StringUtils.join(EXPORT_HEADS, ",")).append("\r\n");
		for (int i = 0; i < empList.size(); i++) {
			DynaBean employee = (DynaBean) empList.get(i);
			for (int j = 0; j < EXPORT_PROPERTIES.length; j++) {
				if (j > 0) {
					csv.append(",");
				}
				csv.append(CommonUtils.csvField(value(employee, EXPORT_PROPERTIES[j])));
			}
			csv.append("\r\n");
		}
		return csv.toString();
	}

	/**
	 * 每人一张vCard 3.0电子名片
	 */
	public List<String> employeeListToVcard(List empList) throws Exception {
		List<String> cards = new ArrayList<String>();
		for (int i = 0; i < empList.size(); i++) {
			DynaBean employee = (DynaBean) empList.get(i);
			StringBuffer card = new StringBuffer("BEGIN:VCARD\r\nVERSION:3.0\r\n");
			String name = CommonUtils.vcardText(value(employee, "userName"));
			// The whole name goes into the family-name slot of N, with the remaining four N
			// components left empty, and is repeated as FN.
			card.append("N:").append(name).append(";;;;\r\n");
			card.append("FN:").append(name).append("\r\n");
			card.append("ORG:").append(CommonUtils.vcardText(value(employee, "unitName"))).append("\r\n");
			card.append("TITLE:").append(CommonUtils.vcardText(value(employee, "positionName"))).append("\r\n");
			card.append("TEL;TYPE=CELL:").append(CommonUtils.vcardText(value(employee, "mobileNumber"))).append("\r\n");
			card.append("EMAIL;TYPE=INTERNET:").append(CommonUtils.vcardText(value(employee, "email"))).append("\r\n");
			card.append("END:VCARD\r\n");
			cards.add(card.toString());
		}
		return cards;
	}

	private static String value(DynaBean bean, String name) {
		Object value = bean.get(name);
		// A null property reads as "", matching the empty strings toBeans stores.
		return value == null ? "" : value.toString();
	}
}
