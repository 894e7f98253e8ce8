/*
 * Holds the console's configuration in static fields, loads it from conf/config.properties under
 * the working directory and from XML files in the web application's config folder, and writes
 * changes back to those files. getInstance must run first, because it sets home to the parent of
 * the working directory and builds every path the other methods use. init then fills the fields
 * from the properties file and serverextra.xml; in any mode other than E3 it also reads the T6
 * database settings from t6.hibernate.config.xml. saveConf writes the fields back to the
 * properties file and, in E3 mode, first writes the registration values into serverextra.xml. Each
 * remaining method rewrites one setting in one file.
 */
package com.e3.console;

import com.e3.console.manager.ServerInitor;
import com.e3.console.manager.ServerUtility;
import com.e3.console.pubsub.ConfMobileFileSet;
import com.e3.console.pubsub.ServerConstants;
import com.e3.console.pubsub.ServerUtils;
import com.e3.console.pubsub.T6Account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.util.Base64;

/**
 * All configuration state lives in public static fields, so every caller shares it. The single
 * instance only carries the methods, and any field read before getInstance and init holds the Java
 * default (null, false or 0).
 */
public class ConsoleConfigure {
    
    public static boolean autoStart;
    public static boolean smsStrat;
    /**
     * init sets this to true whatever the file says, but saveConf still writes it out.
     */
    public static boolean mailStart;
    public static boolean clientStart;
    /**
     * init forces this to true, and saveConf never writes it.
     */
    public static boolean soyStart;
    
    /**
     * startMode is compared with this ignoring case, and any other mode takes the T6 branch in
     * init and saveConf.
     */
    public static final String START_MODE_E3 = "E3";
    public static final String START_MODE_T6 = "T6";
    
    /**
     * init parses these with new Integer. If a key is missing, that throws NumberFormatException,
     * which init's catch swallows, so every field after it stays unread.
     */
    public static int dbbackupPeriod;
    public static int filebackupPeriod;
    
    /**
     * saveConf writes a null value here as an empty string.
     */
    public static String dbbakDate;
    public static String filebakDate;
    
    public static String modemPort;
    
    /**
     * Not defaulted in saveConf, so it must be non-null there, because Properties rejects null
     * values with a NullPointerException.
     */
    public static String webPort;
    
    /**
     * After init this is never null: a null or whitespace-only value becomes an empty string.
     */
    public static String webHost;
    
    public static String socketPort;

    public static String enterpriseName;

    public static String logoUrl;
    
    /**
     * 是否初始化
     */
    public static boolean hasInit;
    
    /**
     * 版本号
     */
    public static String version;
    
    /**
     * 启动模式
     */
    public static String startMode;
    
    /**
     * 是否注册
     */
    public static boolean hasRegist;

    /**
     * 是否修改配置文件
     */
    public static boolean modified;
    
    /**
     * 注册日期
     */
    public static String regDate;
    /**
     * 到期提醒日期
     */
    public static String lastDate;
    
    /**
     * 首次安装时间
     */
    public static String initDate;
    
    /**
     * 注册表码
     */
    public static String regUrl;
    
    /**
     * 注册号码
     */
    public static String regNo;
    
    /**
     * 注册码
     */
    public static String cdkey;
    
    /**
     * 机器码
     */
    public static String machineNo;
    
    /**
     * Nothing in this class assigns these status fields.
     */
    public static int webServerStatus;
    public static int sparkServerStatus;
    public static int mailServerStatus;
    public static int soyServerStatus;
    public static int smsServerStatus;
    
    /**
     * getInstance builds this as home/bin/runtomcat.cmd.
     */
    public static String startWebUrl;
    public static String stopWebUrl;
    
    /**
     * Set to home/db. changeMobileSet appends E3.FDB to it to build the Firebird URL.
     */
    public static String sourceDbPath;
    
    /**
     * init derives this from bakSetPath as bakSetPath/dbbak, or home/bak/dbbak when no backup path
     * is set.
     */
    public static String descDbPath;
    
    /**
     * After init this is never blank, because an empty setting is replaced with home/bak.
     */
    public static String bakSetPath; // 备份路径设置
    
    public static String sourceFilePath;
    
    public static String descFilePath;
    
    /**
     * The parent of the working directory; for example, a working directory of /opt/e3/console
     * gives /opt/e3. If the working directory is a filesystem root, getParent returns null and
     * every derived path starts with "null".
     */
    public static String home;
    
    /**
     * The working directory itself. config.properties is always resolved as
     * tempHome/conf/config.properties.
     */
    public static String tempHome;
    
    /**
     * Read and rewritten by saveSmsStateToServer.
     */
    public static String serverFilePath;
    
    /** 
     * 增配置文件路径,保存注册信息
     */
    public static String serverExtraFilePath;
    
    /**
     * Read by getT6DbSet and rewritten by saveT6DbSet.
     */
    public static String serverExtraT6HibConfPath;
    
    /**
     * Boxed, so it stays null when serverextra.xml has no t6comm prop.
     */
    public static Boolean t6Comm;
    
    /**
     * Only the host part of the T6 connection URL, taken out by getT6DbSet.
     */
    public static String dbserver;
    
    public static String dbUser;
    
    public static String dbpass;
    
    public static String acctId;
    
    public static String acctYear;
    
    /**
     * Built as home/bin/upgrade.bat.
     */
    public static String upgradePath; // E3升级命令路径

    /**
     * 只能内部实例化， 由 getinstance 控制实例化
     */
    private ConsoleConfigure() {
        
    }
    
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ConsoleConfigure consoleConfigure;
    
    /*** 
     *获取实例。 SINGLETON 模式
     *  
     */
    public static ConsoleConfigure getInstance() {
        
        // Paths are computed only on the first call; later calls return the same instance without
        // reading user.dir again.
        if (consoleConfigure == null) {
            
            consoleConfigure = new ConsoleConfigure();
         
            /*
            生成各个路径
            home：E3bigA的安装路径
            upgradePath：执行升级命令的路径
            startWebUrl：启动E3web的命令路径
            stopWebUrl：停止E3web的命令路径
            sourceDbPath：本地备份--数据库路径
            sourceFilePath：本地备份--其他文件路径
            serverFilePath：配置文件路径E3web的server.xml
            serverExtraFilePath：配置文件路径，注册信息文件导入路径serverextra.xml
            serverExtraT6HibConfPath：配置文件路径，T6常见数据库配置文件路径
            */
            tempHome = System.getProperty("user.dir");
            // The console runs from a subfolder of the installation, so the installation root is
            // one level up.
            File baseFile = new File(tempHome);
            home = baseFile.getParent();
            
            // 设置其亲可重用对象的路径
            ServerConstants.CONSOLE_HOME = home;
            
            // For example, home /opt/e3 gives /opt/e3/bin/upgrade.bat.
            upgradePath = 
                new StringBuffer().append(home).append(File.separator).append("bin").append(File.separator).append("upgrade.bat").toString();

            startWebUrl = 
                new StringBuffer().append(home).append(File.separator).append("bin").append(File.separator).append("runtomcat.cmd").toString();
            
            stopWebUrl = 
                new StringBuffer().append(home).append(File.separator).append("bin").append(File.separator).append("stoptomcat.cmd").toString();
            
            sourceDbPath = 
                new StringBuffer().append(home).append(File.separator).append("db").toString();
            
            sourceFilePath = 
                new StringBuffer().append(home).append(File.separator).append("uploads").toString();
            
            // Shares the folder home/tomcat/webapps/ROOT/WEB-INF/config with serverextra.xml and
            // t6.hibernate.config.xml below.
            serverFilePath = 
                new StringBuffer().append(home).append(File.separator).append("tomcat").append(File.separator).append("webapps").append(File.separator).append("ROOT")
                .append(File.separator).append("WEB-INF").append(File.separator)
                .append("config").append(File.separator)
                .append("server.xml").toString();
            
            serverExtraFilePath = 
                new StringBuffer().append(home).append(File.separator).append("tomcat").append(File.separator).append("webapps").append(File.separator).append("ROOT")
                .append(File.separator).append("WEB-INF").append(File.separator)
                .append("config").append(File.separator)
                .append("serverextra.xml").toString();
            
            serverExtraT6HibConfPath = 
                new StringBuffer().append(home).append(File.separator).append("tomcat").append(File.separator).append("webapps").append(File.separator).append("ROOT")
                .append(File.separator).append("WEB-INF").append(File.separator)
                .append("config").append(File.separator)
                .append("t6.hibernate.config.xml").toString();
        }
        
        return consoleConfigure;
    }

    /**
     * 处理移动设备同步配置
     *
     */
    public void changeMobileSet() {
        // Depends on getInstance having set home and sourceDbPath; otherwise both appear as "null"
        // in the values built here.
        String basePath = home;
        String dbPath = 
            new StringBuilder("jdbc:firebirdsql:127.0.0.1:").append(sourceDbPath).append(File.separator).append("E3.FDB").toString();
        ConfMobileFileSet confileSet = new ConfMobileFileSet();
        
        // Passes the installation root and this URL to ConfMobileFileSet for two settings files,
        // then asks ServerInitor to refresh the web side.
        confileSet.setdbproperties(basePath, dbPath);
        confileSet.setibatisxml(basePath, dbPath);
        
        //更新web上的同步驱动
        ServerInitor.getInstance().updateMep();
    }
    
    /*
     * 获取并保存T6账套， 并修改t6.hibernate.config.xml 的数据库连接
     */
    public void changeT6DbSet(String acct_server, String dbUser, String dbPassWord, String acct_id, String acct_year) {
        
        // The empty list is replaced straight away by the result of the next call.
        List<T6Account> t6List = new ArrayList<T6Account>();
        
        // Fetches the T6 account list with the given credentials and stores it with the server
        // name before the Hibernate file is changed.
        t6List = ServerInitor.getInstance().getT6AccList(acct_server, dbUser, dbPassWord);
        
        ServerInitor.getInstance().saveT6Dbconf(t6List, acct_server);
        String dburl = new StringBuffer().append("jdbc:jtds:sqlserver://").append(acct_server).append(":1433;DatabaseName=ufsystem")
        .append(";SelectMethod=cursor").toString();
        // Failures are only printed; the caller is not told whether the file was written.
        try {
            saveT6DbSet(dburl, dbUser, dbPassWord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads every field. config.properties is read first, then serverextra.xml, because the mode
     * from the XML decides whether registration comes from the properties file or is forced for
     * T6.
     */
    public void init() {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            
            // Depends on getInstance having set tempHome.
            fis = new FileInputStream(new StringBuffer().append(tempHome).append(File.separator).append("conf").append(File.separator).append("config.properties").toString());
            props.load(fis);
            // new Boolean yields true only for "true" in any case; a missing key or any other text
            // gives false.
            autoStart = new Boolean(props.getProperty("autoStart")).booleanValue();
            smsStrat = new Boolean(props.getProperty("smsStrat")).booleanValue();
            mailStart = true;
            
            clientStart = new Boolean(props.getProperty("clientStart")).booleanValue();
            soyStart = true;
            
            // A missing or non-numeric value throws NumberFormatException here, which skips every
            // remaining assignment up to the catch.
            dbbackupPeriod = (new Integer(props.getProperty("dbbackupPeriod"))).intValue();
            filebackupPeriod = (new Integer(props.getProperty("filebackupPeriod"))).intValue();
            
            dbbakDate = props.getProperty("dbbakDate");
            filebakDate = props.getProperty("filebakDate");
            
            bakSetPath = props.getProperty("bakSetPath"); // 备份路径设置
            
            // A missing or empty key takes the default under home.
            if (StringUtils.isBlank(bakSetPath)) { // 无设置, 执行原始备份
               
                // For example, home /opt/e3 gives /opt/e3/bak/dbbak here, /opt/e3/bak/filebak
                // next, and /opt/e3/bak as the backup root.
                descDbPath = 
                    new StringBuffer().append(home).append(File.separator).append("bak").append(File.separator).append("dbbak").toString();
                
                descFilePath = 
                    new StringBuffer().append(home).append(File.separator).append("bak").append(File.separator).append("filebak").toString();
                
                bakSetPath = 
                    new StringBuffer().append(home).append(File.separator).append("bak").toString();
            } else {
                
                descDbPath = 
                    new StringBuffer().append(bakSetPath).append(File.separator).append("dbbak").toString();
                
                descFilePath = 
                    new StringBuffer().append(bakSetPath).append(File.separator).append("filebak").toString();
            }
            
            modemPort = props.getProperty("modemPort");
            webPort = props.getProperty("webPort");
            webHost = props.getProperty("webHost");
            
            // isBlank already covers null and empty, so this collapses null and whitespace-only
            // hosts to an empty string.
            if (StringUtils.isEmpty(webHost) || StringUtils.isBlank(webHost)) {
                
                webHost = "";
            }
                
            socketPort = props.getProperty("socketPort");

            enterpriseName = props.getProperty("enterpriseName");

            logoUrl = props.getProperty("logoUrl");
            
            hasInit = new Boolean(props.getProperty("hasInit")).booleanValue();
            
            modified = false;
            version = props.getProperty("version");
            regDate = props.getProperty("regDate");
            lastDate = props.getProperty("lastDate");
            // The stored value passes through ServerUtils.decode only when it is non-empty; an
            // empty value leaves regUrl as it was.
            if (props.getProperty("regUrl").length() > 0) {
                
                regUrl = ServerUtils.decode(props.getProperty("regUrl"));
            }
            cdkey = props.getProperty("cdkey");
            regNo = props.getProperty("regNo");
            
            SAXReader reader = new SAXReader();
            
            // serverextra.xml supplies the start mode as the mode attribute of its root element.
            Document doc = reader.read(serverExtraFilePath);
            
            Element root = doc.getRootElement();
            
            //获取启动模式(增配置文件)
            startMode = root.attributeValue("mode");
            
            Element extraE = root.element("extra");
            List<Element> elements = extraE.elements("prop");
            // Keys are matched ignoring case. A lastdate prop here overwrites the lastDate value
            // just read from config.properties.
            for (Element propE : elements) {
                if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"),
                        "initdate")) {
                    initDate = ServerUtils.decode(propE.attributeValue("value"));
                } else if (StringUtils.equalsIgnoreCase(propE
                        .attributeValue("key"), "lastdate")) {

                    lastDate = ServerUtils.decode(propE.attributeValue("value"));
                } else if (StringUtils.equalsIgnoreCase(propE
                        .attributeValue("key"), "t6comm")) {
                    // Any value other than "true" (ignoring case) becomes false.
                    t6Comm = new Boolean(propE.attributeValue("value"));
                } 

            }
            // In E3 mode hasRegist comes from the properties file. In any other mode hasRegist is
            // forced true, regNo is fixed to "TOA", and the T6 connection settings are loaded.
            if (startMode.equalsIgnoreCase(START_MODE_E3)) {
                hasRegist = new Boolean(props.getProperty("hasRegist"))
                        .booleanValue();
                
            } else {
                hasRegist = true;
                
                acctId = props.getProperty("acctId");
                acctYear = props.getProperty("acctYear");
                
                regNo = "TOA";
                getT6DbSet();
            }
            // A blank stored machine number is replaced with the one from ServerUtility, which
            // saveConf then persists.
            machineNo = props.getProperty("machineNo");
            if (StringUtils.isBlank(machineNo)) {
                
                machineNo = ServerUtility.getInstance().getMachineNo();
            }
        } catch (Exception e) {
            // 读取失败时打印异常，保留已读取的配置
            e.printStackTrace();
        } finally {

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    
    /**
     * 保存控制台配置
     * @throws Exception 
     */
    public void saveConf() throws Exception {
        // A fresh Properties built only from the fields replaces the whole file, so keys not set
        // below, such as soyStart, are dropped from config.properties.
        Properties props = new Properties();
        props.setProperty("autoStart", String.valueOf(autoStart));
        props.setProperty("smsStrat", String.valueOf(smsStrat));
        props.setProperty("mailStart", String.valueOf(mailStart));
        
        props.setProperty("clientStart", String.valueOf(clientStart));
        
        props.setProperty("dbbackupPeriod", String.valueOf(dbbackupPeriod));
        props.setProperty("filebackupPeriod", String.valueOf(filebackupPeriod));
        
        // defaultString turns null into an empty string, so these keys can be written even when
        // unset.
        props.setProperty("dbbakDate", StringUtils.defaultString(dbbakDate));
        props.setProperty("filebakDate", StringUtils.defaultString(filebakDate));
        
        if (bakSetPath != null) { // 备份路径设置, 只是记录该路径
            
            props.setProperty("bakSetPath", bakSetPath);
        } else {
            
            props.setProperty("bakSetPath", "");
        }
        
        props.setProperty("modemPort", StringUtils.defaultString(modemPort));
        // webPort and webHost are set without a null default, so they must be non-null; init only
        // guarantees that for webHost.
        props.setProperty("webPort", webPort);
        props.setProperty("webHost", webHost);
        props.setProperty("socketPort", StringUtils.defaultString(socketPort));

        props.setProperty("enterpriseName", StringUtils.defaultString(enterpriseName));

        props.setProperty("logoUrl", StringUtils.defaultString(logoUrl));
        
        props.setProperty("hasInit", String.valueOf(hasInit));
        
        // In T6 mode hasRegist is always written as true, and null account id and year are
        // replaced with empty strings in the static fields themselves before they are stored.
        if (startMode.equalsIgnoreCase(START_MODE_E3)) {
            props.setProperty("hasRegist", String.valueOf(hasRegist));
            
        } else {
            props.setProperty("hasRegist", String.valueOf(true));
            
            if (acctId == null) {

                acctId = "";
            }
            
            if (acctYear == null) {

                acctYear = "";
            }
            
            props.setProperty("acctId", acctId);
            props.setProperty("acctYear", acctYear);
        }
        // These five values are not defaulted and must be non-null for setProperty to succeed.
        props.setProperty("version", version);
        props.setProperty("regDate", regDate);
        props.setProperty("lastDate", lastDate);
        
        props.setProperty("cdkey", cdkey);
        props.setProperty("regNo", regNo);
        
        if (machineNo != null) {
            props.setProperty("machineNo", machineNo);
        } else {
            
            props.setProperty("machineNo", "");
        }
        // Encoded through ServerUtils.encode, to match the ServerUtils.decode that init applies
        // when reading it back.
        if (regUrl.length() > 0) {
            props.setProperty("regUrl", ServerUtils.encode(regUrl));
        } else {
            props.setProperty("regUrl", "");
        }
        // Runs before config.properties is opened, so if writing serverextra.xml throws, the
        // properties file is left as it was.
        if (ConsoleConfigure.startMode.equalsIgnoreCase(START_MODE_E3)) {
            saveRegInfo();
        }
        // 保存属性到config.properties文件
        FileOutputStream fos = null;

        try {
            // Opening the stream truncates the existing file before store writes the new content.
            fos = new FileOutputStream(new StringBuffer().append(tempHome).append(File.separator).append("conf").append(File.separator).append("config.properties").toString());

            // The text "COPY" is written as the comment line at the top of the file.
            props.store(fos, "COPY");
        } catch (IOException e) {
            throw e;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * 保存注册信息
     * @throws Exception 
     */
    private void saveRegInfo() throws Exception {
        // Rewrites only the serial, machineNo and regNo props of the extra element in
        // serverextra.xml and keeps every other element.
        SAXReader reader = new SAXReader();

        Document doc = reader.read(serverExtraFilePath);
        
        Element root = doc.getRootElement();
        
        Element extraE = root.element("extra");
        
        Element cdKeyE = null;
        Element machineE =  null;
        Element regNoE = null;
        List<Element> els = extraE.elements("prop");
        // Keys are matched ignoring case; when several props match, the last one wins.
        for (Element propE : els) {
            if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), 
                    "serial")) {
                cdKeyE = propE;
                
            } else if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), 
                    "machineNo")) {
                machineE = propE;

            } else if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), 
                    "regNo")) {
                regNoE = propE;
            }

        }
        // Any prop that is missing is added with its key, so after this step all three props
        // exist.
        if (cdKeyE == null) {

            cdKeyE = extraE.addElement("prop");
            
            cdKeyE.addAttribute("key", "serial");
        }
        
        if (machineE == null) {
            
            machineE = extraE.addElement("prop");
            
            machineE.addAttribute("key", "machineNo");
        }
        
        if (regNoE == null) {
            
            regNoE = extraE.addElement("prop");
            
            regNoE.addAttribute("key", "regNo");
        }
        
        // Values are stored Base64-encoded from the bytes of the platform's default charset.
        // cdkey, machineNo and regNo must be non-null.
        Base64.Encoder encoder = Base64.getEncoder();
        
        // In dom4j, addAttribute replaces an existing value attribute instead of adding a second
        // one.
        cdKeyE.addAttribute("value", encoder.encodeToString(cdkey.getBytes()));
        machineE.addAttribute("value", encoder.encodeToString(machineNo.getBytes()));
        regNoE.addAttribute("value", encoder.encodeToString(regNo.getBytes()));
    
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        OutputFormat of = new OutputFormat();//format the document

        XMLWriter writer = null;
        try {
            fos = new FileOutputStream(serverExtraFilePath);
            
            // The file is written as UTF-8, the same encoding the other serverextra.xml writers
            // pass to ServerUtils.writeXmlFile.
            osw = new OutputStreamWriter(fos, "UTF-8");
            
            writer = new XMLWriter(osw, of);
            
            writer.write(doc);
            writer.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (osw != null) {
                osw.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * 保存初始化时间
     */
    public void saveInitDate() throws Exception {
        // Stamps the current time into both the lastdate and initdate props as Base64 of the
        // formatted date. Keys match case-sensitively here, unlike in init, and props that do not
        // exist are not created.
        File extraFile = new File(serverExtraFilePath);
        
        SAXReader reader = new SAXReader();

        Document doc = reader.read(extraFile);
        
        Element serverE = doc.getRootElement();

        Element extraE = serverE.element("extra");
        
        Base64.Encoder encoder = Base64.getEncoder();
        
        if (extraE != null) {
            
            List<Element> propEs = extraE.elements("prop");
            for (Element propE : propEs) {
                String key = propE.attributeValue("key");
                if (StringUtils.equals(key, "lastdate")) {
                    propE.setAttributeValue("value", encoder.encodeToString(ServerUtils.format(
                            new Date(), "yyyy-MM-dd hh:mm:ss").getBytes()));
                } else if (StringUtils.equals(key, "initdate")) {
                    propE.setAttributeValue("value", encoder.encodeToString(ServerUtils.format(new Date(),
                    "yyyy-MM-dd hh:mm:ss").getBytes()));
                } else if (StringUtils.equals(key, "copyright")) {
                    propE.setAttributeValue("value", new String(propE.attributeValue("value").getBytes("UTF-8"), "GBK"));
                }
            }
        }
        
        // The whole document, including props this method did not touch, is written back to
        // serverextra.xml as UTF-8.
        ServerUtils.writeXmlFile(extraFile, doc, "UTF-8");
    }

    /**
     * 保存T6商业版信息
     */
    public void changeT6Comm(Boolean hasComm) throws Exception {
        
        // Records the flag as a t6comm prop in serverextra.xml. The static t6Comm field is not
        // changed here; it reflects the new value only after init runs again.
        File extraFile = new File(serverExtraFilePath);
        
        SAXReader reader = new SAXReader();

        Document doc = reader.read(extraFile);
        
        Element serverE = doc.getRootElement();

        Element extraE = serverE.element("extra");
        Element t6commE = null;
        if (extraE != null) {
            
            List<Element> propEs = extraE.elements("prop");
            for (Element propE : propEs) {
                String key = propE.attributeValue("key");
                if (StringUtils.equals(key, "t6comm")) {
                    
                    t6commE = propE;
                }
            }

        }
        // When no t6comm prop exists yet, one is added; either way its value becomes "true" or
        // "false", which init reads back with new Boolean.
        if (t6commE == null) {
            
            t6commE = extraE.addElement("prop");
            
            t6commE.addAttribute("key", "t6comm");
            t6commE.setAttributeValue("value", hasComm.toString());
        } else {
            t6commE.setAttributeValue("value", hasComm.toString());
        }
        
        ServerUtils.writeXmlFile(extraFile, doc, "UTF-8");
        
    }
    
    /**
     * Replaces the text of the connection.url, connection.username and connection.password
     * properties under session-factory in t6.hibernate.config.xml.
     */
    public void saveT6DbSet(String dburl, String dbUser, String password) throws Exception {
        org.jdom.Document doc = null;
        java.io.File f = new java.io.File(serverExtraT6HibConfPath);
        try {
            // The builder is non-validating, and the resolver returns empty input for every
            // external entity, so the file's DTD is never fetched.
            SAXBuilder bSAX =  new  SAXBuilder(false);
            bSAX.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return  new  InputSource(new StringReader(""));
                }
            });
            
            try {
                // On a parse error doc stays null. The getRootElement call below then throws, the
                // outer catch prints it, and the null check further down returns without writing.
                doc = bSAX.build(f);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
    
            org.jdom.Element serverE = doc.getRootElement();
    
            org.jdom.Element extraE = serverE.getChild("session-factory");
            
            if (extraE != null) {
                
                List<org.jdom.Element> propEs = extraE.getChildren("property");
                for (org.jdom.Element propE : propEs) {
                    String key = propE.getAttributeValue("name");
                    // Properties are matched by their name attribute, and setText replaces the
                    // element's whole text content.
                    if (StringUtils.equals(key, "connection.url")) {
                        propE.setText(dburl);
                    } else if (StringUtils.equals(key, "connection.username")) {
                        propE.setText(dbUser);
                    } else if (StringUtils.equals(key, "connection.password")) {
                        propE.setText(password);
                    }
                }
                
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Prevents an unparsed file from being truncated to nothing.
        if (doc == null) {
            return;
        }
        
        FileOutputStream fos = null;
        try {
            
            XMLOutputter output = new XMLOutputter();
            // Truncates and rewrites the Hibernate file with the updated document.
            fos = new FileOutputStream(f);
            output.output(doc, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 读取T6数据库配置
     * @throws Exception
     */
    public void getT6DbSet() throws Exception {
        // Reads the T6 server host, user and password from t6.hibernate.config.xml into dbserver,
        // dbUser and dbpass. init calls it in any mode other than E3.
        File extraFile = new File(serverExtraT6HibConfPath);

        org.jdom.Document doc = null;

        SAXBuilder bSAX = new SAXBuilder(false);
        
        bSAX.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return  new  InputSource(new StringReader(""));
            }
        });
        
        try {
            // A parse error leaves doc null, so the next line throws to the caller; init catches
            // and prints it.
            doc = bSAX.build(extraFile);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        org.jdom.Element serverE = doc.getRootElement();

        org.jdom.Element extraE = serverE.getChild("session-factory");
        if (extraE != null) {
            
            List<org.jdom.Element> propEs = extraE.getChildren("property");
            for (org.jdom.Element propE : propEs) {
                String key = propE.getAttributeValue("name");
                if (StringUtils.equals(key, "connection.url")) {
                    String url = propE.getText();
                    dbserver = url.substring(url.indexOf("://") + 3, 
                            url.indexOf(":1433"));
                } else if (StringUtils.equals(key, "connection.username")) {
                    
                    // Sets the static field; in changeT6DbSet a parameter of the same name shadows
                    // it.
                    dbUser = propE.getText();
                } else if (StringUtils.equals(key, "connection.password")) {
                    
                    dbpass = propE.getText();
                }
            }
        }

    }

    /**
     * 保存首次安装日期和最后活动日期
     * @param strInitDate
     * @param strLastDate
     * @throws Exception
     */
    public void saveInitDate(String strInitDate, String strLastDate) throws Exception {
        // Both dates pass through ServerUtils.encode before storage, to match the
        // ServerUtils.decode that init applies to initdate and lastdate.
        strInitDate = ServerUtils.encode(strInitDate);
        strLastDate = ServerUtils.encode(strLastDate);
        File extraFile = new File(serverExtraFilePath);
        SAXReader reader = new SAXReader();

        Document doc = reader.read(extraFile);
        
        Element serverE = doc.getRootElement();

        Element extraE = serverE.element("extra");
        if (extraE != null) {
            
            List<Element> propEs = extraE.elements("prop");
            for (Element propE : propEs) {
                String key = propE.attributeValue("key");
                if (StringUtils.equals(key, "lastdate")) {
                    propE.setAttributeValue("value", strLastDate);
                } else if (StringUtils.equals(key, "initdate")) {
                    propE.setAttributeValue("value", strInitDate);
                } else if (StringUtils.equals(key, "copyright")) {
                    propE.setAttributeValue("value", new String(propE.attributeValue("value").getBytes("UTF-8"), "GBK"));
                }
            }
        }
        
        ServerUtils.writeXmlFile(extraFile, doc, "UTF-8");

    }

    /**
     * 保存短信配置
     * @throws Exception 
     */
    public void saveSmsStateToServer(boolean smsState) throws Exception {
        // Checks that the file exists before parsing, so a missing server.xml gives a
        // FileNotFoundException rather than a parser error.
        File file = new File(serverFilePath);
        if (!file.exists()) {
            throw new FileNotFoundException("E3's server.xml not found in config path");
        }
        SAXReader reader = new SAXReader();
        
        Document doc = reader.read(file);
        
        Element serverE = doc.getRootElement();
        
        // The sendsms element must exist; its text becomes "true" or "false".
        Element versionObj = serverE.element("sendsms");
        
        versionObj.setText(String.valueOf(smsState));
        
        // server.xml is written in GBK, whereas serverextra.xml is written in UTF-8.
        ServerUtils.writeXmlFile(file, doc, "gbk");
        
    }
    
    /**
     * Unlike saveConf, this loads the existing properties and changes only smsStrat, so every
     * other key keeps its stored value. The static smsStrat field is not updated.
     */
    public void saveSmsConf(boolean smsState) throws Exception {
        Properties props = new Properties();
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(new StringBuffer().append(tempHome).append(File.separator).append("conf").append(File.separator).append("config.properties").toString());
            props.load(fis);
            
            props.setProperty("smsStrat", String.valueOf(smsState));

            // 保存属性到config.properties文件
            fos = new FileOutputStream(new StringBuffer().append(tempHome).append(File.separator).append("conf").append(File.separator).append("config.properties").toString());

            // store writes every loaded key again under a new "COPY" comment; earlier comments and
            // key order in the file are not kept.
            props.store(fos, "COPY");


        } catch (IOException e) {

            throw e;
        } finally {

            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

}
