/*
 * Reads and updates order data held in per-account databases, using T-SQL features such as top,
 * isnull and getDate(), for four kinds of documents, plus a few lookups. The get*Template methods
 * turn rows of the account's voucher layout tables into an OrderTemplate of header (MainItem) and
 * detail (DetailItem) fields. The matching get*Form method takes such a template and, for up to
 * 100 pending orders, copies the value of each template field from a header view and a body view
 * into a VoucherForm or SaleForm. The update methods write a status text back and, depending on
 * their flags, clear coutcontrol, set a closer or set a verify date, any of which drops the order
 * from later get*Form results. All JDBC work runs on the connection of the Hibernate session given
 * to the constructor, which no method here closes, and every account database name is built by
 * accountDb.
 */
package com.e3.model.t;

import com.e3.Constants;
import com.e3.db.ProxyDao;
import com.e3.orm.e3.T6Param;
import com.e3.orm.t6.DetailItem;
import com.e3.orm.t6.DetailRow;
import com.e3.orm.t6.MainItem;
import com.e3.orm.t6.OrderBase;
import com.e3.orm.t6.OrderControl;
import com.e3.orm.t6.OrderTemplate;
import com.e3.orm.t6.SaleForm;
import com.e3.orm.t6.VoucherForm;
import com.e3.utils.LogUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

public class TemplateDao extends ProxyDao {
	/**
	 * Every close, execute or commit failure this class swallows is printed through
	 * LogUtil.getErrorStream(log) instead of being rethrown.
	 */
	private static final Log log = LogFactory.getLog(TemplateDao.class);

	/**
	 * The session passed up here is the one whose JDBC connection every method borrows through
	 * this.session.connection(); its lifetime stays with the caller.
	 */
	public TemplateDao(Session session) {
		super(session);
	}

	/* Qualified name of the account database for the given account and year. */
	private static String accountDb(Object accId, Object accYear) {
		// Builds the bracket-quoted name ufdata_<accId>_<accYear> that prefixes every account
		// table. Any ] in it is doubled so the value cannot end the quoted identifier early: accId
		// "a]b" and accYear "1" give [ufdata_a]]b_1]. A null argument is concatenated as the text
		// null.
		String name = "ufdata_" + accId + "_" + accYear;
		return "[" + name.replace("]", "]]") + "]";
	}

	/**
	 * Loads one fixed layout from the account's voucher template tables; with no matching rows the
	 * template comes back empty rather than null.
	 */
	public OrderTemplate getVoucherTemplate(String accId, String accYear)
			throws Exception {
		OrderTemplate orderTemplate = new OrderTemplate();

		Connection conn = this.session.connection();

		String db = accountDb(accId, accYear);
		// Because of SELECT a.*,c.*,b.*, a label present in several tables is resolved by JDBC to
		// its first matching column, so columns of a win over c and c over b; the inner joins drop
		// any item whose template or Vouchers row is absent.
		StringBuffer hSql = new StringBuffer("SELECT a.*,c.*,b.* FROM "
				+ db + ".dbo.VoucherTemplates a INNER JOIN");
		hSql.append(" " + db
				+ ".dbo.VoucherItems b ON a.VT_ID = b.VT_ID INNER JOIN");
		hSql.append(" " + db
				+ ".dbo.Vouchers c ON a.VT_CardNumber = c.CardNumber");
		// Only showit=1 items are kept. Ordering by CardSection, then tabindex, then CoY means
		// addMainItem and addDetailItem receive the items in tab order within each section.
		hSql.append(" Where b.CardNum='88' and b.VT_ID='23' and b.showit=1 Order by CardSection,tabindex,CoY");

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(hSql.toString());
			while (rs.next()) {
				// equalsIgnoreCase is null-safe, so a row whose cardsection is null, or anything
				// other than t or b in either case, matches neither branch and is skipped.
				String itemType = rs.getString("cardsection");
				if (StringUtils.equalsIgnoreCase(itemType, "t")) {
					MainItem mainItem = new MainItem();
					mainItem.setCox(rs.getString("cox"));
					mainItem.setCoy(rs.getString("coy"));
					mainItem.setFindex(rs.getInt("tabindex"));
					mainItem.setIwidth(rs.getInt("width"));
					mainItem.setFieldType(rs.getInt("fieldtype"));
					mainItem.setFieldName(rs.getString("fieldName"));
					// StringUtils.isEmpty is true for both null and "": a non-empty cardformula1
					// becomes the display name, otherwise carditemName is used.
					if (StringUtils.isEmpty(rs.getString("cardformula1")))
						mainItem.setFname(rs.getString("carditemName"));
					else
						mainItem.setFname(rs.getString("cardformula1"));
					orderTemplate.addMainItem(mainItem);
				} else if (StringUtils.equalsIgnoreCase(itemType, "b")) {
					DetailItem detailItem = new DetailItem();
					detailItem.setFieldName(rs.getString("fieldName"));
					detailItem.setFindex(rs.getInt("tabindex"));
					detailItem.setFieldType(rs.getInt("fieldtype"));
					detailItem.setFname(rs.getString("carditemName"));
					if (StringUtils.isEmpty(rs.getString("cardformula1")))
						detailItem.setFname(rs.getString("carditemName"));
					else
						detailItem.setFname(rs.getString("cardformula1"));
					orderTemplate.addDetailItem(detailItem);
				}
			}
		} finally {
			// If createStatement or executeQuery threw, rs or stmt is still null and close fails;
			// the catch only logs that, so the original exception still propagates from the try.
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return orderTemplate;
	}

	/**
	 * Same read and mapping as getVoucherTemplate; only the fixed CardNum and VT_ID in the filter
	 * differ.
	 */
	public OrderTemplate getPuVoucherTemplate(String accId, String accYear)
			throws Exception {
		OrderTemplate orderTemplate = new OrderTemplate();

		Connection conn = this.session.connection();

		String db = accountDb(accId, accYear);
		StringBuffer hSql = new StringBuffer("SELECT a.*,c.*,b.* FROM "
				+ db + ".dbo.VoucherTemplates a INNER JOIN");
		hSql.append(" " + db
				+ ".dbo.VoucherItems b ON a.VT_ID = b.VT_ID INNER JOIN");
		hSql.append(" " + db
				+ ".dbo.Vouchers c ON a.VT_CardNumber = c.CardNumber");
		hSql.append(" Where b.CardNum='27' and b.VT_ID='8046' and b.showit=1 Order by CardSection,tabindex,CoY");

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(hSql.toString());
			while (rs.next()) {
				// A row counts as header when cardsection is t and as detail when it is b; other
				// sections never reach the template.
				String itemType = rs.getString("cardsection");
				if (StringUtils.equalsIgnoreCase(itemType, "t")) {
					MainItem mainItem = new MainItem();
					mainItem.setCox(rs.getString("cox"));
					mainItem.setCoy(rs.getString("coy"));
					mainItem.setFindex(rs.getInt("tabindex"));
					mainItem.setIwidth(rs.getInt("width"));
					mainItem.setFieldType(rs.getInt("fieldtype"));
					mainItem.setFieldName(rs.getString("fieldName"));
					if (StringUtils.isEmpty(rs.getString("cardformula1"))) {
						mainItem.setFname(rs.getString("carditemName"));
					} else {
						mainItem.setFname(rs.getString("cardformula1"));
					}
					orderTemplate.addMainItem(mainItem);
				} else if (StringUtils.equalsIgnoreCase(itemType, "b")) {
					DetailItem detailItem = new DetailItem();
					detailItem.setFieldName(rs.getString("fieldName"));
					detailItem.setFindex(rs.getInt("tabindex"));
					detailItem.setFieldType(rs.getInt("fieldtype"));
					detailItem.setFname(rs.getString("carditemName"));
					if (StringUtils.isEmpty(rs.getString("cardformula1"))) {
						detailItem.setFname(rs.getString("carditemName"));
					} else {
						detailItem.setFname(rs.getString("cardformula1"));
					}
					orderTemplate.addDetailItem(detailItem);
				}
			}
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return orderTemplate;
	}

	/**
	 * Same template read with its own fixed CardNum and VT_ID; here the detail name is set only
	 * through the formula-or-item-name choice.
	 */
	public OrderTemplate getSaleTemplate(String accId, String accYear)
			throws Exception {
		OrderTemplate orderTemplate = new OrderTemplate();

		Connection conn = this.session.connection();

		String db = accountDb(accId, accYear);
		StringBuffer hSql = new StringBuffer("SELECT a.*,c.*,b.* FROM "
				+ db + ".dbo.VoucherTemplates a INNER JOIN");
		hSql.append(" " + db
				+ ".dbo.VoucherItems b ON a.VT_ID = b.VT_ID INNER JOIN");
		hSql.append(" " + db
				+ ".dbo.Vouchers c ON a.VT_CardNumber = c.CardNumber");
		hSql.append(" Where b.CardNum='17' and b.VT_ID='95' and b.showit=1 Order by CardSection,tabindex,CoY");
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(hSql.toString());
			while (rs.next()) {
				String itemType = rs.getString("cardsection");
				// Argument order is swapped relative to the voucher readers, which changes nothing
				// since equalsIgnoreCase is symmetric and accepts null.
				if (StringUtils.equalsIgnoreCase("t", itemType)) {
					MainItem mainItem = new MainItem();
					mainItem.setCox(rs.getString("cox"));
					mainItem.setCoy(rs.getString("coy"));
					mainItem.setIwidth(rs.getInt("width"));
					mainItem.setFindex(rs.getInt("tabindex"));
					mainItem.setFieldName(rs.getString("fieldName"));
					mainItem.setFieldType(rs.getInt("fieldtype"));
					if (StringUtils.isEmpty(rs.getString("cardformula1"))) {
						mainItem.setFname(rs.getString("carditemName"));
					} else {
						mainItem.setFname(rs.getString("cardformula1"));
					}
					orderTemplate.addMainItem(mainItem);
				} else if (StringUtils.equalsIgnoreCase("b", itemType)) {
					DetailItem detailItem = new DetailItem();
					detailItem.setFieldName(rs.getString("fieldName"));
					detailItem.setFindex(rs.getInt("tabindex"));
					detailItem.setFieldType(rs.getInt("fieldtype"));
					if (StringUtils.isEmpty(rs.getString("cardformula1"))) {
						detailItem.setFname(rs.getString("carditemName"));
					} else {
						detailItem.setFname(rs.getString("cardformula1"));
					}
					orderTemplate.addDetailItem(detailItem);
				}
			}
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return orderTemplate;
	}

	/**
	 * Same template read again, with its own fixed CardNum and VT_ID in the filter.
	 */
	public OrderTemplate getQuSaleTemplate(String accId, String accYear)
			throws Exception {
		OrderTemplate orderTemplate = new OrderTemplate();

		Connection conn = this.session.connection();

		String db = accountDb(accId, accYear);
		StringBuffer hSql = new StringBuffer("SELECT a.*,c.*,b.* FROM "
				+ db + ".dbo.VoucherTemplates a INNER JOIN");
		hSql.append(" " + db
				+ ".dbo.VoucherItems b ON a.VT_ID = b.VT_ID INNER JOIN");
		hSql.append(" " + db
				+ ".dbo.Vouchers c ON a.VT_CardNumber = c.CardNumber");
		hSql.append(" Where b.CardNum='16' and b.VT_ID='8048' and b.showit=1 Order by CardSection,tabindex,CoY");

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(hSql.toString());
			while (rs.next()) {
				String itemType = rs.getString("cardsection");
				if (StringUtils.equalsIgnoreCase("t", itemType)) {
					MainItem mainItem = new MainItem();
					mainItem.setCox(rs.getString("cox"));
					mainItem.setCoy(rs.getString("coy"));
					mainItem.setIwidth(rs.getInt("width"));
					mainItem.setFindex(rs.getInt("tabindex"));
					mainItem.setFieldName(rs.getString("fieldName"));
					mainItem.setFieldType(rs.getInt("fieldtype"));

					if (StringUtils.isEmpty(rs.getString("cardformula1"))) {
						mainItem.setFname(rs.getString("carditemName"));
					} else {
						mainItem.setFname(rs.getString("cardformula1"));
					}
					orderTemplate.addMainItem(mainItem);
				} else if (StringUtils.equalsIgnoreCase("b", itemType)) {
					DetailItem detailItem = new DetailItem();
					detailItem.setFieldName(rs.getString("fieldName"));
					detailItem.setFindex(rs.getInt("tabindex"));
					detailItem.setFieldType(rs.getInt("fieldtype"));

					if (StringUtils.isEmpty(rs.getString("cardformula1"))) {
						detailItem.setFname(rs.getString("carditemName"));
					} else {
						detailItem.setFname(rs.getString("cardformula1"));
					}

					orderTemplate.addDetailItem(detailItem);
				}
			}
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return orderTemplate;
	}

	/**
	 * Builds one VoucherForm per pending PO_Pomain order and fills it with the columns named by
	 * voucherTemplate; a template with no items yields forms with no field values.
	 */
	public List<VoucherForm> getVoucherForm(String accId, String accYear,
			OrderTemplate voucherTemplate) throws Exception {

		List<VoucherForm> forms = new ArrayList<VoucherForm>();
		// The query returns at most 100 orders, highest poid first, still marked coutcontrol '是'
		// and with no verify date. The inner join to UA_User replaces the maker's name with its
		// cuser_id and skips any order whose maker name has no user row.
		Connection conn = this.session.connection();

		/** 取出审核标识为【否】，未关闭【为空】，未审核【时间为空】的订单 **/
		String sql1 = "select top 100 a.poid,b.cuser_id as cmaker,a.cpoid from " + accountDb(accId, accYear)
				+ ".dbo.PO_Pomain a " + " inner join ufsystem.dbo.UA_User b on a.cmaker = b.cuser_name "
				+ " where a.coutcontrol ='是' and isnull(a.cVerifier,'') = '' and isnull(a.ccloser,'') = '' and a.dcoutveriddate is null order by a.poid desc ";
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement headerStmt = null;
		PreparedStatement bodyStmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql1);
			while (rs.next()) {
				VoucherForm voucherForm = new VoucherForm();
				// FCode holds poid, which is later bound into the header and body lookups; cCode
				// keeps cpoid.
				voucherForm.setFCode(rs.getString("poid"));
				voucherForm.setT6Account(rs.getString("cmaker"));
				voucherForm.setcCode(rs.getString("cpoid"));
				voucherForm.setAccId(accId);
				voucherForm.setAccYear(accYear);

				forms.add(voucherForm);
			}
			// The lookups are prepared once, after the first result set has been read to the end,
			// and reused for every form by rebinding their single parameter.
			String db = accountDb(accId, accYear);
			headerStmt = conn.prepareStatement(new StringBuilder("select * from ").append(db)
					.append(".dbo.zpurpoheader a where a.POID=?").toString());
			bodyStmt = conn.prepareStatement(new StringBuilder("Select * From ").append(db)
					.append(".dbo.zPurpotail a Where a.POID = ?").toString());
			for (VoucherForm form : forms) {
				String fCode = form.getFCode();
				headerStmt.setString(1, fCode);
				// Each header row adds one value per main item, keyed by column name; if the
				// header view has no row for this poid the form gets no main values.
				rs = headerStmt.executeQuery();

				while (rs.next()) {
					String strFieldName = "";
					for (MainItem item : voucherTemplate.getMainItems()) {
						String fieldName = item.getFieldName();
						try {
							// When fieldType is not 4 the value is getObject(...).toString(). A
							// SQL NULL makes getObject return null, and the NullPointerException,
							// like the SQLException of a missing column or a null fieldType, lands
							// in the catch and stores "".
							if (item.getFieldType().intValue() != 4) {
								strFieldName = rs.getObject(fieldName).toString();
							} else {
								// fieldType 4 goes through getDouble, which yields 0 for NULL, so
								// an empty cell becomes "0.00" here rather than "".
								Double dValue = rs.getDouble(fieldName);
								BigDecimal original = new BigDecimal(dValue.doubleValue());
								// Mode 5 is BigDecimal.ROUND_HALF_DOWN at scale 2: 12.5 becomes
								// "12.50" and 0.125, exact in binary, becomes "0.12"; a decimal
								// the double cannot hold exactly is rounded from its binary value.
								BigDecimal result = original.setScale(2, 5);
								strFieldName = result.toString();
							}
						} catch (Exception e) {
							strFieldName = "";
						}
						form.addMainFieldValues(fieldName, strFieldName);
					}
				}
				// Every body row becomes its own DetailRow with one column per detail item, in the
				// order getDetailItems returns them.
				bodyStmt.setString(1, fCode);
				rs = bodyStmt.executeQuery();
				// strTemp is assigned for every item, in the try or in the catch, so no value
				// carries over from one column or row to the next.
				String strTemp = "";
				while (rs.next()) {
					DetailRow detailRow = new DetailRow();

					for (DetailItem detailItem : voucherTemplate.getDetailItems()) {
						String fieldName = detailItem.getFieldName();
						try {
							if (detailItem.getFieldType().intValue() != 4) {
								strTemp = rs.getObject(fieldName).toString();
							} else {
								Double dValue = rs.getDouble(fieldName);
								BigDecimal original = new BigDecimal(dValue.doubleValue());
								BigDecimal result = original.setScale(2, 5);
								strTemp = result.toString();
							}
						} catch (Exception e) {
							strTemp = "";
						}
						detailRow.addDetailColumn(fieldName, strTemp);
					}
					form.addDetailRow(detailRow);
				}
			}
		} finally {
			// Each close sits in its own try so one failure does not stop the others; the prepared
			// statements are null-checked because they exist only once the first query has
			// succeeded.
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				if (headerStmt != null)
					headerStmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				if (bodyStmt != null)
					bodyStmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return forms;
	}

	/*
	 * 采购申请单
	 */
	public List<VoucherForm> getPuVoucherForm(String accId, String accYear,
			OrderTemplate voucherTemplate) throws Exception {

		// Same flow as getVoucherForm but over pu_appvouch, taking FCode from id and cCode from
		// ccode, and reading the pu_AppHead and pu_AppBody views by that id.
		List<VoucherForm> forms = new ArrayList<VoucherForm>();
		// The query keeps at most 100 rows, highest id first, with the same coutcontrol, verifier,
		// closer and verify-date tests as the other form readers, and only for makers found in
		// UA_User.
		Connection conn = this.session.connection();

		/** 取出审核标识为【否】，未关闭【为空】，未审核【时间为空】的订单 **/
		String sql1 = "select top 100 a.id,b.cuser_id as cmaker,a.ccode from " + accountDb(accId, accYear) + ".dbo.pu_appvouch a"
				+ "  inner join ufsystem.dbo.UA_User b on a.cmaker = b.cuser_name "
				+ " where a.coutcontrol ='是' and isnull(a.cVerifier,'') = '' and isnull(a.ccloser,'') = '' and a.dcoutveriddate is null order by a.id desc";
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement headerStmt = null;
		PreparedStatement bodyStmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql1);
			while (rs.next()) {
				VoucherForm voucherForm = new VoucherForm();
				voucherForm.setFCode(rs.getString("id"));
				voucherForm.setT6Account(rs.getString("cmaker"));
				voucherForm.setcCode(rs.getString("ccode"));
				voucherForm.setAccId(accId);
				voucherForm.setAccYear(accYear);

				forms.add(voucherForm);
			}
			String db = accountDb(accId, accYear);
			headerStmt = conn.prepareStatement(new StringBuilder("select * from ").append(db)
					.append(".dbo.pu_AppHead a where a.ID=?").toString());
			bodyStmt = conn.prepareStatement(new StringBuilder("Select * From ").append(db)
					.append(".dbo.pu_AppBody a Where a.id = ?").toString());
			for (VoucherForm form : forms) {
				String fCode = form.getFCode();
				headerStmt.setString(1, fCode);

				rs = headerStmt.executeQuery();
				while (rs.next()) {
					for (MainItem item : voucherTemplate.getMainItems()) {
						String fieldName = item.getFieldName();
						// Reset for each item; each branch assigns it before addMainFieldValues
						// runs.
						String strFieldName = "";
						try {
							// Conversion follows getVoucherForm: a NULL or missing column gives ""
							// unless fieldType is 4, which gives a two-decimal number with 0 for
							// NULL.
							if (item.getFieldType().intValue() != 4) {
								strFieldName = rs.getObject(fieldName).toString();
							} else {
								Double dValue = rs.getDouble(fieldName);
								BigDecimal original = new BigDecimal(dValue.doubleValue());
								BigDecimal result = original.setScale(2, 5);
								strFieldName = result.toString();
							}
						} catch (Exception e) {
							strFieldName = "";
						}
						form.addMainFieldValues(fieldName, strFieldName);
					}
				}
				bodyStmt.setString(1, fCode);
				rs = bodyStmt.executeQuery();
				String strTemp = "";
				while (rs.next()) {
					DetailRow detailRow = new DetailRow();

					for (DetailItem detailItem : voucherTemplate.getDetailItems()) {
						String fieldName = detailItem.getFieldName();
						try {
							if (detailItem.getFieldType().intValue() != 4) {
								strTemp = rs.getObject(fieldName).toString();
							} else {
								Double dValue = rs.getDouble(fieldName);
								BigDecimal original = new BigDecimal(dValue.doubleValue());
								BigDecimal result = original.setScale(2, 5);
								strTemp = result.toString();
							}
						} catch (Exception e) {
							strTemp = "";
						}
						detailRow.addDetailColumn(fieldName, strTemp);
					}
					form.addDetailRow(detailRow);
				}
			}
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				if (headerStmt != null)
					headerStmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				if (bodyStmt != null)
					bodyStmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return forms;
	}

	/**
	 * Reads up to 100 pending SO_SOmain orders into SaleForm objects, taking FCode from id and
	 * cCode from csocode, then fills them from the SaleOrderQ header and SaleOrderSQ body views.
	 */
	public List<SaleForm> getSaleForm(String accId, String accYear,
			OrderTemplate voucherTemplate) throws Exception {

		List<SaleForm> forms = new ArrayList<SaleForm>();
		// The order filter, the 100-row limit, the newest-first order and the UA_User join match
		// the other form readers.
		Connection conn = this.session.connection();

		/** 取出审核标识为【否】，未关闭【为空】，未审核【时间为空】的订单 **/
		String sql1 = "select top 100 a.id,b.cuser_id as cmaker,a.csocode from " + accountDb(accId, accYear)
				+ ".dbo.SO_SOmain a "
				+ " inner join ufsystem.dbo.UA_User b on a.cmaker = b.cuser_name "
				+ " where a.coutcontrol ='是' and isnull(a.cVerifier,'') = '' and isnull(a.ccloser,'') = '' and a.dcoutveriddate is null order by a.id desc";
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement headerStmt = null;
		PreparedStatement bodyStmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql1);
			while (rs.next()) {
				SaleForm saleForm = new SaleForm();
				saleForm.setFCode(rs.getString("id"));
				saleForm.setT6Account(rs.getString("cmaker"));
				saleForm.setcCode(rs.getString("csocode"));
				saleForm.setAccId(accId);
				saleForm.setAccYear(accYear);

				forms.add(saleForm);
			}
			String db = accountDb(accId, accYear);
			headerStmt = conn.prepareStatement(new StringBuilder("select * from ").append(db)
					.append(".dbo.SaleOrderQ a where a.id=?").toString());
			bodyStmt = conn.prepareStatement(new StringBuilder("Select * From ").append(db)
					.append(".dbo.SaleOrderSQ a Where a.id = ?").toString());
			for (SaleForm form : forms) {
				// The id bound to the header lookup is reused for the body lookup, so both views
				// are matched on their id column.
				String id = form.getFCode();
				headerStmt.setString(1, id);
				rs = headerStmt.executeQuery();
				while (rs.next()) {
					for (MainItem item : voucherTemplate.getMainItems()) {
						String fieldName = item.getFieldName();
						String strFieldName = "";
						try {
							if (item.getFieldType().intValue() != 4) {
								strFieldName = rs.getObject(fieldName)
										.toString();
							} else {
								Double dValue = rs.getDouble(fieldName);
								BigDecimal original = new BigDecimal(dValue
										.doubleValue());
								// Half-down rounding at two decimals, as in getVoucherForm: 0.125
								// gives "0.12".
								BigDecimal result = original.setScale(2, 5);
								strFieldName = result.toString();
							}
						} catch (Exception e) {
							strFieldName = "";
						}
						form.addMainFieldValues(fieldName, strFieldName);
					}
				}
				bodyStmt.setString(1, id);
				rs = bodyStmt.executeQuery();
				String strTemp = "";
				while (rs.next()) {
					DetailRow detailRow = new DetailRow();

					for (DetailItem detailItem : voucherTemplate.getDetailItems()) {
						String fieldName = detailItem.getFieldName();
						try {
							if (detailItem.getFieldType().intValue() != 4) {
								strTemp = rs.getObject(fieldName).toString();
							} else {
								Double dValue = rs.getDouble(fieldName);
								BigDecimal original = new BigDecimal(dValue.doubleValue());
								BigDecimal result = original.setScale(2, 5);
								strTemp = result.toString();
							}
						} catch (Exception e) {
							strTemp = "";
						}
						detailRow.addDetailColumn(fieldName, strTemp);
					}
					form.addDetailRow(detailRow);
				}
			}
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				if (headerStmt != null)
					headerStmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				if (bodyStmt != null)
					bodyStmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return forms;
	}

	/**
	 * Lists every row of ua_account, unfiltered, as a T6Param holding account id and year as
	 * strings. The table name carries no database prefix, so it is resolved in whatever database
	 * the session's connection is using.
	 */
	public List<T6Param> getT6ParamList() throws Exception {

		List<T6Param> params = new ArrayList<T6Param>();
		Connection conn = this.session.connection();

		String sql1 = "select cacc_id,iyear from ua_account";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql1);
			while (rs.next()) {
				T6Param t6param = new T6Param();
				t6param.setAcct_id(rs.getString("cacc_id"));
				// getString returns iyear as text even if the column is numeric.
				t6param.setAcct_year(rs.getString("iyear"));

				params.add(t6param);
			}
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return params;
	}

	/**
	 * Reads up to 100 pending sa_quomain rows into SaleForm objects, taking FCode from id and
	 * cCode from ccode, then fills them from the SA_QuoHead and SA_QuoBody views.
	 */
	public List<SaleForm> getQuSaleForm(String accId, String accYear,
			OrderTemplate voucherTemplate) throws Exception {

		List<SaleForm> forms = new ArrayList<SaleForm>();
		Connection conn = this.session.connection();

		/** 取出审核标识为【否】，未关闭【为空】，未审核【时间为空】的订单 **/
		String sql1 = new StringBuilder("select top 100 a.id,b.cuser_id as cmaker,a.ccode from ").append(accountDb(accId, accYear)).append(".dbo.sa_quomain a ")
				.append(" inner join ufsystem.dbo.UA_User b on a.cmaker = b.cuser_name ")
				.append(" where  a.coutcontrol ='是' and isnull(a.cVerifier,'') = '' and isnull(a.ccloser,'') = '' and a.dcoutveriddate is null order by a.id desc ")
				.toString();
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement headerStmt = null;
		PreparedStatement bodyStmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql1);
			while (rs.next()) {
				SaleForm saleForm = new SaleForm();
				saleForm.setFCode(rs.getString("id"));
				saleForm.setT6Account(rs.getString("cmaker"));
				saleForm.setcCode(rs.getString("ccode"));
				saleForm.setAccId(accId);
				saleForm.setAccYear(accYear);

				forms.add(saleForm);
			}
			String db = accountDb(accId, accYear);
			headerStmt = conn.prepareStatement(new StringBuilder("select * from ").append(db)
					.append(".dbo.SA_QuoHead a where a.id=?").toString());
			bodyStmt = conn.prepareStatement(new StringBuilder("Select * From ").append(db)
					.append(".dbo.SA_QuoBody a Where a.id = ?").toString());
			for (SaleForm form : forms) {
				String id = form.getFCode();
				headerStmt.setString(1, id);

				rs = headerStmt.executeQuery();
				while (rs.next()) {
					for (MainItem item : voucherTemplate.getMainItems()) {
						String fieldName = item.getFieldName();
						String strFieldName = "";
						try {
							// Same conversion as the other form readers: "" for NULL or a missing
							// column, a two-decimal string for fieldType 4.
							if (item.getFieldType().intValue() != 4)
								strFieldName = rs.getObject(fieldName).toString();
							else {
								Double dValue = rs.getDouble(fieldName);
								BigDecimal original = new BigDecimal(dValue
										.doubleValue());
								BigDecimal result = original.setScale(2, 5);
								strFieldName = result.toString();
							}
						} catch (Exception e) {
							strFieldName = "";
						}

						form.addMainFieldValues(fieldName, strFieldName);
					}
				}
				bodyStmt.setString(1, id);
				rs = bodyStmt.executeQuery();
				String strTemp = "";
				while (rs.next()) {
					DetailRow detailRow = new DetailRow();

					// One DetailRow per SA_QuoBody row, with a column for each detail item of the
					// template.
					for (DetailItem detailItem : voucherTemplate
							.getDetailItems()) {
						String fieldName = detailItem.getFieldName();
						try {
							if (detailItem.getFieldType().intValue() != 4)
								strTemp = rs.getObject(fieldName).toString();
							else {
								Double dValue = rs.getDouble(fieldName);
								BigDecimal original = new BigDecimal(dValue
										.doubleValue());
								BigDecimal result = original.setScale(2, 5);
								strTemp = result.toString();
							}
						} catch (Exception e) {
							strTemp = "";
						}
						detailRow.addDetailColumn(fieldName, strTemp);
					}
					form.addDetailRow(detailRow);
				}
			}
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				if (headerStmt != null)
					headerStmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				if (bodyStmt != null)
					bodyStmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return forms;
	}

	/**
	 * Writes desc into coutstatus of one SO_SOmain row. With state false it also sets coutcontrol
	 * to '否', which takes the order out of getSaleForm, whose query needs '是'. The where clause
	 * matches only rows still at '是', so a repeat call on a cleared order updates nothing and
	 * raises no error.
	 */
	public void updateSaleForm(String accId, String accYear, String id,
			boolean state, String desc) throws SQLException {
		Connection conn = this.session.connection();
		String sql1 = "";
		PreparedStatement stmt = null;
		if (state)
			sql1 = new StringBuilder("update ").append(accountDb(accId, accYear))
					.append(".dbo.SO_SOmain set coutstatus=? where coutcontrol ='是' and id=?").toString();
		else {
			sql1 = new StringBuilder("update ").append(accountDb(accId, accYear))
					.append(".dbo.SO_SOmain set coutstatus=?,coutcontrol ='否' where coutcontrol ='是' and id=?").toString();
		}
		try {
			stmt = conn.prepareStatement(sql1);
			// Parameter 1 is the status text and parameter 2 the order id, matching the
			// placeholder order in both SQL variants.
			stmt.setString(1, desc);
			stmt.setString(2, id);
			stmt.execute();
			// Connection.commit ends the whole current transaction of the session's connection,
			// not only this update.
			conn.commit();
		} finally {
			try {
				// If prepareStatement failed, stmt is still null and this close only logs the
				// resulting failure while the SQLException propagates.
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}

	/**
	 * Same status write as updateSaleForm, applied to sa_quomain, the table getQuSaleForm reads.
	 */
	public void updateQuSaleForm(String accId, String accYear, String id,
			boolean state, String desc) throws SQLException {
		Connection conn = this.session.connection();
		String sql1 = "";
		PreparedStatement stmt = null;
		if (state)
			sql1 = new StringBuilder("update ").append(accountDb(accId, accYear))
					.append(".dbo.sa_quomain set coutstatus =? where coutcontrol ='是' and id=?").toString();
		else {
			sql1 = new StringBuilder("update ").append(accountDb(accId, accYear))
					.append(".dbo.sa_quomain set coutstatus=?,coutcontrol ='否' where coutcontrol ='是' and id=?").toString();
		}
		try {
			stmt = conn.prepareStatement(sql1);
			stmt.setString(1, desc);
			stmt.setString(2, id);
			stmt.execute();
			conn.commit();
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}

	/**
	 * Picks the main table from orderBase's fType and writes strMemo into coutstatus of the row
	 * given by getOrderId. With hasFinish false the maker is copied into ccloser; with hasFinish
	 * true the server time goes into dcoutveriddate and the maker into coutverifier. Either change
	 * makes the row fail the empty-closer or null-date test of the get*Form queries, so it is not
	 * fetched again.
	 */
	public void updateAuditOrderForm(OrderBase orderBase, boolean hasFinish, String strMemo) {
		String sql1 = "";
		Connection conn = this.session.connection();
		PreparedStatement stmt = null;

		int ftype = orderBase.getfType();

		// SALE maps to SO_SOmain, VOUCHER to PO_Pomain keyed by poid, PUVOUCHER to pu_appvouch and
		// QUSALE to sa_quomain, the same tables the four form readers select from.
		if (ftype == Constants.T6_ORDER_TYPE_SALE.intValue()) {
			if (!hasFinish) {
				sql1 = new StringBuilder("update ")
						.append(accountDb(orderBase.getAccId(), orderBase.getAccYear()))
						.append(".dbo.SO_SOmain set coutstatus =?,ccloser=cmaker where coutcontrol ='是' and id=?")
						.toString();
				try {
					stmt = conn.prepareStatement(sql1);
					stmt.setString(1, strMemo);
					stmt.setString(2, orderBase.getOrderId());
				} catch (SQLException e) {
					// A failure while preparing or binding is rethrown unchecked, since this
					// method declares no checked exceptions.
					throw new RuntimeException(e);
				}
			} else {
				sql1 = new StringBuilder("update ")
						.append(accountDb(orderBase.getAccId(), orderBase.getAccYear()))
						.append(".dbo.SO_SOmain set coutstatus =?,dcoutveriddate=getDate(),coutverifier=cmaker where coutcontrol ='是' and id=?")
						.toString();
				try {
					stmt = conn.prepareStatement(sql1);
					stmt.setString(1, strMemo);
					stmt.setString(2, orderBase.getOrderId());
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}

		} else if (ftype == Constants.T6_ORDER_TYPE_VOUCHER.intValue()) {
			if (!hasFinish) {
				sql1 = new StringBuilder("update ")
						.append(accountDb(orderBase.getAccId(), orderBase.getAccYear()))
						.append(".dbo.PO_Pomain set coutstatus =?,ccloser=cmaker where coutcontrol ='是' and poid=?")
						.toString();
				try {
					stmt = conn.prepareStatement(sql1);
					stmt.setString(1, strMemo);
					stmt.setString(2, orderBase.getOrderId());
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			} else {
				sql1 = new StringBuilder("update ")
						.append(accountDb(orderBase.getAccId(), orderBase.getAccYear()))
						.append(".dbo.PO_Pomain set coutstatus =?,dcoutveriddate=getDate(),coutverifier=cmaker where coutcontrol ='是' and poid=?")
						.toString();
				try {
					stmt = conn.prepareStatement(sql1);
					stmt.setString(1, strMemo);
					stmt.setString(2, orderBase.getOrderId());
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		} else if (ftype == Constants.T6_ORDER_TYPE_PUVOUCHER.intValue()) {
			if (!hasFinish) {
				sql1 = new StringBuilder("update ")
						.append(accountDb(orderBase.getAccId(), orderBase.getAccYear()))
						.append(".dbo.pu_appvouch set coutstatus =?,ccloser=cmaker where coutcontrol ='是' and id=?")
						.toString();
				try {
					stmt = conn.prepareStatement(sql1);
					stmt.setString(1, strMemo);
					stmt.setString(2, orderBase.getOrderId());
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			} else {
				sql1 = new StringBuilder("update ")
						.append(accountDb(orderBase.getAccId(), orderBase.getAccYear()))
						.append(".dbo.pu_appvouch set coutstatus =?,dcoutveriddate=getDate(),coutverifier=cmaker where coutcontrol ='是' and id=?")
						.toString();
				try {
					stmt = conn.prepareStatement(sql1);
					stmt.setString(1, strMemo);
					stmt.setString(2, orderBase.getOrderId());
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		} else if (ftype == Constants.T6_ORDER_TYPE_QUSALE.intValue()) {
			if (!hasFinish) {
				sql1 = new StringBuilder("update ")
						.append(accountDb(orderBase.getAccId(), orderBase.getAccYear()))
						.append(".dbo.sa_quomain set coutstatus =?,ccloser=cmaker where coutcontrol ='是' and  id=?")
						.toString();
				try {
					stmt = conn.prepareStatement(sql1);
					stmt.setString(1, strMemo);
					stmt.setString(2, orderBase.getOrderId());
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			} else {
				sql1 = new StringBuilder("update ").append(accountDb(orderBase.getAccId(), orderBase.getAccYear()))
						.append(".dbo.sa_quomain set coutstatus =?,dcoutveriddate=getDate(),coutverifier=cmaker where coutcontrol ='是' and id=?")
						.toString();
				try {
					stmt = conn.prepareStatement(sql1);
					stmt.setString(1, strMemo);
					stmt.setString(2, orderBase.getOrderId());
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}

		}
		// Unlike preparation, a failure of execute or commit is only logged, so the caller
		// receives no exception when the update does not happen.
		try {
			stmt.execute();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}

	/**
	 * Same status write as updateSaleForm, applied to pu_appvouch, the table getPuVoucherForm
	 * reads.
	 */
	public void updatePuVoucherForm(String accId, String accYear, String id,
			boolean state, String desc) throws SQLException {
		Connection conn = this.session.connection();
		String sql1 = "";
		PreparedStatement stmt = null;
		if (state)
			sql1 = new StringBuilder("update ").append(accountDb(accId, accYear))
					.append(".dbo.pu_appvouch set coutstatus =? where coutcontrol ='是' and id=?").toString();
		else {
			sql1 = new StringBuilder("update ").append(accountDb(accId, accYear))
					.append(".dbo.pu_appvouch set coutstatus=?,coutcontrol ='否' where coutcontrol ='是' and id=?").toString();
		}
		try {
			stmt = conn.prepareStatement(sql1);
			stmt.setString(1, desc);
			stmt.setString(2, id);
			stmt.execute();
			conn.commit();
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}

	/**
	 * Same status write on PO_Pomain, matched on poid rather than id, which is the key
	 * getVoucherForm stores in FCode.
	 */
	public void updateVoucherForm(String accId, String accYear, String id,
			boolean state, String desc) throws SQLException {
		Connection conn = this.session.connection();
		String sql1 = "";
		PreparedStatement stmt = null;
		if (state)
			sql1 = new StringBuilder("update ").append(accountDb(accId, accYear))
					.append(".dbo.PO_Pomain set coutstatus=? where coutcontrol ='是' and poid=?").toString();
		else {
			sql1 = new StringBuilder("update ").append(accountDb(accId, accYear))
					.append(".dbo.PO_Pomain set coutstatus=?,coutcontrol ='否' where coutcontrol ='是' and poid=?").toString();
		}

		try {
			stmt = conn.prepareStatement(sql1);
			stmt.setString(1, desc);
			stmt.setString(2, id);

			stmt.execute();
			conn.commit();
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}

	/**
	 * Runs the HQL query from OrderBase through the session, returning every mapped OrderBase with
	 * no filter; the cast is unchecked because Query.list returns a raw List.
	 */
	public List<OrderBase> getOrderBaseList() {
		String hql = new String("from OrderBase");
		Query query = this.session.createQuery(hql);
		return (List<OrderBase>) query.list();
	}

	/**
	 * Reads bEAControl for four ea_object rows and turns each value of 0 into a true flag on a new
	 * OrderControl: 01 sets hasPuVoucher, 02 hasVoucher, 03 hasSale and 20 hasQuSale. A missing
	 * row or a nonzero value leaves that flag at OrderControl's own default.
	 */
	public OrderControl getEAcontrol(String accId, String accYear)
			throws SQLException {
		Connection conn = this.session.connection();

		String hSql = new StringBuilder("select eao_id,bEAControl from ").append(accountDb(accId, accYear))
				.append(".dbo.ea_object WHERE eao_id in ('01','02','03','20')").toString();
		Statement stmt = null;
		ResultSet rs = null;

		OrderControl orderControl = new OrderControl();

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(hSql.toString());
			while (rs.next()) {
				if (StringUtils.equals(rs.getString("eao_id"), "01")) {
					// getInt returns 0 for a SQL NULL, so a NULL bEAControl also sets the flag.
					if (rs.getInt("bEAControl") == 0) {
						orderControl.setHasPuVoucher(true);
					}
				} else if (StringUtils.equals(rs.getString("eao_id"), "02")) {
					if (rs.getInt("bEAControl") == 0) {
						orderControl.setHasVoucher(true);
					}
				} else if (StringUtils.equals(rs.getString("eao_id"), "03")) {
					if (rs.getInt("bEAControl") == 0) {
						orderControl.setHasSale(true);
					}
				} else if (StringUtils.equals(rs.getString("eao_id"), "20")) {
					if (rs.getInt("bEAControl") == 0) {
						orderControl.setHasQuSale(true);
					}
				}
			}
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return orderControl;
	}
}
