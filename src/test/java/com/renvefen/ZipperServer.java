package com.renvefen;

import com.e3.E3TestServer;
import com.e3.config.ServerConfig;
import com.e3.db.E3CommonDao;
import com.e3.db.E3FbdSessionFactory;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserExt;
import com.e3.utils.EncodeUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One Zipper per test JVM, started as E3Initor does, in a scratch E3 home (the webapp's config
 * with zipperport set to a free port, a database built from e3home/db/e3.sql), with users u1, u2,
 * u3 (accounts a1, a2, a3), password "pw".
 */
class ZipperServer {
	static int port;
	static File home;
	private static final File WEBAPP = new File("src/main/webapp/WEB-INF");
	static Zipper zipper;

	static synchronized void start() throws Exception {
		if (zipper != null) {
			return;
		}
		home = Files.createTempDirectory("zipper").toFile();
		File webInf = new File(home, "WEB-INF");
		new File(home, "bin/conf").mkdirs();
		new File(home, "db").mkdirs();
		new File(webInf, "config").mkdirs();
		port = freePort();
		Files.copy(new File("e3home/bin/conf/config.properties").toPath(), new File(home, "bin/conf/config.properties").toPath());
		Files.copy(new File(WEBAPP, "config/server.xml").toPath(), new File(webInf, "config/server.xml").toPath());
		Files.write(new File(webInf, "config/serverextra.xml").toPath(), read(new File(WEBAPP, "config/serverextra.xml"))
				.replace("</extra>", "<prop key=\"zipperport\" value=\"" + port + "\"/></extra>").getBytes(StandardCharsets.UTF_8));
		Files.createSymbolicLink(new File(webInf, "hbm").toPath(), new File(WEBAPP, "hbm").getAbsoluteFile().toPath());
		E3TestServer.createDatabase(new File(home, "db/E3.FDB"));
		ServerConfig.HOMEPATH = home.getPath();
		ServerConfig.WEBINF_PATH = webInf.getPath();
		ServerConfig.init();
		E3FbdSessionFactory.init();
		addUser("u1", "张三", "a1");
		addUser("u2", "李四", "a2");
		addUser("u3", "王五", "a3");
		HrCache.getInstance().init();
		zipper = new Zipper(home.getPath());
		zipper.initForEmbed();
		Zipper.open();
	}

	private static void addUser(String userId, String name, String account) {
		E3CommonDao dao = new E3CommonDao();
		HrUser user = new HrUser();
		user.setFid(userId);
		user.setFname(name);
		user.setMobilePhone("13800000000");
		user.setState(true);
		dao.saveObject(user);
		AccountBase accountBase = new AccountBase();
		accountBase.setFid(account);
		accountBase.setAccount(account);
		accountBase.setPasswd(EncodeUtil.encodeBase64("pw"));
		accountBase.setUserId(userId);
		accountBase.setState(1);
		accountBase.setUseSpark(true);
		dao.saveObject(accountBase);
		HrUserExt ext = new HrUserExt();
		ext.setFid(userId);
		ext.setUserId(userId);
		dao.saveObject(ext);
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}
}
