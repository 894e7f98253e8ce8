-- Seed of the T6 ERP stand-in (net.sourceforge.jtds.jdbc.Driver, H2 in MSSQLServer mode), run by
-- every connection: each table is created and filled only when it is missing. Only the tables and
-- columns that E3 reads and writes (model/t TemplateDao and T6MessageDao, console ServerInitor).
-- Every T6 database (ufsystem, [ufdata_<account>_<year>]) is this one schema dbo. Data: account
-- 001 of 2012, T6 user demo (name 演示), one pending document of each kind that demo made.
CREATE SCHEMA IF NOT EXISTS DBO;
SET SCHEMA DBO;

-- ufsystem
CREATE TABLE IF NOT EXISTS UA_User(cUser_Id NVARCHAR(20), cUser_Name NVARCHAR(40))
	AS SELECT * FROM (VALUES ('demo', '演示'));
CREATE TABLE IF NOT EXISTS UA_Account(cAcc_Id NVARCHAR(3), iYear INT)
	AS SELECT * FROM (VALUES ('001', 2012));
CREATE TABLE IF NOT EXISTS UA_Period(cAcc_Id NVARCHAR(3), iYear INT, bIsDelete BIT)
	AS SELECT * FROM (VALUES ('001', 2012, 0), ('002', 2011, 1));
CREATE TABLE IF NOT EXISTS UA_Message(cReceiver NVARCHAR(20), nMsgType INT, cMsgTitle NVARCHAR(200),
	dSend DATETIME, bHasRead BIT, nUrgent INT)
	AS SELECT * FROM (VALUES
	('demo', 8888, '请审核采购订单0000000001', '2012-03-05 10:00:00', 0, 1),
	('demo', 0, '下午三点开会', '2012-03-05 11:00:00', 0, 0),
	('demo', 1000, '请购单0000000001已审批', '2012-03-04 09:00:00', 1, 1),
	('', 9980, '打印机库存低于安全库存', '2012-03-05 08:00:00', 0, 1));

-- ufdata_001_2012: settings
CREATE TABLE IF NOT EXISTS AccInformation(cSysID NVARCHAR(2), cName NVARCHAR(50), cValue NVARCHAR(100))
	AS SELECT * FROM (VALUES ('SA', 'bSOSOMainOutCheck', 'true'), ('SA', 'bSAQuoMainOutCheck', 'true'),
	('PU', 'bPOPomainOutCheck', 'true'), ('PU', 'bPUAppVouchOutCheck', 'true'));
CREATE TABLE IF NOT EXISTS EA_Object(eao_id NVARCHAR(2), bEAControl BIT)
	AS SELECT * FROM (VALUES ('01', 0), ('02', 0), ('03', 0), ('20', 0));

-- ufdata_001_2012: document templates (card 88 purchase order, 27 requisition, 17 sales order,
-- 16 quotation), sections T (header) and B (body); field type 4 is a number
CREATE TABLE IF NOT EXISTS Vouchers(CardNumber NVARCHAR(30))
	AS SELECT * FROM (VALUES ('88'), ('27'), ('17'), ('16'));
CREATE TABLE IF NOT EXISTS VoucherTemplates(VT_ID INT, VT_CardNumber NVARCHAR(30))
	AS SELECT * FROM (VALUES (23, '88'), (8046, '27'), (95, '17'), (8048, '16'));
CREATE TABLE IF NOT EXISTS VoucherItems(VT_ID INT, CardNum NVARCHAR(30), CardSection NVARCHAR(1),
	FieldName NVARCHAR(50), CardItemName NVARCHAR(50), CardFormula1 NVARCHAR(50), TabIndex INT,
	CoX INT, CoY INT, Width INT, FieldType INT, ShowIt BIT, CanDelete BIT, CanNotSelect BIT)
	AS SELECT * FROM (VALUES
	(23, '88', 'T', 'cpoid', '订单编号', '', 1, 10, 10, 120, 0, 1, 0, 0),
	(23, '88', 'T', 'dpodate', '日期', '订单日期', 2, 200, 10, 100, 0, 1, 0, 0),
	(23, '88', 'T', 'cvenname', '供应商', '', 3, 10, 40, 200, 0, 1, 0, 0),
	(23, '88', 'T', 'coutcontrol', '外部控制', '', 4, 10, 70, 60, 0, 1, 0, 1),
	(23, '88', 'T', 'coutstatus', '外部状态', '', 5, 200, 70, 200, 0, 1, 0, 1),
	(23, '88', 'T', 'coutverifier', '外部审核人', '', 6, 10, 100, 80, 0, 1, 0, 1),
	(23, '88', 'T', 'dcoutveriddate', '外部审核日期', '', 7, 200, 100, 100, 0, 1, 0, 1),
	(23, '88', 'B', 'cinvname', '存货名称', '', 1, 0, 0, 200, 0, 1, 0, 0),
	(23, '88', 'B', 'iquantity', '数量', '', 2, 0, 0, 80, 4, 1, 0, 0),
	(23, '88', 'B', 'isum', '价税合计', '', 3, 0, 0, 100, 4, 1, 0, 0),
	(8046, '27', 'T', 'ccode', '单据号', '', 1, 10, 10, 120, 0, 1, 0, 0),
	(8046, '27', 'T', 'ddate', '日期', '', 2, 200, 10, 100, 0, 1, 0, 0),
	(8046, '27', 'T', 'cdepname', '请购部门', '', 3, 10, 40, 120, 0, 1, 0, 0),
	(8046, '27', 'B', 'cinvname', '存货名称', '', 1, 0, 0, 200, 0, 1, 0, 0),
	(8046, '27', 'B', 'fquantity', '数量', '', 2, 0, 0, 80, 4, 1, 0, 0),
	(95, '17', 'T', 'csocode', '订单号', '', 1, 10, 10, 120, 0, 1, 0, 0),
	(95, '17', 'T', 'ddate', '日期', '', 2, 200, 10, 100, 0, 1, 0, 0),
	(95, '17', 'T', 'ccusname', '客户', '', 3, 10, 40, 200, 0, 1, 0, 0),
	(95, '17', 'B', 'cinvname', '存货名称', '', 1, 0, 0, 200, 0, 1, 0, 0),
	(95, '17', 'B', 'iquantity', '数量', '', 2, 0, 0, 80, 4, 1, 0, 0),
	(95, '17', 'B', 'isum', '价税合计', '', 3, 0, 0, 100, 4, 1, 0, 0),
	(8048, '16', 'T', 'ccode', '报价单号', '', 1, 10, 10, 120, 0, 1, 0, 0),
	(8048, '16', 'T', 'ddate', '日期', '', 2, 200, 10, 100, 0, 1, 0, 0),
	(8048, '16', 'T', 'ccusname', '客户', '', 3, 10, 40, 200, 0, 1, 0, 0),
	(8048, '16', 'B', 'cinvname', '存货名称', '', 1, 0, 0, 200, 0, 1, 0, 0),
	(8048, '16', 'B', 'iquantity', '数量', '', 2, 0, 0, 80, 4, 1, 0, 0),
	(8048, '16', 'B', 'isum', '报价金额', '', 3, 0, 0, 100, 4, 1, 0, 0));
CREATE TABLE IF NOT EXISTS VoucherItems_Prn(CardNum NVARCHAR(30), CardSection NVARCHAR(1),
	FieldName NVARCHAR(50), ShowIt BIT, CanDelete BIT, CanNotSelect BIT)
	AS SELECT * FROM (VALUES ('88', 'T', 'coutcontrol', 1, 0, 1), ('88', 'T', 'coutstatus', 1, 0, 1),
	('88', 'T', 'coutverifier', 1, 0, 1), ('88', 'T', 'dcoutveriddate', 1, 0, 1));

-- ufdata_001_2012: documents; coutcontrol '是' with no verifier, closer or outside verify date is
-- pending for E3 (purchase order 2 is already verified in T6)
CREATE TABLE IF NOT EXISTS PO_Pomain(POID INT, cPOID NVARCHAR(30), dPODate DATE, cVenName NVARCHAR(100),
	cMaker NVARCHAR(20), cVerifier NVARCHAR(20), cCloser NVARCHAR(20), cOutControl NVARCHAR(2),
	cOutStatus NVARCHAR(200), cOutVerifier NVARCHAR(20), dcOutVeridDate DATETIME)
	AS SELECT * FROM (VALUES
	(1, '0000000001', DATE '2012-03-05', '华光纸业', '演示', NULL, NULL, '是', NULL, NULL, NULL),
	(2, '0000000002', DATE '2012-03-06', '华光纸业', '演示', '演示', NULL, '是', NULL, NULL, NULL));
CREATE VIEW IF NOT EXISTS zpurpoheader AS SELECT * FROM PO_Pomain;
CREATE TABLE IF NOT EXISTS zPurpotail(POID INT, cInvName NVARCHAR(100), iQuantity DECIMAL(18, 4), iSum DECIMAL(18, 4))
	AS SELECT * FROM (VALUES (1, 'A4复印纸', 20, 2400.5), (1, '订书机', 5, 125.125), (2, '墨盒', 10, 1500));
CREATE TABLE IF NOT EXISTS pu_AppVouch(ID INT, cCode NVARCHAR(30), dDate DATE, cDepName NVARCHAR(50),
	cMaker NVARCHAR(20), cVerifier NVARCHAR(20), cCloser NVARCHAR(20), cOutControl NVARCHAR(2),
	cOutStatus NVARCHAR(200), cOutVerifier NVARCHAR(20), dcOutVeridDate DATETIME)
	AS SELECT * FROM (VALUES (1, '0000000001', DATE '2012-03-02', '行政部', '演示', NULL, NULL, '是', NULL, NULL, NULL));
CREATE VIEW IF NOT EXISTS pu_AppHead AS SELECT * FROM pu_AppVouch;
CREATE TABLE IF NOT EXISTS pu_AppBody(ID INT, cInvName NVARCHAR(100), fQuantity DECIMAL(18, 4))
	AS SELECT * FROM (VALUES (1, '笔记本电脑', 2));
CREATE TABLE IF NOT EXISTS SO_SOMain(ID INT, cSOCode NVARCHAR(30), dDate DATE, cCusName NVARCHAR(100),
	cMaker NVARCHAR(20), cVerifier NVARCHAR(20), cCloser NVARCHAR(20), cOutControl NVARCHAR(2),
	cOutStatus NVARCHAR(200), cOutVerifier NVARCHAR(20), dcOutVeridDate DATETIME)
	AS SELECT * FROM (VALUES (1, '0000000001', DATE '2012-03-07', '东方商贸', '演示', NULL, NULL, '是', NULL, NULL, NULL));
CREATE VIEW IF NOT EXISTS SaleOrderQ AS SELECT * FROM SO_SOMain;
CREATE TABLE IF NOT EXISTS SaleOrderSQ(ID INT, cInvName NVARCHAR(100), iQuantity DECIMAL(18, 4), iSum DECIMAL(18, 4))
	AS SELECT * FROM (VALUES (1, '打印机', 3, 4500));
CREATE TABLE IF NOT EXISTS SA_QuoMain(ID INT, cCode NVARCHAR(30), dDate DATE, cCusName NVARCHAR(100),
	cMaker NVARCHAR(20), cVerifier NVARCHAR(20), cCloser NVARCHAR(20), cOutControl NVARCHAR(2),
	cOutStatus NVARCHAR(200), cOutVerifier NVARCHAR(20), dcOutVeridDate DATETIME)
	AS SELECT * FROM (VALUES (1, '0000000001', DATE '2012-03-01', '东方商贸', '演示', NULL, NULL, '是', NULL, NULL, NULL));
CREATE VIEW IF NOT EXISTS SA_QuoHead AS SELECT * FROM SA_QuoMain;
CREATE TABLE IF NOT EXISTS SA_QuoBody(ID INT, cInvName NVARCHAR(100), iQuantity DECIMAL(18, 4), iSum DECIMAL(18, 4))
	AS SELECT * FROM (VALUES (1, '扫描仪', 1, 1800));
