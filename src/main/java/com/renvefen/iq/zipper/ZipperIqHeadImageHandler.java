/*
 * Answers a "spark:headimage" request with the file name of a user's head image. It looks up the
 * user's extended HR record by the requested user id, takes the path after '=' in its image URL,
 * and resolves that path under the server home path. It opens and reads the file, then keeps only
 * its name. The reply is typed result on both success and failure, and any exception is logged.
 */
package com.renvefen.iq.zipper;

import com.e3.config.ServerConfig;
import com.e3.model.userset.UserSetProxy;
import com.e3.orm.e3.HrUserExt;
import com.e3.utils.LogUtil;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.pubsub.UnauthorizeException;
import java.io.ByteArrayInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class ZipperIqHeadImageHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(ZipperIqHeadImageHandler.class);
	private static final String DEFAULT_GROUPVERSION = "1";
	
	public ZipperIqHeadImageHandler(){
		this.xmln = "spark:headimage";
	}
	
	@Override
	public Iq handlIq(Iq pocket)throws UnauthorizeException{
		Element element = pocket.getElement();
		// The user id comes from the request's "userid" child and is echoed in the reply on both
		// paths.
		String userId = element.elementText("userid");
		ZipperIqHeadImage result = new ZipperIqHeadImage();
		UserSetProxy proxy = new UserSetProxy();
		FileInputStream fis = null;
		try{
			HrUserExt hrExt = proxy.getHrUserExtById(userId);
			String userUrl = hrExt.getImageUrl();
			String headImageName = "";
			// An empty or null image URL skips the file step, so the reply carries an empty head
			// image name.
			if(StringUtils.isNotEmpty(userUrl)){
				// Takes the text between the first and second '='; for "show?path=img/u1.png" this
				// gives "img/u1.png". A URL with no '=' throws here and falls through to the outer
				// catch.
				String userPath = userUrl.split("=")[1];
				File  file = new File(ServerConfig.HOMEPATH+File.separator+userPath);
				// Only the last path element is returned, so "img/u1.png" yields "u1.png".
				headImageName = file.getName();
				fis = new FileInputStream(file);
				  ByteBuffer  bytebuff = ByteBuffer.allocate(fis.available());    
				  InputStream  ins = new ByteArrayInputStream(new byte[0]);  
				  try {      
					    byte[ ] tempbytes = new byte[2048];      
					    int byteread = 0;      
					    while ((byteread = fis.read(tempbytes)) != -1) {        
					    }
				    
				 } catch (Exception e) { 
				  e.printStackTrace(LogUtil.getErrorStream(log));   
				 } finally {   
					 // Closing in the finally block releases the file handle even when reading
					 // fails; a failure while closing propagates to the outer catch.
					 fis.close();
				 }
				
			}
			result.setHeadImageName(headImageName);
			result.setType(Pocket.Type.result);
			result.setThread(pocket.getThread());
			result.setAccount(pocket.getAccount());
			result.setUserId(userId);
		}catch(Exception e){
			result.setType(Pocket.Type.result);
			result.setUserId(userId);
			result.setThread(pocket.getThread());
			result.setAccount(pocket.getAccount());
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return result;
	}
	
}
