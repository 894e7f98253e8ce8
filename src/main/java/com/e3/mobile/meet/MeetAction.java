/*
 * Serves two mobile-client endpoints for meetings, which Struts dispatches by method name: a paged
 * list of meetings the user has not yet agreed to, and the detail of one meeting. Each handler
 * first drops requests that fail the mobile-request and server_nonce checks. It then reads data
 * through MeetProxy and copies chosen fields into Bean records built from a BeanWrapper field
 * list. Those records are serialised with JsonUtil, and an opSuccess or opFailed envelope is
 * written straight to the response. Both handlers return null, so the written body is the whole
 * reply.
 */
package com.e3.mobile.meet;

import com.e3.mobile.MobileUtils;
import com.e3.model.hr.HrCache;
import com.e3.model.manager.UploadProxy;
import com.e3.model.meet.MeetProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.MeetBase;
import com.e3.orm.e3.MeetRoomBase;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;
import com.e3.utils.SysUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/***
 * 手机端会议 列表 详细
 */
public class MeetAction extends DispatchAction{
	
	/**
	 * Lists meetings the server_nonce user has not yet agreed to, one page at a time, with room
	 * name, host name, formatted dates and a status derived from the current time.
	 */
	public ActionForward meeting(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		
		//处理验证串
		String userId = request.getParameter("server_nonce");
		
		// start and number are parsed before the request checks run. A missing or non-numeric
		// value falls back to offset 0 and page size 10, because parseInt on null also throws. For
		// example, start=abc&number=20 gives 0 and 20.
		String start = request.getParameter("start");
		String number = request.getParameter("number");
		int istart=0;
		int inumber=10;
		try{
			istart = Integer.parseInt(start);
		}catch(Exception ex){
			istart = 0;
		}
		try{
			inumber = Integer.parseInt(number);
		}catch(Exception ex){
			inumber = 10;
		}
		
		
		// The checks write their own error response, so a failing check only needs to return null
		// here.
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(userId, response)) return null;
		
		
		//查询用户未确认的会议列表
		List<MeetBase> meetList = new ArrayList<MeetBase>();
		MeetProxy  proxy = new MeetProxy();
		Map<String,MeetRoomBase> roomMap =new HashMap<String,MeetRoomBase>();
		//设置要返回给手机端的结果字段
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid", "fname", "roomName","masterName","startDate","endDate","status"});
		
		Sort sort = new Sort(request);
		//按照开始时间「降序」
		sort.setSortName("startDate");
		sort.setSortType("desc");
		List list = new ArrayList();
		Bean bean=null;
		
		try{
			// All rooms are loaded once into roomMap, keyed by fid, so each meeting's room name is
			// a map lookup rather than a query per row.
			List<MeetRoomBase> roombaselist=proxy.getAllMeetRoomBase(false);
			
			for(MeetRoomBase meetRoomBase:roombaselist){
				roomMap.put(meetRoomBase.getFid(),meetRoomBase);
			}
			
			// istart and inumber are passed through as the paging arguments; the push badge count
			// calls the overload without them.
			meetList  = proxy.getMyNoAgreeMeetBase(userId,null, null, null,istart,inumber);
			
			for(MeetBase meetBase:meetList){
				//初始化一条返回数据Bean
				bean = beanWrapper.getBean("publishMeet");
				bean.setString("fid", meetBase.getFid());
				bean.setString("fname", meetBase.getFname());
				// A roomId with no matching room, including a null roomId, yields an empty room
				// name instead of an error.
				bean.setString("roomName", roomMap.get(meetBase.getRoomId()) != null ? roomMap.get(meetBase.getRoomId()).getFname() : "");
				// A blank masterId gives an empty host name; a non-blank one is resolved to a name
				// through HrCache.
				if(StringUtils.isNotBlank(meetBase.getMasterId())){
					bean.setString("masterName", HrCache.getInstance().getUser(meetBase.getMasterId()).getFname());
				}else{
					bean.setString("masterName","");
				}
				// Status compares the current time with the meeting window. After endDate the
				// meeting is ended; within startDate..endDate inclusive it is in progress; before
				// startDate it has not started. For a 09:00–10:00 meeting, 10:00 exactly is still
				// in progress and 10:01 is ended. Each test reads the clock again.
				if(java.util.Calendar.getInstance().getTime().getTime()>meetBase.getEndDate().getTime()){
					bean.setString("status", "已结束");
				}
				if(java.util.Calendar.getInstance().getTime().getTime()<=meetBase.getEndDate().getTime()
						&&java.util.Calendar.getInstance().getTime().getTime()>=meetBase.getStartDate().getTime()){
					bean.setString("status", "正在进行");
				}
				if(java.util.Calendar.getInstance().getTime().getTime()<meetBase.getStartDate().getTime()){
					bean.setString("status", "未召开");
				}
				bean.setString("startDate", CommonUtils.format(meetBase.getStartDate(),"yyyy-MM-dd HH:mm:ss"));
				bean.setString("endDate", CommonUtils.format(meetBase.getEndDate(),"yyyy-MM-dd HH:mm:ss"));
				
				//结果记录 Bean的Entity
				list.add(bean.getEntity());
		    }
			
		}catch(Exception ex){
			//输出查看会议列表失败信息
			ResponseUtil.write(response, MobileUtils.opFailed("meeting","查看会议列表"));
			// A failure loading rooms or meetings, or while building any row, sends one failure
			// message for the whole request, and no partial list is sent.
			return null;
		}
		
		
    	try{
	   		// Serialisation is kept separate so that a JSON failure is reported with the same
	   		// failure message as a lookup failure.
	   		String strBody=JsonUtil.listToJson(list, null,beanWrapper);
	   		ResponseUtil.write(response, MobileUtils.opSuccess("meeting","",strBody));
    	}catch(Exception ex){
    		ResponseUtil.write(response, MobileUtils.opFailed("meeting","查看会议列表"));
    	}
		
		return null;		
	}
	
	
	
	
	/***
	 * 会议详细
	 */
	public ActionForward meetingdetail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		//处理验证串
		String userId = request.getParameter("server_nonce");
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(userId, response)) return null;
		// meetingid selects the meeting, and the same id is used to fetch its attachments.
		String meetId=request.getParameter("meetingid");
		MeetProxy  proxy = new MeetProxy();
		MeetBase meetBase= new MeetBase();
		Map<String,MeetRoomBase> roomMap =new HashMap<String,MeetRoomBase>();
		//设置要返回给手机端的结果字段
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid", "fname", "roomName","masterName","startDate","endDate","status","memo","fmemo","attach"});
		
		Sort sort = new Sort(request);
		//按照开始时间「降序」
		sort.setSortName("startDate");
		sort.setSortType("desc");
		List list = new ArrayList();
		try{
		meetBase=proxy.getMeetBaseById(meetId);
		String strAttach = "";
		
		UploadProxy uploadProxy = new UploadProxy();
    	// strAttach stays empty when getAccessorys returns null; otherwise MobileUtils turns the
    	// list into the single string sent as attach.
    	List<AccessoryBase> attachList = uploadProxy.getAccessorys(meetId);
    	//如果有附件则将附件字符串生成
    	if(attachList != null){
    		strAttach = MobileUtils.buildAttachString(attachList);
    	}
    	//只有一条记录 所以不循环了
		Bean bean = null;
		List resultList = new ArrayList();
		try{
			bean = beanWrapper.getBean("bean");
		}catch(Exception e){
			//输出查看会议详细失败信息
			ResponseUtil.write(response, MobileUtils.opFailed("meeting_detail","查看会议详细"));
		}
		
    	bean.setString("fid",meetBase.getFid());
    	bean.setString("fname",meetBase.getFname());
    	// The host name follows the same rule as in the list: blank masterId gives an empty
    	// string.
    	bean.setString("masterName",StringUtils.isNotBlank(meetBase.getMasterId()) ? HrCache.getInstance().getUser(meetBase.getMasterId()).getFname() : "");
    	// memo passes through SysUtil.formatString, while status and fmemo are sent empty in the
    	// detail reply.
    	bean.setString("memo", SysUtil.formatString(meetBase.getMemo()));
    	bean.setString("status","");
    	bean.setString("startDate",CommonUtils.format(meetBase.getStartDate(),"yyyy-MM-dd HH:mm:ss"));
    	bean.setString("endDate",CommonUtils.format(meetBase.getEndDate(),"yyyy-MM-dd HH:mm:ss"));
    	bean.setString("fmemo", "");
    	bean.setString("attach", strAttach);
		//结果记录 Bean的Entity
    	resultList.add(bean.getEntity());
		
			// The inner catch covers only serialisation; the outer catch covers the meeting and
			// attachment lookups and the bean filling, and it also logs the stack trace.
			try{
		   		String strBody=JsonUtil.listToJson(resultList, null,beanWrapper);
		   		ResponseUtil.write(response, MobileUtils.opSuccess("meeting_detail","", strBody));
	    	}catch(Exception ex){
	    		ResponseUtil.write(response, MobileUtils.opFailed("meeting_detail","查看会议详细"));
	    	}
		}catch(Exception ex){
			//输出查看会议详细失败信息
			ResponseUtil.write(response, MobileUtils.opFailed("meeting_detail","查看会议详细"));
			ex.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;		
	}
}
