/*
 * Issues short-lived logon keys. generateLogonKey DES-encrypts "account;millis" with the key bytes
 * from getDesKey and Base64-encodes the result. It records that text with its issue time and
 * returns it URL-encoded. hasLogonPath reports whether a key is still recorded, and checkLogonPath
 * drops keys older than 180 seconds. These three methods synchronize on the single instance that
 * getInstance creates.
 */
package com.e3.manager;

import com.e3.utils.DESCoder;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogonManager {
	private static final Log log = LogFactory.getLog(LogonManager.class);
	// 登陆路径缓存
	private Map<String, Date> logonPaths = new HashMap<String, Date>();
	private static LogonManager logonManager;
	private static final String key = "REPLACE_WITH_BASE64_DES_KEY";

	private LogonManager() {

	}

	public static synchronized LogonManager getInstance() {
		if (logonManager == null) {
			logonManager = new LogonManager();
		}
		return logonManager;
	}

	public byte[] getDesKey() {
		return Base64.decodeBase64(key.getBytes());
	}

	public synchronized String generateLogonKey(String account) throws Exception {
		StringBuffer path = new StringBuffer();
		path.append(account).append(";").append(new Date().getTime());
		byte[] value = DESCoder.encrypt(path.toString().getBytes(), getDesKey());
		String result = new String(Base64.encodeBase64(value));
		// The map stores the Base64 text before URL encoding, so hasLogonPath needs the decoded
		// form of what the caller received.
		logonPaths.put(result, new Date());
		result = URLEncoder.encode(result);
		return result;
	}

	public synchronized void checkLogonPath() {
		Date now = new Date();
		Set<String> paths = new HashSet<String>();
		// The loop iterates over a copy of the keys so entries can be removed from the map while
		// it runs.
		paths.addAll(logonPaths.keySet());
		for (String path : paths) {
			Date saveTime = logonPaths.get(path);
			// 180 * 1000 ms is three minutes. A key exactly 180000 ms old is kept until a later
			// check.
			if ((now.getTime() - saveTime.getTime()) > 180 * 1000) {
				logonPaths.remove(path);
			}
		}
	}

	public synchronized boolean hasLogonPath(String path) {
		return logonPaths.containsKey(path);
	}
}
