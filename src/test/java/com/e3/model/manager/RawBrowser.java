/*
 * Sends raw HTTP requests for the tests that need multipart uploads, raw request bodies or byte
 * downloads. The constructor logs on, and every request after that carries the single cookie kept
 * from the last Set-Cookie header. upload builds a multipart/form-data body with the fixed
 * boundary "b" and hands it to send.
 */
package com.e3.model.manager;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.e3.E3TestServer;

/** A logged-on browser for bodies and answers that are not form text: multipart uploads, raw files, downloads. */
public class RawBrowser {

	/**
	 * Holds only the name=value part of the last Set-Cookie; it is null until the server sets one.
	 */
	private String cookie;

	public RawBrowser(String account) throws Exception {
		// The logon answer is dropped; what matters is the session cookie that send keeps.
		send("/logon.do?op=e3logonAjax&account=" + account + "&password=000000", null, null);
	}

	public byte[] send(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(E3TestServer.start() + path).openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			// The body must be written before any response header is read, because reading the
			// header sends the request.
			connection.getOutputStream().write(body);
		}
		if (connection.getHeaderField("Set-Cookie") != null) {
			// Everything after the first semicolon, such as the path or flags, is dropped.
			cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
		}
		return IOUtils.toByteArray(connection.getInputStream());
	}

	public byte[] get(String path) throws Exception {
		return send(path, null, null);
	}

	/** Posts form fields ("a=1&b=2") and files (name, content bytes pairs) as multipart/form-data. */
	public String upload(String path, String fields, Object... files) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each field must be written as name=value; a value holding "&" or "=" would be split
		// wrongly.
		for (String field : fields.split("&")) {
			String[] kv = field.split("=");
			body.write(("--b\r\nContent-Disposition: form-data; name=\"" + kv[0] + "\"\r\n\r\n" + kv[1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		for (int i = 0; i < files.length; i += 2) {
			// i steps by two, so the parts are named f0, f2, f4 and so on.
			body.write(("--b\r\nContent-Disposition: form-data; name=\"f" + i + "\"; filename=\"" + files[i]
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// A byte[] is written as it is; any other object is written as the UTF-8 bytes of its
			// toString.
			body.write(files[i + 1] instanceof byte[] ? (byte[]) files[i + 1] : files[i + 1].toString().getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes());
		}
		// The closing boundary ends the body.
		body.write("--b--\r\n".getBytes());
		return new String(send(path, "multipart/form-data; boundary=b", body.toByteArray()), StandardCharsets.UTF_8).trim();
	}
}
