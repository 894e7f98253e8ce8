/*
 * Connects to a local Firebird database and, through jTDS, to SQL Server account databases, and
 * uses them to rebuild organisation tables, keep configuration values and read or set
 * outbound-check flags. A Unit tree loaded from an Excel file by loadExcelFile is written by
 * unit2Db. It clears the HR and account tables, re-adds a fixed admin account and the root
 * enterprise row, then walks the tree depth-first on one auto-commit connection. Configuration
 * values live in a CONFIG_PARAM table that getDbInitDate creates on first read. Account id/year
 * pairs read from the UFSystem database are stored in T6_PARAM by saveT6Dbconf and read back by
 * initT6DB. Methods that take a Connection use the caller's; the others that touch a database open
 * their own and close it before returning.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.ExtraProperties;
import com.e3.console.pubsub.ImportExcelInfo;
import com.e3.console.pubsub.ServerConstants;
import com.e3.console.pubsub.ServerUtils;
import com.e3.console.pubsub.StringUtils;
import com.e3.console.pubsub.T6Account;
import com.e3.console.pubsub.Unit;
import com.e3.console.pubsub.User;
import com.e3.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

public class ServerInitor {
	private static Log log = LogFactory.getLog(ServerInitor.class);
	/**
	 * Single shared instance, created on the first getInstance call and returned on every later
	 * one.
	 */
	private static ServerInitor ServerInit = null;
	private static final String fdbClass = "org.firebirdsql.jdbc.FBDriver";
	private static final String mssqlClass = "net.sourceforge.jtds.jdbc.Driver";
	/**
	 * Read once when the class loads; with no "dialect" property it falls back to "firebird". Only
	 * "firebird" and "mssql" load a driver here; any other value loads none.
	 */
	private static String dialect;
	static{
		dialect = ExtraProperties.getInstance().get("dialect");
		if(dialect==null)
			dialect = "firebird";
		
		try {
			if("firebird".equalsIgnoreCase(dialect))
				Class.forName(fdbClass);
			else if("mssql".equalsIgnoreCase(dialect))
				Class.forName(mssqlClass);
		} catch (ClassNotFoundException e) {
			// A missing driver class is only printed, so class loading still succeeds and the
			// failure appears later when a connection is opened.
			e.printStackTrace();
		}
	}
	
	public static ServerInitor getInstance(){
		if (ServerInit == null){
			ServerInit = new ServerInitor();
		}
		return ServerInit;
	}
	private Connection getFbConn(){
		try {
			Class.forName(fdbClass);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		
		String e3Home = ServerConstants.CONSOLE_HOME;
		String dbPath = new StringBuffer(e3Home)
			.append(File.separator).append("db")
			.append(File.separator).append("E3.FDB").toString();
		
		String url = "jdbc:firebirdsql:127.0.0.1:"+ dbPath;
		String user = "SYSDBA";
		String pwd = "masterkey";
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, user, pwd);
		} catch (SQLException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}		
		return conn;
	}
	private Connection getMssqlConn(String dbserver,String dbuser,String dbpass,String dbname){
		try {
			Class.forName(mssqlClass);
		} catch (ClassNotFoundException e1) {		
			e1.printStackTrace();
		}
		StringBuffer url = new StringBuffer("jdbc:jtds:sqlserver://");	
		url.append(dbserver).append(":1433;");
		url.append("DatabaseName=").append(dbname);
		url.append("");	
		Connection con = null;
		try {
			con = DriverManager.getConnection(url.toString(), dbuser, dbpass);
			con.setAutoCommit(true);
		} catch (SQLException e) {
		}
		return con;
	}
	
	/**
	 * Always the Firebird connection, whatever the dialect property says.
	 */
	private Connection getConnection() {
		return getFbConn();
	}
	
	private Connection getT6Connection(String dbserver,String dbuser,String dbpass,String dbname){
		return getMssqlConn( dbserver, dbuser, dbpass, dbname);
	}
	
	/**
	 * Wraps a name in square brackets and doubles any closing bracket, e.g. "ufdata_001_2015"
	 * becomes "[ufdata_001_2015]" and "a]b" becomes "[a]]b]". It is used wherever an account
	 * database name is placed into SQL text.
	 */
	private static String quoteMssqlName(String name){
		return "[" + name.replace("]", "]]") + "]";
	}
	/**
	 * True only when a Firebird connection can be opened; the connection is closed right away.
	 */
	public boolean testConn(){
		Connection con = null;
		con = getConnection();
		if (con != null){
			try {
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	public boolean testT6Conn(String dbserver,String dbuser,String dbpass,String dbname){
		Connection con = null;
		con = getT6Connection(dbserver,dbuser,dbpass,dbname);
		if (con != null){
			try {
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}	
	/**
	 * Goes beyond testT6Conn by running a query on SO_SOmain. It returns false when that table or
	 * its coutcontrol column cannot be queried on the named database.
	 */
	public boolean testT6Var(String dbserver,String dbuser,String dbpass,String dbname){
		Connection con = null;
		con = getT6Connection(dbserver,dbuser,dbpass,dbname);
		if (con != null){
				String sql = "select count(coutcontrol)  from SO_SOmain";
				PreparedStatement ps;
				try {
					ps = con.prepareStatement(sql);
					ps.executeQuery();					
				} catch (SQLException e) {					
					e.printStackTrace();
					return false;
				}	
				finally{
					if (con != null) try { con.close(); } catch (SQLException e) {}
				}
			return true;
		}
		return false;
	}		
	/**
	 * Reads the distinct account id and year pairs not flagged as deleted from the UFSystem
	 * database. The list is empty when no connection opens, and it holds only the rows read before
	 * an SQL error if one occurs mid-read.
	 */
	public  List<T6Account> getT6AccList(String dbserver,String dbuser,String dbpass){
		Connection con = null;
		con = getT6Connection(dbserver,dbuser,dbpass,"UFSystem");	
		List<T6Account> t6List = new ArrayList<T6Account>();
		if (con != null){		
			try {
				String sql = "select distinct cAcc_Id,iYear from UA_period where bisdelete=0";
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rset = ps.executeQuery();
				while(rset.next()){
					T6Account t6 = new T6Account();
					t6.setAcct_Id(rset.getString(1));
					t6.setAcct_Year(rset.getInt(2));
					t6List.add(t6);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}	
			finally{
				if (con != null) try { con.close(); } catch (SQLException e) {}
			}
			return t6List;
		}
		return t6List;		
	}
	/**
	 * The stream is closed on both success and failure, and the original exception is rethrown
	 * unchanged.
	 */
	public Unit loadExcelFile(File file) throws Exception{
		InputStream excel = null;
		try{
			excel = new FileInputStream(file);
			ImportExcelInfo iei = new ImportExcelInfo();
			Unit unit = iei.loadExcell(excel);
			excel.close();
			return unit;
		}
		catch(Exception e){
			if (excel != null) excel.close();
			throw e;
		}
	}
	/**
	 * Order matters: initDB empties the tables before the enterprise row and the tree are
	 * inserted, so running this twice does not hit duplicate keys. With auto-commit on, each
	 * statement commits separately, so an exception part way through leaves the rows written up to
	 * that point.
	 */
	public void unit2Db(Unit rootUnit) throws Exception{
		Connection con = null;
		con = getConnection();
		try {
			con.setAutoCommit(true);
			this.initDB(con);
			this.saveEnterpriseInfo(con);
			this.insert2db(con,rootUnit);
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
		finally{
			if (con != null) try { con.close(); } catch (SQLException e) {}
		}
	}
	/**
	 * The unit passed in is not saved itself; only its descendants are. The walk is pre-order: a
	 * unit, then its people, then its child units. Each person adds rows to HR_USER, HR_USER_EXT,
	 * ARTICLEFAVORITE_BASE, HR_UNIT_USER, ACCOUNT_BASE and AUTHOR_GROUP_USER.
	 */
	public void insert2db(Connection con,Unit rootUnit) throws SQLException{
		for(Unit unit:rootUnit.getChildUnits()){
			this.saveUnit(con,unit);
			for(User user:unit.getChildPersons()){
				// Pinyin must be set before saveUser, which writes it into HR_USER.
				user.setPinyin(StringUtils.getChineseToPinYin(user.getfName()));
				this.saveUser(con,user);
				this.saveUnitUser(con,user);
				this.saveAccount(con,user);
				this.saveGroupUser(con, user);
			}
			if (unit.getChildUnits().size() > 0 ){
				this.insert2db(con,unit);
			}
		}
	}	
	
	public void initDB(Connection con) throws SQLException{
		Statement stm = con.createStatement();
		try {
			String sql = "delete from HR_UNIT";
			stm.execute(sql);
			sql = "delete from HR_UNIT_USER";
			stm.execute(sql);
			sql = "delete from HR_USER";
			stm.execute(sql);
			sql = "delete from ACCOUNT_BASE";
			stm.execute(sql);
			sql = "delete from AUTHOR_GROUP_USER";
			stm.execute(sql);
			// Re-adds the admin account straight after ACCOUNT_BASE is cleared, so the admin login
			// exists after every rebuild. The password column takes the stored literal as is.
			sql = "insert into ACCOUNT_BASE (fid,account,passwd,userid,state) values ('admin','admin','MDAwMDAw','admin',1)";
			stm.execute(sql);
		}
		catch(SQLException e){
			throw e;
		}
	}
	
	/**
	 * Inserts the root enterprise row with fid and fcode "0", using the configured enterprise name
	 * for both fname and nickname. editEnterpriseInfo later finds this row by the same fid.
	 */
	public void saveEnterpriseInfo(Connection con) throws SQLException, UnsupportedEncodingException{
		String sql = "insert into HR_UNIT (fid,fname,nickname,fcode,isdel) values (?,?,?,?,?)";
		try {
		    PreparedStatement ps = con.prepareStatement(sql);
		    ps.setString(1, "0");
		    ps.setString(2, ConsoleConfigure.enterpriseName);
		    ps.setString(3, ConsoleConfigure.enterpriseName);
		    ps.setString(4, "0");
		    ps.setString(5, "0");
		    ps.execute();		    
		} catch (SQLException e) {
			throw e;
		}		
	}
	public void editEnterpriseInfo() throws SQLException{
		Connection con = null;
		con = getConnection();
		String sql = "update HR_UNIT set fname=?,nickname=? where fid='0'";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1,ConsoleConfigure.enterpriseName);
			ps.setString(2,ConsoleConfigure.enterpriseName);
			ps.execute();
		} catch (SQLException e) {
			throw e;
		}
		finally{
			if (con != null) try { con.close(); } catch (SQLException e) {}
		}
	}
	

	/**
	 * isdel is written as the string "0". The method returns true or throws, never false.
	 */
	public boolean saveUnit(Connection con,Unit unit) throws SQLException{
		String sql = "insert into HR_UNIT (fid,fname,nickname,fcode,isdel,REPORTUNITID,SHOWUPPERID,MASTERUSERID) values (?,?,?,?,?,?,?,?)";
		try {
		    PreparedStatement ps = con.prepareStatement(sql);
		    ps.setString(1, unit.getfId());
		    ps.setString(2, unit.getfName());
		    ps.setString(3, unit.getfName());
		    ps.setString(4, unit.getfCode());
		    ps.setString(5, "0");
		    ps.setString(6, unit.getReportUnitId());
		    ps.setString(7, unit.getShowUpperid());
		    ps.setString(8, unit.getMasterUserId());		    
		    ps.execute();
		    return true;
		} catch (SQLException e) {
			throw e;
		}
	}
	/**
	 * Writes three rows per person: the HR_USER record with state 1, an HR_USER_EXT row with a
	 * fresh UUID and isfirst 1, and a default favourites folder with a fixed name and parentid
	 * "-1".
	 */
	public boolean saveUser(Connection con,User user) throws SQLException{
		String sql = "insert into HR_USER (fid,fname,birthday,state,ethnic,userno,mobilephone,officephone,sex,pinyin,extrainfo) values (?,?,?,?,?,?,?,?,?,?,?)";
		try {
		    PreparedStatement ps = con.prepareStatement(sql);
		    ps.setString(1, user.getfId());
		    ps.setString(2, user.getfName());
		    ps.setString(3, user.getBirthDay());
		    ps.setInt(4, 1);
		    ps.setString(5, user.getEthnic());
		    ps.setString(6, user.getUserno());
		    ps.setString(7, user.getMobilePhone());
		    ps.setString(8, user.getOfficePhone());
		    ps.setString(9, user.getSex());		    
		    ps.setString(10, user.getPinyin());
		    ps.setString(11, user.getExtraInfo());
		    ps.execute();
		    
		    sql = "insert into HR_USER_EXT (fid,userid,isfirst) values (?,?,1)";
		    ps = con.prepareStatement(sql);
		    ps.setString(1,java.util.UUID.randomUUID().toString());
		    ps.setString(2, user.getfId());
		    ps.execute();
		    
		    
		    sql = "insert into ARTICLEFAVORITE_BASE(fid,fname,parentid,userid,memo) values(?,'我的收藏','-1',?,'')";
		    ps = con.prepareStatement(sql);
		    ps.setString(1, UUID.randomUUID().toString());
		    ps.setString(2, user.getfId());
		    ps.execute();

		    return true;
		} catch (SQLException e) {
			throw e;
		}	
	}	
	/**
	 * The unit comes from the user's own getUnitID, not from the unit that insert2db is looping
	 * over. The start date is the database's current timestamp at insert time.
	 */
	public boolean saveUnitUser(Connection con,User user) throws SQLException{
		
		String sql = "insert into HR_UNIT_USER (fid,UNITID,USERID,startdate,isUsed,POSITIONID) values (?,?,?,Current_TimeStamp,?,'-1')";
		try {
		    PreparedStatement ps = con.prepareStatement(sql);
		    ps.setString(1,java.util.UUID.randomUUID().toString());
		    ps.setString(2, user.getUnitID());
		    ps.setString(3, user.getfId());
		    ps.setInt(4, 1);
		    ps.execute();
		    return true;
		} catch (SQLException e) {
			throw e;
		}	
	}	
	/**
	 * The account state is 2 when the start mode equals "E3", ignoring case, and 1 otherwise. The
	 * password is written exactly as getPasswd returns it.
	 */
	public boolean saveAccount(Connection con,User user) throws SQLException{
		String sql = "insert into ACCOUNT_BASE (fid,account,passwd,userid,state) values (?,?,?,?,?)";
		try {
		    PreparedStatement ps = con.prepareStatement(sql);
		    ps.setString(1,java.util.UUID.randomUUID().toString());
		    ps.setString(2, user.getAccount());
		    ps.setString(3, user.getPasswd());
		    ps.setString(4, user.getfId());
		    
		    if(ConsoleConfigure.startMode.equalsIgnoreCase("E3"))
		    	ps.setInt(5, 2);
		    else
		    	ps.setInt(5, 1);
		    
		    ps.execute();
		    return true;
		} catch (SQLException e) {
			throw e;
		}	
	}	
	/**
	 * Every imported person is linked to group "-1".
	 */
	public boolean saveGroupUser(Connection con,User user) throws SQLException{
		String sql = "insert into AUTHOR_GROUP_USER (fid,groupid,userid) values (?,?,?)";
		try {
		    PreparedStatement ps = con.prepareStatement(sql);
		    ps.setString(1,java.util.UUID.randomUUID().toString());
		    ps.setString(2, "-1");
		    ps.setString(3, user.getfId());
		    ps.execute();
		    return true;
		} catch (SQLException e) {
			throw e;
		}	
	}
    /**
     * When CONFIG_PARAM does not exist yet, it is created on a separate connection and "" is
     * returned. Otherwise the method returns the last 'initdate' value read, which is stored
     * encoded by saveDbInitDate, or "" when there is no row or the query fails.
     */
    public String getDbInitDate(){
    	Connection con = null;
    	con = getConnection();
    	String strInit = "";
    	// Firebird keeps unquoted table names in upper case, so the name is checked in that form.
    	if(!this.checkHasTable("CONFIG_PARAM",con)){
    		try {
				this.createParamTable();
			} catch (SQLException e) {
				e.printStackTrace();
			}
    		if (con != null) try { con.close(); } catch (SQLException e) {}
    		return strInit;
    	}
    	try {
    		String sql = "select fvalue from config_param where ftype=?";
    		PreparedStatement ps = con.prepareStatement(sql);  
    		ps.setString(1, "initdate");
    		ResultSet rset = ps.executeQuery();
    		while(rset.next()){
    			strInit = rset.getString(1);
    		}
		} catch (SQLException e) {
			strInit = "";
		}
		finally{
			if (con != null) try { con.close(); } catch (SQLException e) {}
		}
		return strInit;
    }
    /**
     * Boolean.parseBoolean gives true only for "true", ignoring case, so a missing row, a null
     * value or an SQL error all give false.
     */
    public boolean gethasReg(){
    	Connection con = null;
    	con = getConnection();
    	String strReg = "false";
    	try {
    		String sql = "select fvalue from config_param where ftype=?";
    		PreparedStatement ps = con.prepareStatement(sql);  
    		ps.setString(1, "hasReg");
    		ResultSet rset = ps.executeQuery();
    		while(rset.next()){
    			strReg = rset.getString(1);
    		}
		} catch (SQLException e) {
		}
		finally{
			if (con != null) try { con.close(); } catch (SQLException e) {}
		}
		return Boolean.parseBoolean(strReg);
    }    
    /**
     * Returns three labelled parts, each ending in ";", and leaves a part empty when its row is
     * missing. For example, only a 'toa' row with value "5" gives "<toa label>5;;;". On an SQL
     * error, the result is the failure message instead.
     */
    public String getRegCount(){
    	Connection con = null;
    	con = getConnection();
    	String strCount = "";
    	
    	String toaReg = "";
    	String timReg = "";
    	String moaReg = "";
    	try {
    		String sql = "select ftype,fvalue from config_param where ftype in('toa','tim','moa');";
    		PreparedStatement ps = con.prepareStatement(sql);  
    		ResultSet rset = ps.executeQuery();
    		while(rset.next()){
    			if(rset.getString("ftype").equals("toa")){
    				toaReg = "主应用授权：" + rset.getString("fvalue");
    			}else if(rset.getString("ftype").equals("tim")){
    				timReg = "即时通讯授权：" + rset.getString("fvalue");
    			}else if(rset.getString("ftype").equals("moa")){
    				moaReg = "手机授权：" + rset.getString("fvalue");
    			}  			
    		}
    		strCount = strCount + toaReg + ";" + timReg + ";" + moaReg + ";";
		} catch (SQLException e) {
			strCount = strCount + "授权获取失败";
		}
		finally{
			if (con != null) try { con.close(); } catch (SQLException e) {}
		}
		return strCount;
    }     
    
    /**
     * Counts rows in Firebird's RDB$RELATIONS system table with this name and no view source, so
     * views do not count. A query error leaves the count at 0 and reads as "absent". The caller's
     * connection is left open.
     */
    public boolean checkHasTable(String tablename,Connection con){
    	int itmp = 0;
    	try {
    		String sql = "SELECT COUNT(RDB$RELATION_NAME)  FROM RDB$RELATIONS  WHERE (RDB$RELATION_NAME =?) AND RDB$VIEW_SOURCE IS NULL;";
    		PreparedStatement ps = con.prepareStatement(sql);  
    		ps.setString(1, tablename);
    		ResultSet rset = ps.executeQuery();
    		while(rset.next()){
    			itmp = rset.getInt(1);
    		}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	if(itmp == 0 )  return false;
		return true;
    }
    /**
     * Uses its own connection, not the caller's. Running it when the table already exists throws,
     * and the exception is passed on.
     */
    public void createParamTable() throws SQLException{
    	Connection con2 = null;
    	con2 = getConnection();
    	String sql = "CREATE TABLE CONFIG_PARAM (FID     VARCHAR(50) NOT NULL,FTYPE   VARCHAR(50),FVALUE  VARCHAR(200),CONSTRAINT PK_CONFIG_PARAM    PRIMARY KEY (FID))";

  		PreparedStatement ps;
  		
		try {
			ps = con2.prepareStatement(sql);
			ps.execute();
	    	} catch (SQLException e) {
	  			throw e;
		}
	  	finally{
	  		if (con2 != null) try { con2.close(); } catch (SQLException e) {}
	  	}			
    }
    
    /**
     * Deletes any earlier 'initdate' row before inserting, so the value is replaced rather than
     * added to. The result is true on every path, so callers cannot use it to detect a failed
     * insert.
     */
    public boolean saveDbInitDate(String initDate){
    	Connection con = null;
    	con = getConnection();
    	String sql = "delete from config_param where ftype='initdate'";
    	try {
    		PreparedStatement ps = con.prepareStatement(sql);	
			ps.execute();
		} catch (SQLException e1) {
		}    	
		sql = "insert into config_param (fid,ftype,fvalue) values (?,?,?)";
		try {
		    PreparedStatement ps = con.prepareStatement(sql);
		    ps.setString(1,java.util.UUID.randomUUID().toString());
		    ps.setString(2,"initdate");
		    Base64.Encoder encoder = Base64.getEncoder();
		    // An empty argument stores the current time, formatted and then Base64-encoded. Any
		    // other value goes through ServerUtils.encode.
		    if(initDate.equals("")){
		    	ps.setString(3,encoder.encodeToString(ServerUtils.format(new Date(), "yyyy-MM-dd hh:mm:ss").getBytes()));
		    }else{
		    	ps.setString(3,ServerUtils.encode(initDate));
		    }
		    ps.execute();
		    return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			if (con != null) try { con.close(); } catch (SQLException e) {}
		}
    	return true;
    }
	/**
	 * Changes FILE_URI values ending in ".xm" to ".xml". It returns false only when no connection
	 * opens; a failed update still returns true.
	 */
	public boolean updateMep(){
        Connection con = getConnection();
        if (con == null) return false;
		String sql = "update MEP_SOURCE_ASSET set FILE_URI='form/navigation/nbyj.xml' where FILE_URI='form/navigation/nbyj.xm' ";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.execute();
		} catch (SQLException e) {
		}
		finally{
			if (con != null) try { con.close(); } catch (SQLException e) {}
		}
		return true;
	}
    /**
     * Replaces every T6_PARAM row with the given accounts, all sharing one server string. An SQL
     * error stops the loop and keeps the rows inserted before it, and true is returned on every
     * path.
     */
    public boolean saveT6Dbconf(List<T6Account> t6List,String acct_server){
    	Connection con = null;
    	con = getConnection();	
    	String sql = "delete from T6_PARAM ";
    	try {
    		PreparedStatement ps = con.prepareStatement(sql);	
			ps.execute();
		} catch (SQLException e1) {
		}   	
    	sql = "insert into T6_PARAM (fid,ACCT_ID,ACCT_YEAR,ACCT_SERVER) values (?,?,?,?)";
		try {
			for(T6Account t6 : t6List){
				PreparedStatement ps = con.prepareStatement(sql);
		  		ps.setString(1,java.util.UUID.randomUUID().toString());
		  		ps.setString(2,t6.getAcct_Id());
		  		ps.setInt(3, t6.getAcct_Year());
		  		ps.setString(4,acct_server);		  		
		  		ps.execute();   					
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			if (con != null) try { con.close(); } catch (SQLException e) {}
		}    	
    	return true;
    }     
    /**
     * Reads the saved accounts from Firebird first, then opens one UFSystem connection. For each
     * account it builds the database name, so id "001" and year 2015 give [ufdata_001_2015]. It
     * then updates voucheritems and voucheritems_prn there through three-part names.
     */
    public void initT6DB(String dbserver,String dbuser,String dbpass) throws SQLException{
    	List<T6Account> t6List = getT6Dbconf();
    	Connection con = null;
    	con = getT6Connection(dbserver, dbuser, dbpass, "UFSystem");
    	try {
    	   for(T6Account t6:t6List){
    		 try {
				String dbname = quoteMssqlName("ufdata_" + t6.getAcct_Id() + "_" + t6.getAcct_Year());
     		    if (con != null){
     		    	Statement stm = con.createStatement();
     				String sql = "update "+dbname+".dbo.voucheritems SET CANDELETE = 1,CanNotSelect=0,SHOWIT = 0 where cardnum in ('17','16','88','27')" +
     					      " and cardsection = 'T' AND fieldname in ('coutverifier','coutcontrol','coutstatus','dcoutveriddate')";
     			    stm.execute(sql);
     			    sql = "update "+dbname+".dbo.voucheritems_prn SET CANDELETE = 1,CanNotSelect=0,SHOWIT = 0 where cardnum in ('17','16','88','27')" +
     					      " and cardsection = 'T' AND fieldname in ('coutverifier','coutcontrol','coutstatus','dcoutveriddate')";
     			    stm.execute(sql);    			    
     		    }
			 } catch (SQLException e) {
				e.printStackTrace();
			}
    	   }
    	}
    	finally{
    		if (con != null) try { con.close(); } catch (SQLException e) {}
    	}
    }    
    /**
     * Rebuilds the account id and year list from T6_PARAM. It returns an empty list when the query
     * fails.
     */
    public List<T6Account> getT6Dbconf(){
    	List<T6Account> t6List = new ArrayList<T6Account>();
    	Connection con = null;
    	try {
    		con = getConnection();
    		String sql = "SELECT ACCT_ID,ACCT_YEAR,ACCT_SERVER FROM T6_PARAM;";
    		PreparedStatement ps = con.prepareStatement(sql);  
    		ResultSet rset = ps.executeQuery();
    		while(rset.next()){
    			T6Account t6  = new T6Account();
    			t6.setAcct_Id(rset.getString("ACCT_ID"));
    			t6.setAcct_Year(rset.getInt("ACCT_YEAR"));
    			t6List.add(t6);
    		}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			if (con != null) try { con.close(); } catch (SQLException e) {}
		}  
		return t6List;
    }
    /**
     * Writes four AccInformation flags as the strings "true" or "false" from String.valueOf. The
     * connection is in auto-commit, so when one update throws, the earlier ones stay applied and
     * the exception is passed on. With no connection, nothing is written and no error is raised.
     */
    public void updateToaControl(boolean isSale,boolean isquSale,boolean isVoucher,boolean ispuVoucher,String dbserver,String dbuser,String dbpass,String acct_Id,String acct_Year) throws SQLException{
    	Connection con = null;
    	con = getT6Connection(dbserver, dbuser, dbpass, "UFSystem");
    	try {
    	      String dbname = quoteMssqlName("ufdata_" + acct_Id + "_" + acct_Year);
     		  if (con != null){
     			  try {
					String sql = "";
					sql=  "update "+dbname+".dbo.AccInformation set cValue=? WHERE cSysID = 'SA' AND cName = 'bSOSOMainOutCheck'";
					PreparedStatement ps = con.prepareStatement(sql);
					ps.setString(1,String.valueOf(isSale));
					ps.execute();
					sql=  "update "+dbname+".dbo.AccInformation set cValue=? WHERE cSysID = 'SA' AND cName = 'bSAQuoMainOutCheck'";
					ps = con.prepareStatement(sql);
					ps.setString(1,String.valueOf(isquSale));
					ps.execute();
					sql=  "update "+dbname+".dbo.AccInformation set cValue=? WHERE cSysID = 'PU' AND cName = 'bPOPomainOutCheck'";
					ps = con.prepareStatement(sql);
					ps.setString(1,String.valueOf(isVoucher));
					ps.execute();
					sql=  "update "+dbname+".dbo.AccInformation set cValue=? WHERE cSysID = 'PU' AND cName = 'bPUAppVouchOutCheck'";
					ps = con.prepareStatement(sql);
					ps.setString(1,String.valueOf(ispuVoucher));
					ps.execute();					
				} catch (SQLException e) {
					e.printStackTrace();
					throw e;
				}
     		  }    		 
		   
    	}
    	finally{
    		if (con != null) try { con.close(); } catch (SQLException e) {}    		
		}
    }
    /**
     * Each flag starts as "false" and is replaced when a row's cname matches, ignoring case. The
     * result is "sale;quote;voucher;puVoucher", e.g. "true;false;false;true".
     */
    public String getToaControl(String dbserver,String dbuser,String dbpass,String acctId,String acctYear) throws SQLException{
    	Connection con = null;
    	con = getT6Connection(dbserver, dbuser, dbpass, "UFSystem");
    	String isSale = "false";
    	String isquSale = "false";
    	String isVoucher = "false";
    	String ispuVoucher = "false";
    	try{
    		try {
    			String dbname = quoteMssqlName("ufdata_" + acctId + "_" + acctYear);
    			String sql = "select cname,cvalue from "+dbname+".dbo.AccInformation where (cSysID = 'SA' or  cSysID = 'PU') and cname like '%OutCheck%'";
    			PreparedStatement ps = con.prepareStatement(sql);
 				ResultSet rset = ps.executeQuery();
 				while(rset.next()){
 					if(rset.getString("cname").equalsIgnoreCase("bsosomainoutcheck")){
 						isSale = rset.getString("cvalue");
 					}else if(rset.getString("cname").equalsIgnoreCase("bsaquomainoutcheck")){
 						isquSale = rset.getString("cvalue");
 					}else if(rset.getString("cname").equalsIgnoreCase("bpopomainoutcheck")){
 						isVoucher = rset.getString("cvalue");
 					}else if(rset.getString("cname").equalsIgnoreCase("bpuappvouchoutcheck")){
 						ispuVoucher = rset.getString("cvalue");
 					}
 				}
			} catch (SQLException e) {
		  		e.printStackTrace();
			}
    	}catch(Exception e){
    		
    	}
    	finally{
    		if (con != null) try { con.close(); } catch (SQLException e) {}
    	}
		return isSale+";"+isquSale+";"+isVoucher+";"+ispuVoucher ;
    }
}
