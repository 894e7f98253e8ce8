/*
 * Serves a file from under the E3 home directory, named by the filePath parameter, and streams its
 * bytes with a MIME type taken from the file name.
 */
package com.e3.controller;

import com.e3.config.ServerConfig;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * /servlet/ShowPic?filePath=<path under the E3 home>: the file there, as the head image links of
 * UserSetAction name it.
 */
public class ShowPic extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String filePath = request.getParameter("filePath");
		File home = new File(ServerConfig.HOMEPATH).getCanonicalFile();
		File file = new File(home, filePath == null ? "" : filePath).getCanonicalFile();
		// Both paths are canonical, so ".." segments are resolved first. The file must be a
		// regular file strictly inside home, otherwise the answer is 404; the added separator
		// means home /e3 does not accept /e3x/a.png.
		if (!file.isFile() || !file.getPath().startsWith(home.getPath() + File.separator)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType(getServletContext().getMimeType(file.getName()));
		response.setContentLength((int) file.length());
		FileUtils.copyFile(file, response.getOutputStream());
	}
}
