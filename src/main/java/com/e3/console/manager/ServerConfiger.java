/*
 * Applies port and host settings from the console both to disk and to ConsoleConfigure's static
 * fields, and also applies T6 database settings. Each port that differs from memory goes through
 * its modi* method. The in-memory value changes only if that method returns true, and then the
 * whole configuration is written back through ConsoleConfigure.saveConf. Only the web port edits a
 * file (Tomcat's server.xml); the client and modem handlers return true without doing anything.
 * getInstance creates one shared instance lazily and is not synchronized.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.ServerConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class ServerConfiger {
	private static ServerConfiger conf;

	public static ServerConfiger getInstance() {
		if (conf == null) {
			conf = new ServerConfiger();
		}
		return conf;
	}

	/**
	 * 将内存配置和硬盘配置同步
	 * 1.如果内存和硬盘的配置相同,则不回写
	 * 2.如果内存和硬盘的配置不同,并且修改成功,则更新内存配置,最后将内存配置回写到配置文件
	 */
	public void saveConf(String newWebport,String newSocketPort,String newModemPort,String webHost) {
		if(!ConsoleConfigure.webPort.equals(newWebport)){
			if(modiWebPort(newWebport)){//执行修改成功后,更新内存配置
				ConsoleConfigure.webPort = newWebport;
			}
		}
		if(!ConsoleConfigure.socketPort.equals(newSocketPort)){
			if(modiClientPort(newSocketPort)){//执行修改成功后,更新内存配置
				ConsoleConfigure.socketPort = newSocketPort;
			}
		}
		// This comparison handles a null modemPort, and two nulls count as unchanged.
		if(!(ConsoleConfigure.modemPort == null ? newModemPort == null : ConsoleConfigure.modemPort.equals(newModemPort))){
			if(modiSmsPort(newModemPort)){//执行修改成功后,更新内存配置
				ConsoleConfigure.modemPort = newModemPort;
			}
		}
		// webHost is assigned every time, with no change check and no disk step before it.
		ConsoleConfigure.webHost = webHost;
		//将最终更改效果回写到配置文件
		try {
			ConsoleConfigure.getInstance().saveConf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void saveT6Conf(String dbserver,String dbuser,String dbpassword,boolean hasComm) {
		// changeT6DbSet is outside the try, so if it throws, none of the in-memory fields below
		// are updated. t6Comm changes only when changeT6Comm completes without throwing.
		ConsoleConfigure.getInstance().changeT6DbSet(dbserver, dbuser, dbpassword, ConsoleConfigure.acctId, ConsoleConfigure.acctYear);
		ConsoleConfigure.dbserver = dbserver;
		ConsoleConfigure.dbUser = dbuser;
		ConsoleConfigure.dbpass = dbpassword;
		try {
			ConsoleConfigure.getInstance().changeT6Comm(hasComm);
			ConsoleConfigure.t6Comm = hasComm;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 接受前端传来的web端口号,然后更改硬盘上Tomcat\Conf下的server.xml中的端口号,如果更改成功,则返回true,否则返回false
	 */
	private Boolean modiWebPort(String newWebPort) {
		String path = ServerConstants.CONSOLE_HOME + File.separator + "tomcat"+File.separator+"conf"+ File.separator + "server.xml";
		SAXReader reader = new SAXReader();
		//禁止解析外部实体
		try {
			// A failure to set these features is only printed, and parsing goes ahead anyway.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		File xmlfile = new File(path);
		// If server.xml is missing, the method returns false, so saveConf keeps the old web port
		// in memory.
		if(!xmlfile.exists()){
			return false;
		}
		Document document;
		try {
			document = reader.read(xmlfile);
			Element root = document.getRootElement();
			// The method expects Connector elements directly under the root's Service element.
			Element serviceNode = root.element("Service");
			List<Element> nodes = serviceNode.elements("Connector");
			boolean found = false;
			for (int i = 0; i < nodes.size(); i++) {
				Element elt = nodes.get(i);
				// Only the first Connector whose port equals the current web port is changed. If
				// none matches, false is returned and the file is left as it is.
				if(elt.attribute("port").getText().equals(ConsoleConfigure.webPort)){
					elt.attribute("port").setText(newWebPort);
					found = true;
					break;
				}
			}
			if(!found){
				return false;
			}
			try {
				// The whole parsed document is written back over server.xml.
				XMLWriter writer = new XMLWriter(new FileWriter(xmlfile.getPath()));
				writer.write(document);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private Boolean modiClientPort(String newSocketPort) {
		return true;
	}
	private Boolean modiSmsPort(String newModemPort) {
		return true;
	}
}
