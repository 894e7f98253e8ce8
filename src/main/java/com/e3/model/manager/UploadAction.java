/*
 * Handles file uploads, deletion and download for accessory records as a Struts DispatchAction,
 * where the request chooses which public method runs. Each upload method writes the file into a
 * per-day folder under ServerConfig.HOMEPATH plus UPLOADDIR, after checking it against
 * ServerConfig's size and suffix limits. The stored file gets a random UUID name, and an
 * AccessoryBase record saved through UploadProxy keeps the relative path, the original name and a
 * readable size. Results go back as plain text starting with "success," or "failed," through
 * ResponseUtil, and every method returns null so Struts forwards nowhere.
 */
package com.e3.model.manager;

import com.e3.config.ServerConfig;
import com.e3.manager.OperateLogManager;
import com.e3.model.coordinator.CoordinatorProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.CoordinatorAccessory;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Holds no per-request state, so one instance can serve concurrent requests; every method keeps
 * its working values in locals.
 */
public class UploadAction extends DispatchAction {
	private static final Log log = LogFactory.getLog(UploadAction.class);
	
	/**
	 * Returns true when the extension matches an entry of ServerConfig.UPLOADSUFFIXLIMIT, ignoring
	 * case, and false when that setting is null or nothing matches. Callers pass the text from the
	 * last dot on, so it includes the dot.
	 */
	private static boolean isSuffixLimited(String extName) {
		if (ServerConfig.UPLOADSUFFIXLIMIT == null) {
			return false;
		}
		// Strips trailing dots and spaces, so ".exe. " is tested as ".exe" as well as in its raw
		// form, and a bare "." becomes empty.
		String suffix = StringUtils.stripEnd(extName, ". ");
		for (Object limit : ServerConfig.UPLOADSUFFIXLIMIT) {
			// Null entries are skipped, and any other entry is compared through toString, so the
			// limit list may hold non-String objects.
			if (limit != null && (extName.equalsIgnoreCase(limit.toString()) || suffix.equalsIgnoreCase(limit.toString()))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Treats the whole raw request body as the file's bytes and takes its name from the fileName
	 * parameter. On success it replies "success,<accessoryId>,<size>", for example
	 * "success,<uuid>,1.50KB".
	 */
	public ActionForward uploadForWebkit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String relateId=request.getParameter("relateId");
		String fileName=request.getParameter("fileName");
		String accessoryId = UUID.randomUUID().toString();
		// A local formatter keeps each request off shared SimpleDateFormat state, and the
		// resulting yyyy-MM-dd text names the day folder.
		DateFormat dateFormate=new SimpleDateFormat("yyyy-MM-dd");
		String today=dateFormate.format(new Date());
		// savePath is absolute and only used for writing. relativePath is what the record stores,
		// and downloadFile prefixes HOMEPATH again when the stored path is not found as given.
		String savePath=ServerConfig.HOMEPATH+ServerConfig.UPLOADDIR+today+File.separator;
		String relativePath=ServerConfig.UPLOADDIR+today+File.separator;
		File saveDir=new File(savePath);
		log.debug(savePath);
		log.debug(request.getParameter("relateId"));
		// mkdirs creates HOMEPATH and UPLOADDIR as well if they are missing, so the first upload
		// of a day needs no setup.
		if(!saveDir.exists()){
			saveDir.mkdirs();
		}
		BufferedOutputStream fileOut = null;
		try {
			BufferedInputStream fileIn=new BufferedInputStream(request.getInputStream());
			String name=request.getParameter("fileName");
			String extName="";
			
			if(name.lastIndexOf(".")>=0)
			{
				extName=name.substring(name.lastIndexOf("."));
				//判断上传文件后缀名是否受限
				if(isSuffixLimited(extName)){
					ResponseUtil.write(response,"failed,上传文件后缀为"+extName+"，属于受限文件，无法上传");
					return null;
				}
			}
			byte[] buf = new byte[1024];  
            //创建文件
            File saveFile = new File(savePath  
                    + UUID.randomUUID().toString()+extName);  
            fileOut = new BufferedOutputStream(new FileOutputStream(saveFile));  
            // Counts the bytes actually received, because this raw stream carries no size up
            // front; the running total drives both the limit check and the size label.
            long byteSize=0;
            while (true) {  
                int bytesIn = fileIn.read(buf, 0, 1024);  
    			if (bytesIn == -1)
    				break;
    			byteSize+=bytesIn;
    			
    			//判断文件大小限制
    			if(ServerConfig.UPLOADSIZELIMIT>0&&byteSize/1024000>ServerConfig.UPLOADSIZELIMIT){
    				// Closing and nulling fileOut here lets the finally block skip it, and the
    				// partial file is closed before it is deleted.
    				fileOut.close();
    				fileOut = null;
    				saveFile.delete();
    				ResponseUtil.write(response,"failed,上传文件大小超过"+ServerConfig.UPLOADSIZELIMIT+"M，无法上传");
    				return null;
    			}
    			fileOut.write(buf, 0, bytesIn);   
  
            }  
			
			BigDecimal fileSize=null;
			String measuring="";
			// Below 1,048,576 bytes the size is shown in KB, and from there up in MB. For example,
			// 1536 bytes gives 1.5 and then "1.50KB", and 3,145,728 bytes gives "3.00MB".
			if(byteSize>=1024*1024){
				double temp=byteSize*1.0/(1024*1024);
				fileSize=new BigDecimal(temp);
				measuring="MB";
			}
			else{
				double temp=byteSize*1.0/1024;
				fileSize=new BigDecimal(temp);  
				measuring="KB";
			}
			// Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so the label always shows exactly two
			// decimals.
			fileSize = fileSize.setScale(2, 4);			
			AccessoryBase accessory=new AccessoryBase();
			accessory.setFid(accessoryId);
			accessory.setFilePath(relativePath + saveFile.getName());
			accessory.setFsize(fileSize+measuring);
			// The logic name is the client-supplied fileName, and the real name is the UUID file
			// name; downloadFile later offers the logic name to the browser.
			accessory.setLogicName(fileName);
			accessory.setRealName(saveFile.getName());
			accessory.setRelateId(relateId);
			accessory.setSuffix(extName);
			accessory.setIsDel(false);
			UploadProxy proxy=new UploadProxy();
			log.debug("file realname : " + accessory.getRealName());
			log.debug("file logicname : "+ accessory.getLogicName());
			proxy.saveAccessory(accessory);
			ResponseUtil.write(response,"success,"+accessoryId+","+fileSize+measuring);
			return null;
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.write(response,"failed,文件上传失败");
			return null;
		} finally {
			if (fileOut != null) {
				try {
					fileOut.flush();
					fileOut.close();
				} catch (Exception ex) {
					ex.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
		}		
	}
	/**
	 * Parses a multipart request and stores each non-empty file part as its own accessory, linked
	 * to relateId. It replies "success," followed by the id of the last file stored.
	 */
	public ActionForward uploadFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String relateId=request.getParameter("relateId");
		DateFormat dateFormate=new SimpleDateFormat("yyyy-MM-dd");
		String today=dateFormate.format(new Date());
		String savePath=ServerConfig.HOMEPATH+ServerConfig.UPLOADDIR+today+File.separator;
		String relativePath=ServerConfig.UPLOADDIR+today+File.separator;
		File saveDir=new File(savePath);
		log.debug(savePath);
		log.debug(request.getParameter("relateId"));
		if(!saveDir.exists()){
			saveDir.mkdirs();
		}
		
		//以下代码基于commons-fileupload做文件上传
		DiskFileItemFactory factory=new DiskFileItemFactory();
		ServletFileUpload upload=new ServletFileUpload(factory);
		upload.setHeaderEncoding("utf-8");
		List fileList=null;
		
		try {
			// On a parse failure this returns without writing any reply body, unlike
			// uploadOneFile, which writes a failure.
			fileList = upload.parseRequest(request);
		} catch (FileUploadException ex) {
			ex.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		Iterator<FileItem> it=fileList.iterator();
		String name="";
		String extName="";
		FileItem item=null;
		String accessoryId = UUID.randomUUID().toString();
		//请求参数中没有关联对象id时,先从表单字段中读取,再保存文件
		while(StringUtils.isEmpty(relateId) && it.hasNext()){
			item=it.next();
			if(StringUtils.equalsIgnoreCase("relateId", item.getFieldName())){
				try {
					relateId=item.getString("GBK");
				} catch (UnsupportedEncodingException e) {				
				}
			}
		}
		// A fresh iterator restarts at the first part, because the first pass may have consumed
		// some or all of the list.
		it=fileList.iterator();
		while(it.hasNext()){
			item=it.next();
			if(!item.isFormField()){
				name=item.getName();
				long size=item.getSize();
				String type=item.getContentType();
				
				log.debug(size+" "+type);
				// Skips file inputs the user left empty; such parts arrive with a blank name.
				if(name==null||name.trim().equals(""))
					continue;
				//判断文件大小限制
				if(ServerConfig.UPLOADSIZELIMIT>0&&size/1024000>ServerConfig.UPLOADSIZELIMIT){
					ResponseUtil.write(response,"failed,上传文件大小超过"+ServerConfig.UPLOADSIZELIMIT+"M，无法上传");
					return null;
				}
				extName="";
				if(name.lastIndexOf(".")>=0)
				{
					extName=name.substring(name.lastIndexOf("."));
					//判断上传文件后缀名是否受限
					if(isSuffixLimited(extName)){
						ResponseUtil.write(response,"failed,上传文件后缀为"+extName+"，属于受限文件，无法上传");
						return null;
					}
				}			
				
				File file=null;
				
				//此处是为了上传文件起名,防止重名						
				do{
					name=UUID.randomUUID().toString();
					file=new File(savePath+name+extName);
				}while(file.exists());
				
				File saveFile=new File(savePath+name+extName);
				
				AccessoryBase accessory=new AccessoryBase();
				accessoryId = UUID.randomUUID().toString();
				accessory.setFid(accessoryId);
				accessory.setFilePath(relativePath + name+extName);
				
				
				log.debug("accessory size : " + item.getSize());
				
				long byteSize=item.getSize();
				BigDecimal fileSize=null;
				String measuring="";
				if(byteSize>=1024*1024){
					double temp=byteSize*1.0/(1024*1024);
					fileSize=new BigDecimal(temp);
					measuring="MB";
				}
				else{
					double temp=byteSize*1.0/1024;
					fileSize=new BigDecimal(temp);  
					measuring="KB";
				}
				fileSize = fileSize.setScale(2, 4);
	
				accessory.setFsize(fileSize+measuring);
				accessory.setLogicName(item.getName());
				accessory.setRealName(file.getName());
				accessory.setRelateId(relateId);
				accessory.setSuffix(extName);
				accessory.setIsDel(false);
				UploadProxy proxy=new UploadProxy();
				try {
					// The file is written before the record is saved, so a failed write leaves no
					// record. A failed save, though, leaves the written file in place.
					item.write(saveFile);
					log.debug("file realname : " + accessory.getRealName());
					log.debug("file logicname : "+ accessory.getLogicName());
					proxy.saveAccessory(accessory);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					ResponseUtil.writeFailed(response);
					return null;
				}
			}
		}
	
		ResponseUtil.write(response,"success,"+accessoryId);
		return null;
	}
	/**
	 * 协作事项上传文件
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward coordinateUploadFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String coordinationid=request.getParameter("coodid");
		String stepid=request.getParameter("stepid");
		String referid=request.getParameter("referid");
		String ctype=request.getParameter("type");
		DateFormat dateFormate=new SimpleDateFormat("yyyy-MM-dd");
		String today=dateFormate.format(new Date());
		String savePath=ServerConfig.HOMEPATH+ServerConfig.UPLOADDIR+today+File.separator;
		String relativePath=ServerConfig.UPLOADDIR+today+File.separator;
		File saveDir=new File(savePath);
		log.debug(savePath);
		log.debug(request.getParameter("stepid"));
		// Collects the id of each stored accessory so that all of them can be linked to the
		// coordination step after the loop.
		List<String> savedIds=new ArrayList<String>();
		if(!saveDir.exists()){
			saveDir.mkdirs();
		}
		
		//以下代码基于commons-fileupload做文件上传
		DiskFileItemFactory factory=new DiskFileItemFactory();
		ServletFileUpload upload=new ServletFileUpload(factory);
		upload.setHeaderEncoding("utf-8");
		List fileList=null;
		
		try {
			fileList = upload.parseRequest(request);
		} catch (FileUploadException ex) {
			ex.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		Iterator<FileItem> it=fileList.iterator();
		String name="";
		String extName="";
		FileItem item=null;
		String accessoryId = UUID.randomUUID().toString();
		while(it.hasNext()){
			item=it.next();
			//请求参数中没有时,从表单字段中读取
			if(StringUtils.isEmpty(coordinationid) && StringUtils.equalsIgnoreCase("coodid", item.getFieldName())){
				try {
					coordinationid=item.getString("GBK");
				} catch (UnsupportedEncodingException e) {				
				}
			}
			if(StringUtils.isEmpty(stepid) && StringUtils.equalsIgnoreCase("stepid", item.getFieldName())){
				try {
					stepid=item.getString("GBK");
				} catch (UnsupportedEncodingException e) {				
				}
			}
			
			if(StringUtils.isEmpty(referid) && StringUtils.equalsIgnoreCase("referid", item.getFieldName())){
				try {
					referid=item.getString("GBK");
				} catch (UnsupportedEncodingException e) {				
				}
			}
			if(StringUtils.isEmpty(ctype) && StringUtils.equalsIgnoreCase("type", item.getFieldName())){
				try {
					ctype=item.getString("GBK");
				} catch (UnsupportedEncodingException e) {				
				}
			}
			if(!item.isFormField()){
				name=item.getName();
				long size=item.getSize();
				String type=item.getContentType();
				
				log.debug(size+" "+type);
				if(name==null||name.trim().equals(""))
					continue;
				//判断文件大小限制
				if(ServerConfig.UPLOADSIZELIMIT>0&&size/1024000>ServerConfig.UPLOADSIZELIMIT){
					ResponseUtil.write(response,"failed,上传文件大小超过"+ServerConfig.UPLOADSIZELIMIT+"M，无法上传");
					return null;
				}
				// extName is set only when the name contains a dot, so a dotless name keeps
				// whatever extension the previous file part left.
				if(name.lastIndexOf(".")>=0)
				{
					extName=name.substring(name.lastIndexOf("."));
					//判断上传文件后缀名是否受限
					if(isSuffixLimited(extName)){
						ResponseUtil.write(response,"failed,上传文件后缀为"+extName+"，属于受限文件，无法上传");
						return null;
					}
				}			
				
				File file=null;
				
				//此处是为了上传文件起名,防止重名						
				do{
					name=UUID.randomUUID().toString();
					file=new File(savePath+name+extName);
				}while(file.exists());
				
				File saveFile=new File(savePath+name+extName);
				
				AccessoryBase accessory=new AccessoryBase();
				accessoryId = UUID.randomUUID().toString();
				accessory.setFid(accessoryId);
				accessory.setFilePath(relativePath + name+extName);
				
				log.debug("accessory size : " + item.getSize());
				
				long byteSize=item.getSize();
				BigDecimal fileSize=null;
				String measuring="";
				if(byteSize>=1024*1024){
					double temp=byteSize*1.0/(1024*1024);
					fileSize=new BigDecimal(temp);
					measuring="MB";
				}
				else{
					double temp=byteSize*1.0/1024;
					fileSize=new BigDecimal(temp);  
					measuring="KB";
				}
				fileSize = fileSize.setScale(2, 4);
	
				accessory.setFsize(fileSize+measuring);
				accessory.setLogicName(item.getName());
				accessory.setRealName(file.getName());
				// The record's relateId is the step id, not a relateId parameter, which ties the
				// file directly to the step.
				accessory.setRelateId(stepid);
				accessory.setSuffix(extName);
				accessory.setIsDel(false);
				UploadProxy proxy=new UploadProxy();
				try {
					item.write(saveFile);
					proxy.saveAccessory(accessory);
					// An id is added only after both the disk write and the record save succeed,
					// so savedIds lists just the fully stored files.
					savedIds.add(accessoryId);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					ResponseUtil.writeFailed(response);
					return null;
				}
			}
		}
		//步骤节点
		try {
			CoordinatorProxy coordinatorProxy=new  CoordinatorProxy();
			// Link rows are written only when both stepid and coordinationid are known. Without
			// them the files stay saved but unlinked, and the operation is still logged as
			// successful.
			if(StringUtils.isNotEmpty(stepid) && StringUtils.isNotEmpty(coordinationid)){
				//保存附件关联实体
				for(String savedId:savedIds){
				// Each link row gets its own new UUID as its key and points at the accessory
				// through fileid, with the upload time as referdate.
				CoordinatorAccessory coordinatorAccessory=new CoordinatorAccessory();
				String newFid=UUID.randomUUID().toString();
				coordinatorAccessory.setFid(newFid);
				coordinatorAccessory.setReferdate(new Date());
				coordinatorAccessory.setCoordinationid(coordinationid);
				coordinatorAccessory.setStepid(stepid);
				coordinatorAccessory.setFileid(savedId);
				coordinatorAccessory.setFiletype(ctype);
				coordinatorAccessory.setReferid(referid);
				coordinatorProxy.addCoordinatorAccessory(coordinatorAccessory);	
				}
			}
			
			// The operation log entry is written as success or failure to match the reply, and in
			// both cases it uses the same label and the value 20.
			OperateLogManager.addOperation(request, "协作事项步骤下【引入文件】", true, 20);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "协作事项步骤下【引入文件】", false, 20);
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
			return null;
		}
	
		ResponseUtil.write(response,"success,"+accessoryId);
		return null;
	}
	
	/**
	 * Calls delAccessoryById and then updateRelateTag with the same id. It replies with success
	 * only when both calls return without an exception.
	 */
	public ActionForward removeFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String accessoryId=request.getParameter("accessoryId");
		UploadProxy uploadProxy=new UploadProxy();
		try {
			uploadProxy.delAccessoryById(accessoryId);
			uploadProxy.updateRelateTag(accessoryId);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}
	/**
	 * Looks up the record by accessoryId and streams its file to the client under the record's
	 * logic name. Any exception, including a lookup that yields no record, ends in a failure
	 * reply.
	 */
	public ActionForward downloadFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String accessoryId=request.getParameter("accessoryId");
		try{
		// Clears any buffered headers and output before the download, so ResponseUtil.downloadFile
		// starts from an empty response.
		response.reset();
		UploadProxy uploadProxy=new UploadProxy();
		AccessoryBase accessory=uploadProxy.getAccessoryById(accessoryId);
		String destFileName=accessory.getLogicName();
		String sourceFilePathName=accessory.getFilePath();	
			File file=new File(sourceFilePathName);
			
			// The stored path is tried first as given, either absolute or relative to the working
			// directory. If nothing is found there, it is retried under HOMEPATH, which is how the
			// relative paths saved by the upload methods are found.
			if(!file.exists()){
				sourceFilePathName=ServerConfig.HOMEPATH+sourceFilePathName;
				file=new File(sourceFilePathName);
				if(!file.exists()){
					ResponseUtil.writeFailed(response);
					return null;
				}
			}	
		ResponseUtil.downloadFile(response, file, destFileName);		
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	//上传正文,只能有一个
	public ActionForward uploadOneFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Same parsing flow as uploadFile, but one accessory id is fixed before the loop and
		// reused for every stored file, so the reply always carries that id.
		String relateId=request.getParameter("relateId");
		DateFormat dateFormate=new SimpleDateFormat("yyyy-MM-dd");
		String today=dateFormate.format(new Date());
		String savePath=ServerConfig.HOMEPATH+ServerConfig.UPLOADDIR+today+File.separator;
		String relativePath=ServerConfig.UPLOADDIR+today+File.separator;
		File saveDir=new File(savePath);
		log.debug(savePath);
		log.debug(request.getParameter("relateId"));
		if(!saveDir.exists()){
			saveDir.mkdirs();
		}
		
		//以下代码基于commons-fileupload做文件上传
		DiskFileItemFactory factory=new DiskFileItemFactory();
		ServletFileUpload upload=new ServletFileUpload(factory);
		upload.setHeaderEncoding("utf-8");
		List fileList=null;
		
		try {
			fileList = upload.parseRequest(request);
		} catch (FileUploadException ex) {
			ex.printStackTrace(LogUtil.getErrorStream(log));
			// Unlike uploadFile, a parse failure here also writes a failure reply.
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		Iterator<FileItem> it=fileList.iterator();
		String name="";
		String extName="";
		FileItem item=null;
		String accessoryId = UUID.randomUUID().toString();
		//请求参数中没有关联对象id时,先从表单字段中读取,再保存文件
		while(StringUtils.isEmpty(relateId) && it.hasNext()){
			item=it.next();
			if(StringUtils.equalsIgnoreCase("relateId", item.getFieldName())){
				try {
					relateId=item.getString("GBK");
				} catch (UnsupportedEncodingException e) {				
				}
			}
		}
		it=fileList.iterator();
		while(it.hasNext()){
			item=it.next();
			if(!item.isFormField()){
				name=item.getName();
				long size=item.getSize();
				String type=item.getContentType();		
				log.debug(size+" "+type);
				if(name==null||name.trim().equals(""))
					continue;
				//判断文件大小限制
				if(ServerConfig.UPLOADSIZELIMIT>0&&size/1024000>ServerConfig.UPLOADSIZELIMIT){
					ResponseUtil.write(response,"failed,上传文件大小超过"+ServerConfig.UPLOADSIZELIMIT+"M，无法上传");
					return null;
				}
				// As in coordinateUploadFile, extName is not reset per part, so a dotless name
				// reuses the previous part's extension.
				if(name.lastIndexOf(".")>=0)
				{
					extName=name.substring(name.lastIndexOf("."));
					//判断上传文件后缀名是否受限
					if(isSuffixLimited(extName)){
						ResponseUtil.write(response,"failed,上传文件后缀为"+extName+"，属于受限文件，无法上传");
						return null;
					}
				}			
				
				File file=null;
				
				//此处是为了上传文件起名,防止重名						
				do{
					name=UUID.randomUUID().toString();
					file=new File(savePath+name+extName);
				}while(file.exists());
				
				File saveFile=new File(savePath+name+extName);
				
				AccessoryBase accessory=new AccessoryBase();
				accessory.setFid(accessoryId);
				accessory.setFilePath(relativePath + name+extName);
				
				
				log.debug("accessory size : " + item.getSize());
				
				long byteSize=item.getSize();
				BigDecimal fileSize=null;
				String measuring="";
				if(byteSize>=1024*1024){
					double temp=byteSize*1.0/(1024*1024);
					fileSize=new BigDecimal(temp);
					measuring="MB";
				}
				else{
					double temp=byteSize*1.0/1024;
					fileSize=new BigDecimal(temp);  
					measuring="KB";
				}
				fileSize = fileSize.setScale(2, 4);
	
				accessory.setFsize(fileSize+measuring);
				accessory.setLogicName(item.getName());
				accessory.setRealName(file.getName());
				accessory.setRelateId(relateId);
				accessory.setSuffix(extName);
				accessory.setIsDel(false);
				UploadProxy proxy=new UploadProxy();
				try {
					item.write(saveFile);
					// Calls delAccessoryByRelateId for this relateId only after the new file is on
					// disk and before the new record is saved, so a failed write leaves the
					// existing records untouched.
					proxy.delAccessoryByRelateId(relateId);
					proxy.saveAccessory(accessory);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					ResponseUtil.writeFailed(response);
					return null;
				}
			}
		}
	
		ResponseUtil.write(response,"success,"+accessoryId);
		return null;
	}	
	
}
