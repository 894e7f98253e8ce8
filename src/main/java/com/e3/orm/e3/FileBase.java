/*
 * Ties a file, fileId with fileName, to another record through refid, with an int fileType.
 */
package com.e3.orm.e3;

/**
 * 关联文件
 */
public class FileBase {
	private String fid;

	private String refid;

	private String fileId;

	private String fileName;

	/**
	 * An int, so an unset fileType reads 0; what each value means is not defined in this class.
	 */
	private int fileType;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getRefid() {
		return refid;
	}

	public void setRefid(String refid) {
		this.refid = refid;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
}
