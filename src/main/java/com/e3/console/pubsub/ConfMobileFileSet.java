/*
 * Writes the database connection, auth URL and file-sync settings into the db.properties and
 * applicationContext-ibatis.xml files of several webapps under basePath/tomcat/webapps.
 * setdbproperties loads, edits and stores four properties files in turn. setibatisxml replaces the
 * url property value in two XML files. Each file is handled in its own try block, so a missing or
 * unreadable file is printed and the next file is still processed. The two methods share no state.
 */
package com.e3.console.pubsub;

import com.e3.console.ConsoleConfigure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ConfMobileFileSet {

	/**
	 * 设置移动办公相关配置文件
	 * @param basePath 项目根目录
	 * @param dbPath 移动办公使用的E3数据库链接
	 */
	public void setdbproperties(String basePath ,String dbPath )
	{
		  // The webapps root ends with a separator; with basePath C:\e3 it is
		  // C:\e3\tomcat\webapps\.
		  String strWebapps = new StringBuffer().append(basePath).append(File.separator).append("tomcat")
		  .append(File.separator).append("webapps").append(File.separator).toString();
		  Properties props = new Properties();
		  //对应的移动办公配置文件1
		  String fileOne = new StringBuffer().append(strWebapps).append(File.separator).append("mep-services")
		 .append(File.separator).append("WEB-INF").append(File.separator).append("classes").append(File.separator)
		 .append("com").append(File.separator).append("monetware").append(File.separator).append("mep")
		 .append(File.separator).append("properties").append(File.separator).append("db.properties").toString();
		  try {
			  FileInputStream fis = new FileInputStream(fileOne);
			  // A fresh Properties per file keeps keys from one file out of the next.
			  props = new Properties();
			  // 从输入流中读取属性列表（键和元素对）输入流
			  props.load(fis);
			  fis.close();
			  props.setProperty("dbcon", dbPath);
			  String weburl = "";
			  weburl = new StringBuilder("http://127.0.0.1:").append(ConsoleConfigure.webPort).toString();
			  props.setProperty("third_part_auth_url", new StringBuilder(weburl).append("/mob.mo?op=auth").toString());
			  // Only this file's sync path keeps a trailing separator (C:\e3\mep-file\); the other
			  // files get C:\e3\mep-file.
			  props.setProperty("sync_file_path", new StringBuilder(basePath).append(File.separator)
			  .append("mep-file").append(File.separator).toString());
			  // Properties.store rewrites the whole file with a "mobile" header and a timestamp
			  // comment, so earlier comments and key order in it are not kept.
			  FileOutputStream fos = new FileOutputStream(fileOne);
			  props.store(fos,  "mobile");
			  fos.close(); 
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		  //对应的移动办公配置文件2
		  fileOne = new StringBuffer().append(strWebapps).append(File.separator).append("oaplugin")
		  .append(File.separator).append("WEB-INF").append(File.separator).append("db.properties").toString();
		  try{
			  FileInputStream fis = new FileInputStream(fileOne);
			  props = new Properties();
			  // 从输入流中读取属性列表（键和元素对）输入流
			  props.load(fis);
			  fis.close();
			  props.setProperty("dbcon", dbPath);
			  String weburl = "";
			  weburl = new StringBuilder("http://").append(ConsoleConfigure.webHost)
			  							.append(":").append(ConsoleConfigure.webPort).toString();
			  props.setProperty("third_part_auth_url", new StringBuilder(weburl).append("/mob.mo?op=auth").toString());
			  props.setProperty("remote", new StringBuilder(weburl).append("/").toString());
			  props.setProperty("sync_file_path", new StringBuilder(basePath).append(File.separator)
			  .append("mep-file").toString());	
			  FileOutputStream fos = new FileOutputStream(fileOne);
			  props.store(fos,  "mobile");
			  fos.close(); 
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		  //对应的移动办公配置文件3
		  fileOne = new StringBuffer().append(strWebapps).append(File.separator).append("pushmail")
		  		  .append(File.separator).append("WEB-INF").append(File.separator).append("db.properties").toString();
		  try{
			  FileInputStream fis = new FileInputStream(fileOne);
			  props = new Properties();
			  // 从输入流中读取属性列表（键和元素对）输入流
			  props.load(fis);
			  fis.close();
			  props.setProperty("dbcon", dbPath);
			  String weburl = "";
			  // The pushmail file goes back to the loopback host but also gets the remote key.
			  weburl = new StringBuilder("http://127.0.0.1:").append(ConsoleConfigure.webPort).toString();
			  props.setProperty("third_part_auth_url", new StringBuilder(weburl).append("/mob.mo?op=auth").toString());
			  props.setProperty("remote", new StringBuilder(weburl).append("/").toString());
			  props.setProperty("sync_file_path", new StringBuilder(basePath).append(File.separator)
			  										.append("mep-file").toString());	
			  FileOutputStream fos = new FileOutputStream(fileOne);
			  props.store(fos,  "mobile");
			  fos.close(); 
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		  //对应的移动办公配置文件4
		  fileOne = new StringBuffer().append(strWebapps).append(File.separator).append("mep-admin")
		  		  .append(File.separator).append("WEB-INF").append(File.separator).append("db.properties").toString();
		  try{
			  FileInputStream fis = new FileInputStream(fileOne);
			  props = new Properties();
			  // 从输入流中读取属性列表（键和元素对）输入流
			  props.load(fis);
			  fis.close();
			  // The mep-admin file only gets syncfilepath, spelled without underscores; its
			  // database url is written by setibatisxml into its applicationContext-ibatis.xml.
			  props.setProperty("syncfilepath", new StringBuilder(basePath).append(File.separator)
			  				.append("mep-file").toString());
			  FileOutputStream fos = new FileOutputStream(fileOne);
			  props.store(fos,  "mobile");
			  fos.close(); 
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	}
	
	/**
	 * dbPath is written as the literal text of each matching value element.
	 */
	public void setibatisxml (String basePath ,String dbPath )
	{
		  String strWebapps = new StringBuffer().append(basePath).append(File.separator).append("tomcat")
		  .append(File.separator).append("webapps").append(File.separator).toString();		  
		  //对应的移动办公配置文件1
		  String filepath ="";
		  filepath = new StringBuilder(strWebapps).append("mep-admin").append(File.separator).append("WEB-INF")
		  .append(File.separator).append("applicationContext-ibatis.xml").toString();
		  SAXReader saxReader = new SAXReader();  
		  // The encoding set here applies to reading the XML file.
		  saxReader.setEncoding("UTF-8");
		  Document document = null; 
		  File f = new File(filepath);
		  try {
			// A read failure is only printed, and that file is skipped.
			document = saxReader.read(f);
		  }catch (DocumentException e1) {
			 e1.printStackTrace();
		  } 	
		  // Only the first bean child of the root is searched; a failed read or a missing bean
		  // gives an empty list, so the loop is skipped and the file stays untouched.
		  Element ElementBean = document == null ? null : document.getRootElement().element("bean"); 
		  List tmp2Elt = ElementBean == null ? new java.util.ArrayList() : ElementBean.elements(); 		 
			for(int j=0 ; j < (tmp2Elt.size()) ; j++) 
			{
			  	Element tmpEltA ;
				  tmpEltA =  (Element) tmp2Elt.get(j);
				  // The name attribute is read directly, so each child of the bean is expected to
				  // carry one.
				  if (tmpEltA.attribute("name").getText().equals("url"))
				  {
					   Element eltC = tmpEltA.element("value");
					   eltC.setText(dbPath);
					   // The whole document is written back to the same path for each url property
					   // found, with the default output format.
					   OutputFormat format = new OutputFormat();
					   format.setEncoding("UTF-8");
					   try {
						   XMLWriter output = new XMLWriter(new FileOutputStream(new File(filepath)),
																	format);
						   output.write(document);
						   output.close();
					   } catch (IOException e) {
						  e.printStackTrace();
					   }
				  }								  
			  }
		  //对应的移动办公配置文件2
		 filepath = new StringBuilder(strWebapps).append("oaplugin").append(File.separator).append("WEB-INF")
		  .append(File.separator).append("applicationContext-ibatis.xml").toString();
		 // document is reset to null here; without that reset, a failed read would leave the
		 // mep-admin document in place, and it would be written into the oaplugin file.
		 saxReader = new SAXReader();  
		 saxReader.setEncoding("UTF-8");
		 document = null;
		 f = new File(filepath);
		 try {
			 document = saxReader.read( f );
		 }catch (DocumentException e1) {
			 e1.printStackTrace();
		 } 	
		 ElementBean = document == null ? null : document.getRootElement().element("bean"); 
		 tmp2Elt = ElementBean == null ? new java.util.ArrayList() : ElementBean.elements(); 		 
		 for(int j=0 ; j < (tmp2Elt.size()) ; j++) 
		 {
			  Element tmpEltA ;
			  tmpEltA =  (Element) tmp2Elt.get(j);
			  if (tmpEltA.attribute("name").getText().equals("url"))
			  {
				   Element eltC = tmpEltA.element("value");
				   eltC.setText(dbPath );
				   OutputFormat format = new OutputFormat();
				   format.setEncoding("UTF-8");
				   try {
					   XMLWriter output = new XMLWriter(new FileOutputStream( new File(filepath)),
																format);
					   output.write( document );
					   output.close();
				  } catch (IOException e) {
					  e.printStackTrace();
				  }
			   }								  
		 }
 
	}
	
}
