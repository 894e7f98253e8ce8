/*
 * Serves the coordination-item screens of a Struts application, plus read-only lists and detail
 * views for rules, internal mail, bulletins, news, meetings, knowledge articles, week plans and
 * workflows. As a DispatchAction, each public method is its own endpoint, chosen by the request
 * parameter named in its Struts mapping. Methods that need a proxy create a fresh one, so nothing
 * but the static logger is shared between calls. Save, delete and list endpoints write text or
 * JSON straight to the response through ResponseUtil and return null. The to... endpoints instead
 * put data into request attributes and return a named forward for a view to render. Most
 * coordination saves and deletes add an OperateLogManager entry, and saves and deletes of the base
 * record also submit a SearchDocInfo to the full-text index.
 */
package com.e3.model.coordinator;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.ebb.EbbProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.inmail.InMailProxy;
import com.e3.model.knowledge.KnowledgeProxy;
import com.e3.model.manager.UploadProxy;
import com.e3.model.meet.MeetProxy;
import com.e3.model.news.NewsProxy;
import com.e3.model.rule.RuleProxy;
import com.e3.model.weekplan.WeekPlanProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleScore;
import com.e3.orm.e3.CoordinatorAccessory;
import com.e3.orm.e3.CoordinatorAnswer;
import com.e3.orm.e3.CoordinatorBase;
import com.e3.orm.e3.CoordinatorStep;
import com.e3.orm.e3.EbbBase;
import com.e3.orm.e3.EbbReciever;
import com.e3.orm.e3.FileBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.InMailBase;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.InMailOutVolver;
import com.e3.orm.e3.MeetBase;
import com.e3.orm.e3.MeetReportBase;
import com.e3.orm.e3.MeetReportTask;
import com.e3.orm.e3.MeetRoomBase;
import com.e3.orm.e3.MeetSendUsers;
import com.e3.orm.e3.NewBase;
import com.e3.orm.e3.RuleBase;
import com.e3.orm.e3.WeekPlanBase;
import com.e3.orm.e3.WeekPlanList;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfType;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.SearchDocInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Holds no per-request fields, so every handler depends only on its own request parameters, the
 * session user and the proxies it creates.
 */
public class CoordinatorAction extends DispatchAction{

	/**
	 * Most handlers send stack traces through LogUtil.getErrorStream(log); several private helpers
	 * call printStackTrace() with no argument, which goes to standard error rather than this log.
	 */
	private static final Log log = LogFactory.getLog(CoordinatorAction.class);
	
	/**
	 * Removes one accessory link found by the "fid" parameter. If the lookup finds nothing,
	 * nothing is deleted, yet the response still reports success and the operation log records a
	 * success. The log category 20 is used by every coordination handler in this class.
	 */
	public ActionForward deleteCoordinatorAccessory(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		String fid = request.getParameter("fid");
		
		try{
			CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
			CoordinatorAccessory coordinatorAccessory = coordinatorProxy.getCoordinatorAccessoryById(fid);
			// The whole loaded entity is passed to the delete call, so the lookup must come first;
			// an unknown id falls straight through to the success branch.
			if(coordinatorAccessory != null){
				coordinatorProxy.deleteCoordinatorAccessory(coordinatorAccessory);
			}
			OperateLogManager.addOperation(request,"删除协作事项步骤下引用文件",true,20);
			ResponseUtil.writeSuccess(response);
		}catch(Exception e){
			// Any exception from the lookup or the delete lands here: the client gets the failure
			// marker and the same log text is recorded with the flag false.
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"删除协作事项步骤下引用文件",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Deletes a reply by "fid". Unlike the accessory delete, the proxy is given the id, not the
	 * entity; the lookup only guards against ids that no longer exist.
	 */
	public ActionForward deleteCoordinatorAnswer(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		String fid = request.getParameter("fid");
		
		try{
			CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
			CoordinatorAnswer coordinatorAnswer = coordinatorProxy.getCoordinatorAnswerById(fid);
			
			if(coordinatorAnswer != null){
				coordinatorProxy.deleteCoordinatorAnswer(fid);
			}
			OperateLogManager.addOperation(request,"删除协作事项步骤下回复记录",true,20);
			ResponseUtil.writeSuccess(response);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"删除协作事项步骤下回复记录",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;

	}
	
	/**
	 * Deletes a coordination record and then asks the search index to drop its document. The index
	 * step runs only when the record existed.
	 */
	public ActionForward deleteCoordinator(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		String fid = request.getParameter("fid");
		
		try{
			CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
			CoordinatorBase coordinatorBase = coordinatorProxy.getCoordinatorBaseById(fid);
			if(coordinatorBase != null){
				// The database delete happens before the index removal, so a record is never left
				// missing from the index while still present in the store.
				coordinatorProxy.deleteCoordinatorBase(fid);
				// The inner try keeps an index failure from turning the response into a failure:
				// the record is already gone, so the error is only logged and success is still
				// reported.
				try{
					log.debug("准备删除协作全文检索内容：");
					log.debug("coordinatorId :" + fid);
					// Operation code 3 and an empty user array are what this delete path passes;
					// saveCoordinator passes 1 after an insert and 2 after a modify, together with
					// a title, author, date and user list.
					SearchDocInfo docInfo = new SearchDocInfo("coordinator", fid,
							false, 3, null, null, null, null, new String[0]);
					docInfo.submit();
				}catch (Exception e1) {
					log.error("协作检索删除错误");
					e1.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
			
			OperateLogManager.addOperation(request,"删除协作事项记录",true,20);
			ResponseUtil.writeSuccess(response);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"删除协作事项记录",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Deletes a step by "fid". The proxy also needs the parent coordination id, which is taken
	 * from the loaded step, so the step has to be read before it can be removed.
	 */
	public ActionForward deleteCoordinatorStep(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		String fid = request.getParameter("fid");
		
		try{
			CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
			CoordinatorStep coordinatorStep = coordinatorProxy.getCoordinatorStepById(fid);
			// An unknown step id skips the delete, and the handler still answers with success.
			if(coordinatorStep != null){
				String coordinationid = coordinatorStep.getCoordinationid();
				coordinatorProxy.deleteCoordinatorStep(coordinationid, fid);
			}
			OperateLogManager.addOperation(request,"删除协作事项工作框记录",true,20);
			ResponseUtil.writeSuccess(response);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"删除协作事项工作框记录",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Loads one coordination record into the "coordinatorBase" request attribute and forwards to
	 * the "coordinatorshow" view.
	 */
	public ActionForward toCoordinatorShow(ActionMapping mapping,
            							   ActionForm form,
            							   HttpServletRequest request,
            							   HttpServletResponse response) {
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		try{
			CoordinatorBase coordinatorBase = coordinatorProxy.getCoordinatorBaseById(fid);
			request.setAttribute("coordinatorBase", coordinatorBase);
			OperateLogManager.addOperation(request,"进入协作事项查看界面",true,20);
		}catch(Exception e){
			OperateLogManager.addOperation(request,"进入协作事项查看界面",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// The "error" value set at the top is replaced on every path, so this handler never
		// forwards to "error".
		returnUrl = "coordinatorshow";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Does no lookup: it copies the raw "fid" parameter into a request attribute and forwards to
	 * "coordshow".
	 */
	public ActionForward toCoordShow(ActionMapping mapping,
            							   ActionForm form,
            							   HttpServletRequest request,
            							   HttpServletResponse response) {
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		
		try{
			request.setAttribute("fid", fid);
			OperateLogManager.addOperation(request,"进入协作事项查看界面",true,20);
		}catch(Exception e){
			OperateLogManager.addOperation(request,"进入协作事项查看界面",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		returnUrl = "coordshow";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Puts the count of the current user's unfinished ("0"), not-deleted ("0") coordination
	 * records into the request and forwards to "coordinatorlist". The user id is passed in the
	 * proxy's first, creator position, and the name and date filters are null.
	 */
	public ActionForward toCoordinatorList(ActionMapping mapping, 
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response){
		String returnUrl = "error";
		
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		try{
			String createrId = RequestUtil.getUserId(request);
			String isFinished = "0";
			String isdel = "0";
			// The Sort, startRow and maxRow built here are not passed to the count call, so they
			// have no effect on the attribute this handler sets.
			Sort sort = new Sort(request);
			sort.setSortName("createdate");
			sort.setSortType("desc");
			int startRow = 0;
			int maxRow = 10;
			
			int coordinatorListNumber = coordinatorProxy.getCoordinatorListSearchResultNumber(createrId, null, isFinished, null, null, isdel);
			request.setAttribute("coordinatorListNumber", coordinatorListNumber);
			OperateLogManager.addOperation(request,"进入协作事项管理界面",true,20);
		}catch(Exception e){
			OperateLogManager.addOperation(request,"进入协作事项管理界面",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		returnUrl = "coordinatorlist";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Same as toCoordinatorList, except that it counts finished records (isFinished "1") and
	 * forwards to "coordinatorlisthistory".
	 */
	public ActionForward toCoordinatorListHistory(ActionMapping mapping, 
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response){
		String returnUrl = "error";
		
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		try{
			String createrId = RequestUtil.getUserId(request);
			String isFinished = "1";
			String isdel = "0";
			Sort sort = new Sort(request);
			sort.setSortName("createdate");
			sort.setSortType("desc");
			int startRow = 0;
			int maxRow = 10;
			
			int coordinatorListNumber = coordinatorProxy.getCoordinatorListSearchResultNumber(createrId, null, isFinished, null, null, isdel);
			request.setAttribute("coordinatorListNumber", coordinatorListNumber);
			OperateLogManager.addOperation(request,"进入协作事项历史记录管理界面",true,20);
		}catch(Exception e){
			OperateLogManager.addOperation(request,"进入协作事项历史记录管理界面",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		returnUrl = "coordinatorlisthistory";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Attaches files to a step. "fileids" is a comma list, and each id becomes one accessory row
	 * keyed by coordination, step, file type and file id. A combination that already exists is
	 * skipped, so resubmitting the same ids adds nothing. If stepid or coordinationid is missing,
	 * no row is written but success is still returned.
	 */
	public ActionForward saveCoordinatorAccessory(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		
		String coordinationid = request.getParameter("coordinationid");
		String stepid = request.getParameter("stepid");
		String refermemo = request.getParameter("refermemo");
		String fileids = request.getParameter("fileids");
		String filetype = request.getParameter("filetype");
		
		try{
			if(StringUtils.isNotEmpty(stepid) && StringUtils.isNotEmpty(coordinationid)){
				// isNotBlank implies isNotEmpty, so in effect only whitespace-only or missing
				// fileids skip the loop.
				if(StringUtils.isNotEmpty(fileids) && StringUtils.isNotBlank(fileids)){
					// StringUtils.split merges adjacent separators and drops empty tokens: "a,,b,"
					// becomes ["a","b"], so stray commas never produce a row with an empty file
					// id.
					String fileidsArray[] = StringUtils.split(fileids, ",");
					if(fileidsArray != null){
						for(int i=0; i<fileidsArray.length; i++){
							try{
								String fileid = fileidsArray[i];
								// The duplicate check uses the request's filetype for every id, so
								// the same file can be linked once per distinct filetype on the
								// same step.
								CoordinatorAccessory existedCoordinatorAccessory = coordinatorProxy.getCoordinatorAccessoryFile(coordinationid, stepid, filetype, fileid);
								
								if(existedCoordinatorAccessory == null){
									CoordinatorAccessory coordinatorAccessory = new CoordinatorAccessory();
									// Each new link gets its own random UUID, the current time as
									// referdate, and the session user as referid; refermemo is the
									// same for every file in one request.
									String newFid = UUID.randomUUID().toString();
									coordinatorAccessory.setFid(newFid);
									coordinatorAccessory.setReferdate(new Date());
									coordinatorAccessory.setCoordinationid(coordinationid);
									coordinatorAccessory.setStepid(stepid);
									coordinatorAccessory.setFileid(fileid);
									coordinatorAccessory.setFiletype(filetype);
									String referid = RequestUtil.getUserId(request);
									coordinatorAccessory.setReferid(referid);
									coordinatorAccessory.setRefermemo(refermemo);
									coordinatorProxy.addCoordinatorAccessory(coordinatorAccessory);
								}
							}catch(Exception ex){
								ex.printStackTrace();
								throw ex;
							}
						}
					}
				}
			}
			// Success is written before the operation log entry here, the reverse of the order in
			// the delete handlers.
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request,"协作事项步骤下【引入文件】",true,20);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"协作事项步骤下【引入文件】",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Stores one reply on a step. answerparentid is copied through unchanged and may be null. The
	 * answer date is the server's current time and the author is the session user.
	 */
	public ActionForward saveCoordinatorAnswer(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		
		String answerparentid = request.getParameter("answerparentid");
		String coordinationid = request.getParameter("coordinationid");
		String stepid = request.getParameter("stepid");
		String answermemo = request.getParameter("answermemo");
		
		try{
			// Both stepid and coordinationid must be present. Otherwise nothing is stored and the
			// plain success marker is sent in place of an id.
			if(StringUtils.isNotEmpty(stepid) && StringUtils.isNotEmpty(coordinationid)){
				CoordinatorAnswer coordinatorAnswer = new CoordinatorAnswer();
				String newFid = UUID.randomUUID().toString();
				coordinatorAnswer.setFid(newFid);
				coordinatorAnswer.setAnswerdate(new Date());
				coordinatorAnswer.setAnswermemo(answermemo);
				coordinatorAnswer.setAnswerparentid(answerparentid);
				String answeruser = RequestUtil.getUserId(request);
				coordinatorAnswer.setAnsweruser(answeruser);
				coordinatorAnswer.setCoordinationid(coordinationid);
				coordinatorAnswer.setStepid(stepid);
				coordinatorProxy.addCoordinatorAnswer(coordinatorAnswer);
				
				// On insert the body is the new UUID rather than the success marker, so a client
				// can tell the two outcomes apart by the body alone.
				ResponseUtil.write(response, newFid);
			}else{
				ResponseUtil.writeSuccess(response);
			}
			OperateLogManager.addOperation(request,"保存协作事项步骤下的回复",true,20);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"保存协作事项步骤下的回复",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * Creates or edits a step depending on "action": "insert" adds a step and answers with its new
	 * id, while "modify" and "finish" share one path that updates an existing step. Any other or
	 * empty action changes nothing and still returns success.
	 */
	public ActionForward saveCoordinatorStep(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		String coordinationid = request.getParameter("coordinationid");
		String isfinish = request.getParameter("isfinish");
		String action = request.getParameter("action");
		
		try{
			if(StringUtils.isNotEmpty(action)){
				if("insert".equals(action)){
					CoordinatorStep coordinatorStep = new CoordinatorStep();
					String newFid = UUID.randomUUID().toString();
					coordinatorStep.setFid(newFid);
					coordinatorStep.setFname(fname);
					// new Boolean(String) is true only for "true", in any letter case; "1", "yes",
					// an empty string or null all give false. So an insert sent without isfinish
					// creates an unfinished step.
					Boolean finishedFlag = new Boolean(isfinish);
					coordinatorStep.setIsfinish(finishedFlag);
					coordinatorStep.setCoordinationid(coordinationid);
					coordinatorProxy.addCoordinatorStep(coordinatorStep);
					ResponseUtil.write(response, newFid);
				}else if("modify".equals(action) || "finish".equals(action)){
					// The step is updated only when fid is non-blank; a blank fid skips the update
					// and still reaches the success reply below.
					if(StringUtils.isNotEmpty(fid) && StringUtils.isNotBlank(fid)){
						CoordinatorStep modifyCoordinatorStep = coordinatorProxy.getCoordinatorStepById(fid);
						if(modifyCoordinatorStep != null){
							// Only non-blank fields are copied, so a "finish" request carrying
							// just fid and isfinish leaves the step name as it was.
							if(StringUtils.isNotEmpty(fname) && StringUtils.isNotBlank(fname)){
								modifyCoordinatorStep.setFname(fname);
							}
							if(StringUtils.isNotEmpty(isfinish) && StringUtils.isNotBlank(isfinish)){
								Boolean finishedFlag = new Boolean(isfinish);
								modifyCoordinatorStep.setIsfinish(finishedFlag);
							}
						}
						coordinatorProxy.updateCoordinatorStep(modifyCoordinatorStep);
					}
				}
			}
			// The insert branch has already written the new id, so only the other actions write
			// the success marker; this keeps the body to one value.
			if(!"insert".equals(action)){
				ResponseUtil.writeSuccess(response);
			}
			OperateLogManager.addOperation(request,"保存协作事项步骤",true,20);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"保存协作事项步骤",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;

	}
	
	/**
	 * Creates or edits a coordination record and keeps the full-text index in step with it. Insert
	 * fills defaults and answers with the new id. "modify" and "finish" overwrite only the
	 * non-blank fields and answer with the success marker, as does an empty or unknown action.
	 */
	public ActionForward saveCoordinator(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		String userids = request.getParameter("userids");
		String isfinish = request.getParameter("isfinish");
		String finishmemo = request.getParameter("finishmemo");
		String action = request.getParameter("action");
		
		try{
			if(StringUtils.isNotEmpty(action)){
				if("insert".equals(action)){
					CoordinatorBase coordinatorBase = new CoordinatorBase();
					String creater = "";
					// A failure to read the session user is swallowed, leaving creater as the
					// empty string, so the insert itself does not fail for that reason.
					try{
						creater = RequestUtil.getUserId(request);
					}catch(Exception ex){
						
					}
					String newFid = UUID.randomUUID().toString();
					coordinatorBase.setFid(newFid);
					coordinatorBase.setFname(fname);
					coordinatorBase.setUserids(userids);
					coordinatorBase.setCreater(creater);
					coordinatorBase.setCreatedate(new Date());
					// New records always start not deleted, not finished and with an empty finish
					// memo, whatever the request sends for isfinish or finishmemo.
					coordinatorBase.setIsdel(false);
					coordinatorBase.setIsfinish(false);
					coordinatorBase.setFinishmemo("");
					coordinatorProxy.addCoordinatorBase(coordinatorBase);
					
					
					log.debug("准备提交全文检索内容：");
					log.debug("coordinatorId :" + coordinatorBase.getFid());
					log.debug("coordinatorName : " + coordinatorBase.getFname());
					try{
						// Index code 1 is the insert case. The title and content are both fname,
						// the author is the creator's HrCache display name, and the user list is
						// userids split on commas. A null userids, or a creator HrCache does not
						// resolve, throws inside this try; it is only logged and the saved record
						// stays.
						SearchDocInfo docInfo = new SearchDocInfo("coordinator", coordinatorBase.getFid(),
								false, 1, coordinatorBase.getFname(), 
								HrCache.getInstance().getUser(coordinatorBase.getCreater()).getFname(),
									coordinatorBase.getCreatedate(),coordinatorBase.getFname(), coordinatorBase.getUserids().split(","));
						docInfo.submit();
					}catch (Exception e1) {
						log.error("协作检索建立错误");
						e1.printStackTrace(LogUtil.getErrorStream(log));
					}
					
					ResponseUtil.write(response, newFid);
				}else if("modify".equals(action) || "finish".equals(action)){
					if(StringUtils.isNotEmpty(fid) && StringUtils.isNotBlank(fid)){
						CoordinatorBase modifyCoordinatorBase = coordinatorProxy.getCoordinatorBaseById(fid);
						if(modifyCoordinatorBase != null){
							if(StringUtils.isNotEmpty(fname) && StringUtils.isNotBlank(fname)){
								modifyCoordinatorBase.setFname(fname);
							}
							// userids is replaced as a whole string, not merged, so the client
							// must send the complete comma list of users.
							if(StringUtils.isNotEmpty(userids) && StringUtils.isNotBlank(userids)){
								modifyCoordinatorBase.setUserids(userids);
							}
							// finishmemo is considered only when isfinish is also sent, so a memo
							// without a finish flag is ignored.
							if(StringUtils.isNotEmpty(isfinish) && StringUtils.isNotBlank(isfinish)){
								Boolean finishedFlag = new Boolean(isfinish);
								modifyCoordinatorBase.setIsfinish(finishedFlag);
								// Reopening a record also clears its deleted flag. For example,
								// isfinish "false" on a record with isdel true leaves it with
								// isfinish false and isdel false, so it shows up again in lists
								// filtered on isdel "0".
								if(!finishedFlag && modifyCoordinatorBase.getIsdel()){
									modifyCoordinatorBase.setIsdel(false);
								}
								if(StringUtils.isNotEmpty(finishmemo) && StringUtils.isNotBlank(finishmemo)){
									modifyCoordinatorBase.setFinishmemo(finishmemo);
								}
							}
						}
						coordinatorProxy.updateCoordinatorBase(modifyCoordinatorBase);
						
						log.debug("准备提交全文检索内容：");
						log.debug("coordinatorId :" + modifyCoordinatorBase.getFid());
						log.debug("coordinatorName : " + modifyCoordinatorBase.getFname());
						try{
							// Index code 2 is the update case and resends the same fields as the
							// insert, taken from the record after the edits above.
							SearchDocInfo docInfo = new SearchDocInfo("coordinator", modifyCoordinatorBase.getFid(),
									false, 2, modifyCoordinatorBase.getFname(),
									HrCache.getInstance().getUser(modifyCoordinatorBase.getCreater()).getFname(),
									modifyCoordinatorBase.getCreatedate(), modifyCoordinatorBase.getFname(), modifyCoordinatorBase.getUserids().split(","));
							docInfo.submit();
						}catch (Exception e1) {
							log.error("协作检索建立错误");
							e1.printStackTrace(LogUtil.getErrorStream(log));
						}
					}
					
				}
			}
			if(!"insert".equals(action)){
				ResponseUtil.writeSuccess(response);
			}
			OperateLogManager.addOperation(request,"保存协作事项",true,20);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"保存协作事项",false,20);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * Turns a page of coordination records into Bean rows with three string properties for the
	 * manager list table. fname goes through processSpecialWordsInContent before output.
	 */
	private List<Bean> CoordinatorBaseListToBeanListOnManagerPage(List<CoordinatorBase> coordinatorList) throws Exception{
		List<Bean> resultList = new ArrayList<Bean>();
		String[] propertyNames = {"fid", "fname", "createdate"};
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		
		for(CoordinatorBase coordinator : coordinatorList){
			Bean bean = null;
			try{
				// A failure to create a bean is rethrown and aborts the whole conversion, so the
				// caller answers with the failure marker and sends no rows.
				bean = beanWrapper.getBean("coordinator");
			}catch(Exception e){
				throw e;
			}
			bean.setString("fid", coordinator.getFid());
			bean.setString("fname", CoordinatorProxy.processSpecialWordsInContent(coordinator.getFname()));
			
			String createDateStr = "";
			try{
				Date createDate = coordinator.getCreatedate();
				// The date is formatted here as "yyyy-MM-dd HH:mm:ss". If formatting throws, the
				// row keeps an empty createdate and the loop goes on.
				createDateStr = CommonUtils.format(createDate, "yyyy-MM-dd HH:mm:ss");
			}catch(Exception e){
				e.printStackTrace();
			}
			bean.setString("createdate", createDateStr);

			resultList.add(bean);
		}
		return resultList;
	}

	/**
	 * Builds the single detail bean for one coordination record. The creator and each related user
	 * id are turned into display names through CoordinatorProxy.getCurrentUserName. Each block has
	 * its own try, so a failure leaves only that block's properties unset and the rest of the bean
	 * still comes back.
	 */
	private Bean CoordinatorBaseToBeanOnManagerPage(CoordinatorBase coordinatorBase) throws Exception{
		String[] propertyNames = {"fid", "fname", "createrId", "createrName", "createdate", "relateUserIds", "relateUserNames", "isfinish", "finishmemo"};
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		Bean bean = null;
		try{
			bean = beanWrapper.getBean("coordinator");
		}catch(Exception e){
			throw e;
		}
		bean.setString("fid", coordinatorBase.getFid());
		bean.setString("fname", CoordinatorProxy.processSpecialWordsInContent(coordinatorBase.getFname()));
		
		try{
			String createrId = coordinatorBase.getCreater();
			bean.setString("createrId", createrId);
			String createrName = CoordinatorProxy.getCurrentUserName(createrId);
			bean.setString("createrName", createrName);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			String createDateStr = "";
			Date createDate = coordinatorBase.getCreatedate();
			createDateStr = CommonUtils.format(createDate, "yyyy-MM-dd HH:mm:ss");
			bean.setString("createdate", createDateStr);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			String relateUserIds = coordinatorBase.getUserids();
			// Related names follow the id order: userids "u1,u2" gives relateUserNames as the two
			// looked-up names joined with one comma. A blank userids sets neither relateUserIds
			// nor relateUserNames.
			if(StringUtils.isNotEmpty(relateUserIds) && StringUtils.isNotBlank(relateUserIds)){
				String[] relateUserNamesArray = StringUtils.split(relateUserIds, ",");
				List<String> userNamesList = new ArrayList<String>();
				for(int i=0; i<relateUserNamesArray.length; i++){
					String userId = relateUserNamesArray[i];
					String relateName = CoordinatorProxy.getCurrentUserName(userId);
					userNamesList.add(relateName);
				}
				String relateUserNames = StringUtils.join(userNamesList, ",");
		
				bean.setString("relateUserIds", relateUserIds);
				bean.setString("relateUserNames", relateUserNames.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Concatenating with "" turns the flag into the text "true" or "false", or "null" when it
		// is not set.
		bean.setString("isfinish", coordinatorBase.getIsfinish()+"");
		bean.setString("finishmemo", CoordinatorProxy.processSpecialWordsInContent(coordinatorBase.getFinishmemo()));
	
		return bean;
	}
	
	/**
	 * Returns one JSON page of the current user's coordination records, filtered by name, deleted
	 * flag, date range and finished flag. The form part repeats the sort and paging state and the
	 * table part holds the rows. With no session user, only the failure marker is written.
	 */
	public ActionForward getCoordinatorBaseListOnManagerPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		String fname = request.getParameter("coordinator_fname");
		String isdelFlag = request.getParameter("isdel");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String isfinish = request.getParameter("isfinish");
		String userId = RequestUtil.getUserId(request);
		if(StringUtils.isBlank(userId)){
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		Sort sort = new Sort(request);
		// A client sortName overrides the default only with the sortType it came with; without a
		// sortName the list is newest first by createdate.
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("createdate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow = 10;
		// Pages count from 1 with ten rows each: page "3" gives startRow (3-1)*10 = 20. The parse
		// runs outside any try, so page must be a decimal integer when it is present.
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<CoordinatorBase> coordinatorList = new ArrayList<CoordinatorBase>();
		int coordinatorCount = 0;
		try{
			String isFinished = "0";
			// With no isfinish parameter the list shows unfinished records ("0"); isdelFlag, by
			// contrast, is passed through even when null.
			if(StringUtils.isNotEmpty(isfinish)){
				isFinished = isfinish;
			}
			// The list and count calls get the same filters, so the total used for paging counts
			// the same records the pages are cut from.
			coordinatorList = coordinatorProxy.getCoordinatorBaseList(userId, fname, isFinished, startDate, endDate, isdelFlag, startRow, maxRow, sort);
			coordinatorCount = coordinatorProxy.getCoordinatorListSearchResultNumber(userId, fname, isFinished, startDate, endDate, isdelFlag);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
			
		}
		
		List<Bean> resultList;
		try{
			resultList = CoordinatorBaseListToBeanListOnManagerPage(coordinatorList);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		// PaginationInfo gets the total, the page size and the raw page text; the page indexes
		// written into the form below come from it.
		PaginationInfo pageInfo = new PaginationInfo(request,coordinatorCount,maxRow,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("coordinatorList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		{
			// Registers the date pattern for the createdate column; the value put in each row is
			// already a string in the same pattern.
			jsResult.addFormatValue("createdate", "yyyy-MM-dd HH:mm:ss");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(formListValue);
		}
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Returns one coordination record as a single JSON object by wrapping the output of
	 * JsonUtil.dynaBeanToJson in braces. If no record matches, nothing is written and the body
	 * stays empty.
	 */
	public ActionForward getCoordinatorBaseOnManagerPage(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response){
		String fid = request.getParameter("fid");
		CoordinatorBase coordinator = new CoordinatorBase();
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		
		try{
			coordinator = coordinatorProxy.getCoordinatorBaseById(fid);
			
			if(coordinator != null){
				Bean coordinatorBean = CoordinatorBaseToBeanOnManagerPage(coordinator);
				String coordinatorBeanJsonStr = "{" + JsonUtil.dynaBeanToJson(coordinatorBean) + "}";
				ResponseUtil.write(response, coordinatorBeanJsonStr);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * Builds one step as an object literal with unquoted keys and every value in double quotes.
	 * Only fname is passed through processSpecialWordsInContent. A null step gives "{}".
	 */
	private StringBuffer CoordinatorStepToBeanOnManagerPage(CoordinatorStep coordinatorStep) throws Exception{
		StringBuffer coordinatorStepListBeanListStr = new StringBuffer("{");
		if(coordinatorStep != null){
			try{
				String fid = coordinatorStep.getFid();
				String fname = CoordinatorProxy.processSpecialWordsInContent(coordinatorStep.getFname());
				String coordinationid = coordinatorStep.getCoordinationid();
				String isfinish = coordinatorStep.getIsfinish()+"";
				String findex = coordinatorStep.getFindex()+"";
				
				coordinatorStepListBeanListStr.append("fid:\"" + fid +"\"," +
													  "fname:\"" + fname + "\"," +
													  "coordinationid:\"" + coordinationid + "\"," +
													  "isfinish:\"" + isfinish + "\"," +
													  "findex:\"" + findex + "\"");
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}
		coordinatorStepListBeanListStr.append("}");
		return coordinatorStepListBeanListStr;
	}
	
	/**
	 * Serialises steps as "{steps:[...]}". Two steps give
	 * {steps:[{fid:"...",...},{fid:"...",...}]} and an empty or null list gives {steps:[]}. Each
	 * step is built alone and a failure drops only that step.
	 */
	private StringBuffer CoordinatorStepListToBeanListOnManagerPage(List<CoordinatorStep> coordinatorStepList) throws Exception{
		StringBuffer coordinatorStepListBeanListStr = new StringBuffer("{steps:[");
		if(coordinatorStepList != null && coordinatorStepList.size() > 0){
			int size = coordinatorStepList.size();
			List<String> stepJsonStrArray = new ArrayList<String>();
			StringBuffer stepJson = new StringBuffer();
			for(int i=0; i<size; i++){
				try{
					CoordinatorStep coordinatorStep = coordinatorStepList.get(i);
					
					String fid = coordinatorStep.getFid();
					String fname = CoordinatorProxy.processSpecialWordsInContent(coordinatorStep.getFname());
					String coordinationid = coordinatorStep.getCoordinationid();
					String isfinish = coordinatorStep.getIsfinish()+"";
					String findex = coordinatorStep.getFindex()+"";
					
					// The buffer is reused across iterations, so it must be emptied first;
					// otherwise each entry would carry all the steps before it.
					stepJson.setLength(0);
					stepJson.append("{fid:\"" + fid +"\"," +
														  "fname:\"" + fname + "\"," +
														  "coordinationid:\"" + coordinationid + "\"," +
														  "isfinish:\"" + isfinish + "\"," +
														  "findex:\"" + findex + "\"" +
														  "}");

					stepJsonStrArray.add(stepJson.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			String steps = StringUtils.join(stepJsonStrArray, ",");
			coordinatorStepListBeanListStr.append(steps);
		}
		coordinatorStepListBeanListStr.append("]}");
		return coordinatorStepListBeanListStr;
	}
	
	/**
	 * Sends the steps of one coordination record in the "{steps:[...]}" form; a null list from the
	 * proxy writes nothing.
	 */
	public ActionForward getCoordinatorStepListOnManagerPage(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response){
		String coordinationid = request.getParameter("coordinationid");
		List<CoordinatorStep> coordinatorStepList = new ArrayList<CoordinatorStep>();
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		
		try{
			coordinatorStepList = coordinatorProxy.getCoordinatorStepList(coordinationid);
			
			if(coordinatorStepList != null){
				StringBuffer coordinatorStepListBeanStr = CoordinatorStepListToBeanListOnManagerPage(coordinatorStepList);
				ResponseUtil.write(response, coordinatorStepListBeanStr.toString());
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * Serialises step accessory links as "{accessorys:[...]}". Besides the stored fields, each
	 * entry gets a formatted referdate and the display name of the user who linked the file. Each
	 * of these is added in its own try, so an entry can lack one of them and still be sent.
	 */
	private StringBuffer CoordinatorAccessoryListToBeanListOnManagerPage(List<CoordinatorAccessory> coordinatorAccessoryList) throws Exception{
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		StringBuffer coordinatorAccessoryListBeanListStr = new StringBuffer("{accessorys:[");
		if(coordinatorAccessoryList != null && coordinatorAccessoryList.size() > 0){
			int size = coordinatorAccessoryList.size();
			List<String> accessoryJsonStrArray = new ArrayList<String>();
			StringBuffer accessoryJson = new StringBuffer();
			for(int i=0; i<size; i++){
				try{
					CoordinatorAccessory coordinatorAccessory = coordinatorAccessoryList.get(i);
					
					String fid = coordinatorAccessory.getFid();
					String coordinationid = coordinatorAccessory.getCoordinationid();
					String stepid = coordinatorAccessory.getStepid();
					String fileid = coordinatorAccessory.getFileid();
					String filetype = coordinatorAccessory.getFiletype()+"";
					String referid = coordinatorAccessory.getReferid();
					String refermemo = coordinatorAccessory.getRefermemo();
					Date referdate = coordinatorAccessory.getReferdate();
					
					accessoryJson.setLength(0);
					accessoryJson.append("{fid:\"" + fid +"\"," +
										  "coordinationid:\"" + coordinationid + "\"," +
										  "stepid:\"" + stepid + "\"," +
										  "fileid:\"" + fileid + "\"," +
										  "filetype:\"" + filetype + "\"," +
										  "referid:\"" + referid + "\"," +
										  "refermemo:\"" + CoordinatorProxy.processSpecialWordsInContent(refermemo) + "\",");
					try{
						String referDateStr = CommonUtils.format(referdate, "yyyy-MM-dd HH:mm:ss");
						accessoryJson.append("referdate:\"" + referDateStr +"\",");
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
						String refername = CoordinatorProxy.getCurrentUserName(referid);
						accessoryJson.append("refername:\"" + refername +"\"");
					}catch(Exception e){
						e.printStackTrace();
					}
					
					// The closing brace is added after both optional parts, so it is present
					// whether or not they succeeded.
					accessoryJson.append("}");
					
					accessoryJsonStrArray.add(accessoryJson.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			String accessorys = StringUtils.join(accessoryJsonStrArray, ",");
			coordinatorAccessoryListBeanListStr.append(accessorys);
		}
		coordinatorAccessoryListBeanListStr.append("]}");
		return coordinatorAccessoryListBeanListStr;
	}
	
	/**
	 * Sends the accessory links for one coordination id and step id in the "{accessorys:[...]}"
	 * form; a null list writes nothing.
	 */
	public ActionForward getCoordinatorAccessoryListOnManagerPage(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response){
		String coordinationid = request.getParameter("coordinationid");
		String stepid = request.getParameter("stepid");
		List<CoordinatorAccessory> coordinatorAccessoryList = new ArrayList<CoordinatorAccessory>();
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		
		try{
			coordinatorAccessoryList = coordinatorProxy.getCoordinatorAccessoryList(coordinationid, stepid);
			
			if(coordinatorAccessoryList != null){
				StringBuffer coordinatorAccessoryListBeanStr = CoordinatorAccessoryListToBeanListOnManagerPage(coordinatorAccessoryList);
				ResponseUtil.write(response, coordinatorAccessoryListBeanStr.toString());
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * Serialises replies as "{answers:[...]}" with the same per-entry pattern as the accessories:
	 * the stored fields, then an optional formatted answerdate, then an optional author display
	 * name.
	 */
	private StringBuffer CoordinatorAnswerListToBeanListOnManagerPage(List<CoordinatorAnswer> coordinatorAnswerList) throws Exception{
		StringBuffer coordinatorAnswerListBeanListStr = new StringBuffer("{answers:[");
		if(coordinatorAnswerList != null && coordinatorAnswerList.size() > 0){
			int size = coordinatorAnswerList.size();
			List<String> answerJsonStrArray = new ArrayList<String>();
			StringBuffer answerJson = new StringBuffer();
			for(int i=0; i<size; i++){
				try{
					CoordinatorAnswer coordinatorAnswer = coordinatorAnswerList.get(i);
					
					String fid = coordinatorAnswer.getFid();
					String coordinationid = coordinatorAnswer.getCoordinationid();
					String stepid = coordinatorAnswer.getStepid();
					String answerparentid = coordinatorAnswer.getAnswerparentid();
					String answeruser = coordinatorAnswer.getAnsweruser();
					String answermemo = coordinatorAnswer.getAnswermemo();
					Date answerdate = coordinatorAnswer.getAnswerdate();
					
					answerJson.setLength(0);
					answerJson.append("{fid:\"" + fid +"\"," +
														  "coordinationid:\"" + coordinationid + "\"," +
														  "stepid:\"" + stepid + "\"," +
														  "answerparentid:\"" + (answerparentid == null ? null : CoordinatorProxy.processSpecialWordsInContent(answerparentid)) + "\"," +
														  "answeruser:\"" + answeruser + "\"," +
														  "answermemo:\"" + CoordinatorProxy.processSpecialWordsInContent(answermemo) + "\"," );
					try{
						String answerDateStr = CommonUtils.format(answerdate, "yyyy-MM-dd HH:mm:ss");
						answerJson.append("answerdate:\"" + answerDateStr + "\",");
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
						String answerusername = CoordinatorProxy.getCurrentUserName(answeruser);
						answerJson.append("answerusername:\"" + answerusername + "\"");
					}catch(Exception e){
						e.printStackTrace();
					}
					
					answerJson.append("}");
					
					answerJsonStrArray.add(answerJson.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			String accessorys = StringUtils.join(answerJsonStrArray, ",");
			coordinatorAnswerListBeanListStr.append(accessorys);
		}
		coordinatorAnswerListBeanListStr.append("]}");
		return coordinatorAnswerListBeanListStr;
	}
	
	/**
	 * Sends the replies for one coordination id and step id in the "{answers:[...]}" form; a null
	 * list writes nothing.
	 */
	public ActionForward getCoordinatorAnswerListOnManagerPage(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response){
		String coordinationid = request.getParameter("coordinationid");
		String stepid = request.getParameter("stepid");
		List<CoordinatorAnswer> coordinatorAnswerList = new ArrayList<CoordinatorAnswer>();
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		
		try{
			coordinatorAnswerList = coordinatorProxy.getCoordinatorAnswerList(coordinationid, stepid);
			
			if(coordinatorAnswerList != null){
				StringBuffer coordinatorAnswerListBeanStr = CoordinatorAnswerListToBeanListOnManagerPage(coordinatorAnswerList);
				ResponseUtil.write(response, coordinatorAnswerListBeanStr.toString());
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * Lists the uploaded files of a step. The files come from UploadProxy.getAccessorys keyed by
	 * the step id alone. coordinationid is used only to find who linked each file.
	 */
	public ActionForward getCoordinatorAccessoryList(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response){
		String coordinationid = request.getParameter("coordinationid");
		String stepid = request.getParameter("stepid");
		List<AccessoryBase> coordinatorAnswerList = new ArrayList<AccessoryBase>();
		UploadProxy ud = new UploadProxy();
		
		try{
			coordinatorAnswerList = ud.getAccessorys(stepid);
			
			if(coordinatorAnswerList != null){
				StringBuffer coordinatorAnswerListBeanStr = CoordinatorAccessoryListToBean(coordinatorAnswerList, coordinationid);
				ResponseUtil.write(response, coordinatorAnswerListBeanStr.toString());
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * Builds "{accessorys:[...]}" from upload records. For each file it looks for a coordination
	 * link with filetype "10" to fill referid, which makes one proxy call per file. A file with no
	 * such link gets referid "". The loginName key carries the value of getLogicName.
	 */
	private StringBuffer CoordinatorAccessoryListToBean(List<AccessoryBase> coordinatorAccessoryList, String coordinationid) throws Exception{
		StringBuffer coordinatorAccessoryListBeanListStr = new StringBuffer("{accessorys:[");
		if(coordinatorAccessoryList != null && coordinatorAccessoryList.size() > 0){
			int size = coordinatorAccessoryList.size();
			List<String> accessoryJsonStrArray = new ArrayList<String>();
			StringBuffer accessoryJson = new StringBuffer();
			CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
			for(int i=0; i<size; i++){
				try{
					AccessoryBase coordinatorAccessory = coordinatorAccessoryList.get(i);
					
					String fid = coordinatorAccessory.getFid();
					String stepid = coordinatorAccessory.getRelateId();
					String loginName = coordinatorAccessory.getLogicName();

					String referid = "";
					CoordinatorAccessory ca = coordinatorProxy.getCoordinatorAccessoryFile(coordinationid, stepid, "10", fid);
					if(ca != null){
						referid = ca.getReferid();
					}
					accessoryJson.setLength(0);
					accessoryJson.append("{fid:\"" + fid +"\"," +
										  "stepid:\"" + stepid + "\"," +
										  "referid:\"" + referid + "\"," +
										  "loginName:\"" + CoordinatorProxy.processSpecialWordsInContent(loginName) + "\"");
					
					accessoryJson.append("}");
					
					accessoryJsonStrArray.add(accessoryJson.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			String accessorys = StringUtils.join(accessoryJsonStrArray, ",");
			coordinatorAccessoryListBeanListStr.append(accessorys);
		}
		coordinatorAccessoryListBeanListStr.append("]}");
		return coordinatorAccessoryListBeanListStr;
	}
	
	/**
	 * Saves a new step order by passing the raw "stepids" text and the coordination id to the
	 * proxy. After writing success it returns mapping.findForward(null) rather than the null the
	 * other handlers return.
	 */
	public ActionForward saveCoordinatorStepOrder(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response){
		try{
			String coordinationid = request.getParameter("coordinationid");
			String stepids = request.getParameter("stepids");
			CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
			coordinatorProxy.saveCoordinatorStepOrder(coordinationid, stepids);
			ResponseUtil.writeSuccess(response);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		return mapping.findForward(null);
	}
	
	//制度
	public ActionForward getRuleBaseListOnManagerPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		// Returns one JSON page of rules matching "rule_fname". The proxy returns every match and
		// the page is cut here in memory with Sort.subList. The Sort built below only reaches the
		// form and table values and is not given to the query.
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		RuleProxy ruleProxy = new RuleProxy();
		String fname = request.getParameter("rule_fname");
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("createdate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow = 10;
		// Same paging as the coordination list: page "2" gives startRow 10, and ten rows are taken
		// from there.
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<RuleBase> list = new ArrayList<RuleBase>();
		int ruleCount = 0;
		try{
			list = ruleProxy.selectRuleByNameOrTypeId(fname, null);
			list = Sort.subList(list, startRow, 10);
			// The total comes from its own count query with the same name filter, so it counts all
			// matches while the list holds at most ten of them.
			ruleCount = ruleProxy.getRuleCountByName(fname, null);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = new ArrayList<Bean>();
		BeanWrapper ruleBaseBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","createDate","ruleDate"});
		try{
			for(RuleBase ruleBase : list){
				Bean ruleBaseBean = null;
				ruleBaseBean = ruleBaseBeanWrapper.getBean("ruleBase");
				ruleBaseBean.setString("fid", ruleBase.getFid());
				ruleBaseBean.setString("fname", ruleBase.getFname());
				// Both dates are turned into strings here, so each rule row carries its four
				// properties as text.
				ruleBaseBean.setString("createDate", CommonUtils.format(ruleBase.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
				ruleBaseBean.setString("ruleDate", CommonUtils.format(ruleBase.getRuleDate(), "yyyy-MM-dd HH:mm:ss"));
				
				resultList.add(ruleBaseBean);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		PaginationInfo pageInfo = new PaginationInfo(request,ruleCount,maxRow,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("ruleList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		{
			jsResult.addFormatValue("createDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.addFormatValue("ruleDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(formListValue);
		}
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Loads one rule into the "ruleBase" request attribute and always forwards to "ruleshow", even
	 * when the lookup throws; the operation log category for rules is 22.
	 */
	public ActionForward toRuleShow(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		RuleProxy ruleProxy = new RuleProxy();
		
		try{
			RuleBase ruleBase = ruleProxy.getRuleById(fid);
			request.setAttribute("ruleBase", ruleBase);
			OperateLogManager.addOperation(request,"进入制度查看界面",true,22);
		}catch(Exception e){
			OperateLogManager.addOperation(request,"进入制度查看界面",false,22);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		returnUrl = "ruleshow";
		return mapping.findForward(returnUrl);
	}
	
	//收信
	public ActionForward getInMailBaseListReceivedOnManagerPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		// Returns one JSON page of mail received by the current user, filtered by title through
		// "inmail_ftitle". Paging is done by the proxy: startRow and maxRow are passed in. With no
		// session user, only the failure marker is written.
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		InMailProxy inMailProxy = new InMailProxy();
		String fname = request.getParameter("inmail_ftitle");
		String userId = RequestUtil.getUserId(request);
		if(StringUtils.isBlank(userId)){
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			// The default order is newest received first, and the client's sortName and sortType
			// replace it together.
			sort.setSortName("recieveDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow = 10;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<InMailInVolver> list = new ArrayList<InMailInVolver>();
		int inMailInVolverCount = 0;
		try{
			list = inMailProxy.getInMailInVolverList(userId, null, fname, false, null, null, null, null, sort, startRow, maxRow);
			inMailInVolverCount = inMailProxy.getInMailInVolverCount(userId, null, fname, false, null, null, null, null);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = new ArrayList<Bean>();
		BeanWrapper inMailInVolverBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","recieveDate","userName"});
		try{
			// Each row needs a second lookup to fetch the mail's title, so a page of ten rows
			// makes ten extra proxy calls; an exception in any row fails the whole response.
			for(InMailInVolver inMailInVolver : list){
				Bean inMailInVolverBean = null;
				InMailBase inMailBase = inMailProxy.getInMailBaseById(inMailInVolver.getMailId());
				inMailInVolverBean = inMailInVolverBeanWrapper.getBean("inMailInVolver");
				inMailInVolverBean.setString("fid", inMailInVolver.getFid());
				inMailInVolverBean.setString("fname", inMailBase.getFtitle());
				inMailInVolverBean.setString("recieveDate", CommonUtils.format(inMailInVolver.getRecieveDate(), "yyyy-MM-dd HH:mm:ss"));
				// userName is the HrCache display name of the receiving-side user id stored on the
				// row.
				inMailInVolverBean.setString("userName", HrCache.getInstance().getUser(inMailInVolver.getUserId()).getFname());
				resultList.add(inMailInVolverBean);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		PaginationInfo pageInfo = new PaginationInfo(request,inMailInVolverCount,maxRow,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("inmailList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		{
			jsResult.addFormatValue("recieveDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(formListValue);
		}
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	//发信
	public ActionForward getInMailBaseListSendedOnManagerPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		// Returns one JSON page of mail sent by the current user, built like the received list but
		// from the sender-side records and ordered by sendDate. This handler has no blank-user
		// check; the session user id is read separately for the list and for the count.
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		InMailProxy inMailProxy = new InMailProxy();
		String fname = request.getParameter("inmail_ftitle");
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("sendDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow = 10;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<InMailOutVolver> list = new ArrayList<InMailOutVolver>();
		int inMailOutVolverCount = 0;
		try{
			list = inMailProxy.getInMailOutVolverList(RequestUtil.getUserId(request), fname, false, null, null, null, null, sort, startRow, maxRow);
			inMailOutVolverCount = inMailProxy.getInMailOutVolverCount(RequestUtil.getUserId(request), fname, false, null, null, null, null);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = new ArrayList<Bean>();
		BeanWrapper inMailInVolverBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","sendDate","userName"});
		try{
			for(InMailOutVolver inMailOutVolver : list){
				Bean inMailOutVolverBean = null;
				InMailBase inMailBase = inMailProxy.getInMailBaseById(inMailOutVolver.getMailId());
				inMailOutVolverBean = inMailInVolverBeanWrapper.getBean("inMailOutVolver");
				inMailOutVolverBean.setString("fid", inMailOutVolver.getFid());
				// The title again comes from the mail base record looked up per row; fid is the
				// sender-side record's id, not the mail's.
				inMailOutVolverBean.setString("fname", inMailBase.getFtitle());
				inMailOutVolverBean.setString("sendDate", CommonUtils.format(inMailOutVolver.getSendDate(), "yyyy-MM-dd HH:mm:ss"));
				inMailOutVolverBean.setString("userName", HrCache.getInstance().getUser(inMailOutVolver.getUserId()).getFname());
				resultList.add(inMailOutVolverBean);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		PaginationInfo pageInfo = new PaginationInfo(request,inMailOutVolverCount,maxRow,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("inmailList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		{
			jsResult.addFormatValue("sendDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(formListValue);
		}
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Shows one received mail and marks it read for the session user the first time it is opened.
	 * The "inmailinshow" forward is chosen only after both steps succeed; any exception leaves the
	 * forward at "error".
	 */
	public ActionForward toInmailInShow(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		
		String returnUrl = "error";
		String fid =request.getParameter("fid");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			InMailProxy inMailProxy = new InMailProxy();
			InMailInVolver inVolver = inMailProxy.getInMailInVolverById(fid);
			// setHasRead takes a list, so the single record is wrapped in a one-element list; a
			// record already read skips the write.
			if(!inVolver.getHasRead()) {
				List inVolverList = new ArrayList();
				inVolverList.add(inVolver);
				inMailProxy.setHasRead(inVolverList, true, userId);
			}
			request.setAttribute("inMailInVolver", inVolver);
			returnUrl = "inmailinshow";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Shows one sent mail through the "inMailOutVolver" attribute. Nothing is marked here, and any
	 * exception leaves the forward at "error".
	 */
	public ActionForward toInmailOutShow(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		
		String returnUrl = "error";
		String fid =request.getParameter("fid");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			InMailProxy inMailProxy = new InMailProxy();
			InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(fid);
			request.setAttribute("inMailOutVolver", outVolver);
			returnUrl = "inmailoutshow";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Returns one JSON page of bulletins visible to the current user, filtered by "ebb_fname". The
	 * proxy gets startRow and the raw sortName and sortType parameters, not the issueDate default,
	 * which only appears in the echoed form. Its result is then cut to its first ten entries.
	 */
	public ActionForward getEbbBaseListOnManagerPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		EbbProxy ebbProxy = new EbbProxy();
		String fname = request.getParameter("ebb_fname");
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("issueDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow = 10;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<EbbBase> list = new ArrayList<EbbBase>();
		int ebbCount = 0;
		try{
			list = ebbProxy.getEbbBaseListByUserIdToCoor(RequestUtil.getUserId(request), startRow, sortName, sortType, fname, null, null, null);
			list = Sort.subList(list, 0, 10);
			ebbCount = ebbProxy.getEbbBaseCountByUserId(RequestUtil.getUserId(request), fname, null, null, null);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = new ArrayList<Bean>();
		BeanWrapper ebbBaseBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","issueDate","issueUnit"});
		try{
			for(EbbBase ebbBase : list){
				Bean ebbBaseBean = null;
				ebbBaseBean = ebbBaseBeanWrapper.getBean("ebbBase");
				ebbBaseBean.setString("fid", ebbBase.getFid());
				ebbBaseBean.setString("fname", ebbBase.getFname());
				ebbBaseBean.setString("issueDate", CommonUtils.format(ebbBase.getIssueDate(), "yyyy-MM-dd HH:mm:ss"));
				// issueUnit is stored as a unit id and is turned into the unit's display name
				// through HrCache.getUnit.
				ebbBaseBean.setString("issueUnit", HrCache.getInstance().getUnit(ebbBase.getIssueUnit()).getFname());
				resultList.add(ebbBaseBean);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		PaginationInfo pageInfo = new PaginationInfo(request,ebbCount,maxRow,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("ebbList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		{
			jsResult.addFormatValue("issueDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(formListValue);
		}
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Shows one bulletin. For every session user except "admin", matched in any letter case, the
	 * user's receiver record is marked read with the current time. Viewing as admin leaves
	 * receiver records untouched.
	 */
	public ActionForward toEbbShow(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try{
			EbbProxy ebbProxy = new EbbProxy();
			EbbBase ebbBase = ebbProxy.getEbbById(fid);
			if(!StringUtils.equalsIgnoreCase(userId, "admin")){
				// The receiver record is looked up by user and bulletin id; if the lookup throws,
				// the catch leaves the forward at "error".
				EbbReciever ebbReciever = ebbProxy.getEbbReciever(userId, ebbBase.getFid());
				ebbReciever.setHasRead(true);
				ebbReciever.setReadDate(new Date());
				ebbProxy.updateObject(ebbReciever);
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("ebbBase", ebbBase);
			returnUrl = "ebbshow";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(returnUrl);
	}
	
	public ActionForward getNewsBaseListOnManagerPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		// Returns one JSON page of news for the current user, filtered by "new_fname". Unlike the
		// bulletin list, the proxy gets the resolved sort name and type, so the issueDate default
		// reaches the query. The result is then cut to its first ten entries.
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		NewsProxy newsProxy = new NewsProxy();
		String fname = request.getParameter("new_fname");
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("issueDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow = 10;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<NewBase> list = new ArrayList<NewBase>();
		int newsCount = 0;
		try{
			list = newsProxy.getNewList(RequestUtil.getUserId(request), startRow, sort.getSortName(), sort.getSortType(), fname, null, null, null, null, null);
			list = Sort.subList(list, 0, 10);
			newsCount = newsProxy.getNewListCount(RequestUtil.getUserId(request), fname, null, null, null, null);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = new ArrayList<Bean>();
		BeanWrapper newBaseBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","issueDate","issueUnit","issueUser"});
		try{
			for(NewBase newBase : list){
				Bean newBaseBean = null;
				newBaseBean = newBaseBeanWrapper.getBean("newBase");
				newBaseBean.setString("fid", newBase.getFid());
				newBaseBean.setString("fname", newBase.getFname());
				newBaseBean.setString("issueDate", CommonUtils.format(newBase.getIssueDate(), "yyyy-MM-dd HH:mm:ss"));
				// issueUnit is copied as stored, while issueUser is turned into a display name
				// through HrCache.
				newBaseBean.setString("issueUnit", newBase.getIssueUnit());
				newBaseBean.setString("issueUser", HrCache.getInstance().getUser(newBase.getIssueUser()).getFname());
				resultList.add(newBaseBean);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		PaginationInfo pageInfo = new PaginationInfo(request,newsCount,maxRow,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("newList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		{
			jsResult.addFormatValue("issueDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(formListValue);
		}
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	//新闻
	public ActionForward toNewsShow(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		
		// Loads one news item into the "newBase" attribute; the "newsshow" forward is set only
		// after the lookup returns.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		try{
			NewsProxy newProxy = new NewsProxy();
			NewBase newBase = newProxy.getNewBaseById(fid);
			request.setAttribute("newBase", newBase);
			returnUrl = "newsshow";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(returnUrl);
	}
	
	public ActionForward getMeetListOnManagerPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		// Returns one JSON page of the current user's meetings filtered by "meet_fname". All
		// matches are fetched, their count is the total, and the page is cut here. Room names come
		// from a map built once per request, not from one lookup per row.
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		MeetProxy meetProxy = new MeetProxy();
		String fname = request.getParameter("meet_fname");
		String userId = RequestUtil.getUserId(request);
		if(StringUtils.isBlank(userId)){
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("startDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow = 10;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<MeetBase> list = new ArrayList<MeetBase>();
		Map<String, MeetRoomBase> roomMap = new HashMap<String, MeetRoomBase>();
		int meetCount = 0;
		try{
			list = meetProxy.getAllMeetBase(userId, fname, null, null);
			// The total is taken before cutting, so paging sees every match: 23 meetings on page 3
			// give a total of 23 and rows 21 to 23.
			meetCount = list.size();
			list = Sort.subList(list, startRow, 10);
			for (MeetRoomBase meetRoomBase : meetProxy.getAllMeetRoomBase(false)) {
				roomMap.put(meetRoomBase.getFid(), meetRoomBase);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = new ArrayList<Bean>();
		BeanWrapper meetBaseBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","startDate","masterName","roomName"});
		try{
			for(MeetBase meetBase : list){
				Bean meetBaseBean = null;
				meetBaseBean = meetBaseBeanWrapper.getBean("meetBase");
				meetBaseBean.setString("fid", meetBase.getFid());
				meetBaseBean.setString("fname", meetBase.getFname());
				meetBaseBean.setString("startDate", CommonUtils.format(meetBase.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
				MeetRoomBase meetRoomBase = roomMap.get(meetBase.getRoomId());
				// A meeting whose room id is not in the map gets an empty room name instead of
				// failing the row.
				meetBaseBean.setString("roomName", meetRoomBase != null ? meetRoomBase.getFname() : "");
				meetBaseBean.setString("masterName", HrCache.getInstance().getUser(meetBase.getMasterId()).getFname());
				resultList.add(meetBaseBean);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		PaginationInfo pageInfo = new PaginationInfo(request,meetCount,maxRow,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("meetList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		{
			jsResult.addFormatValue("startDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(formListValue);
		}
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Builds the meeting detail view: the meeting, its room, the chair's name, the attendee names,
	 * the attached file names, and any report with its tasks. On the first view by a recipient, it
	 * also marks that recipient's send record as opened.
	 */
	public ActionForward toMeetShow(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		
		String returnUrl = "error";
		String meetId = request.getParameter("fid");
		MeetBase meetBase = new MeetBase();
		MeetProxy proxy = new MeetProxy();
		MeetSendUsers meetSendUser = null;
		MeetReportBase meetReportBase = new MeetReportBase();
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try{
			meetBase = proxy.getMeetBaseById(meetId);
			meetSendUser = proxy.getMyMeetSendUsers(meetId, userId);
			meetReportBase = proxy.getReportByMeetId(meetId);
			
			// Only a send record not yet opened is updated, so the first open date is kept on
			// later views; users with no send record change nothing.
			if (meetSendUser != null && !meetSendUser.getIsOpen()) {
				meetSendUser.setIsOpen(true);
				meetSendUser.setOpenDate(new Date());
				proxy.updateMeetSendUser(meetSendUser);
			}
			
			if(meetBase != null) {
				MeetRoomBase roomBase = proxy.getMeetRoomBase(meetBase.getRoomId());
				HrUser masterUser = HrCache.getInstance().getUser(meetBase.getMasterId());
				String userNames = getMeetUsers(meetBase.getUserIds());
				// meetDay holds just the date part of the start time, while the full meetBase goes
				// to the view as well.
				request.setAttribute("meetDay", CommonUtils.format(meetBase.getStartDate(), "yyyy-MM-dd"));
				request.setAttribute("roomBase", roomBase);
				request.setAttribute("meetBase", meetBase);
				// masterName is set only when HrCache returns a user, so an unknown chair id
				// leaves the attribute absent instead of failing the view.
				if (masterUser != null) request.setAttribute("masterName", masterUser.getFname());
				request.setAttribute("userNames", userNames);
				if(meetBase.isHasOtherFile()) {
					String [] fileinfos = getFilesInfo(meetBase.getFileSet());
					// Of the three strings from getFilesInfo, only the names (index 1) are passed
					// to the view.
					request.setAttribute("meetfileNames", fileinfos[1]);
				}

			}
			
			if(meetReportBase != null) {
				getReportTasks(meetReportBase,request);
				request.setAttribute("meetReportBase", meetReportBase);
				if(meetReportBase.isHasFile()){
					String [] fileinfos = getFilesInfo(meetReportBase.getFileSet());
					request.setAttribute("reportfileNames", fileinfos[1]);
				}
			}

			
			returnUrl = "meetshow";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Turns a comma list of user ids into a comma list of display names in the same order. A blank
	 * id adds nothing but keeps its comma, so "u1,,u2" gives "Name1,,Name2", while String.split
	 * drops trailing empties, so "u1,u2," gives "Name1,Name2".
	 */
	private String getMeetUsers(String userIds) throws Exception{
		String [] users = userIds.split(",");
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < users.length; i++) {
			if (StringUtils.isNotBlank(users[i]))
				sb.append(HrCache.getInstance().getUser(users[i]).getFname());
			if (i < users.length -1)
				sb.append(",");
		}
		return sb.toString();
	}
	
	/**
	 * Joins the ids, names and types of a file set into three parallel comma lists in the set's
	 * iteration order, returned as {ids, names, types}. The counter stops a comma being added
	 * after the last file; an empty set gives three empty strings.
	 */
	private String[] getFilesInfo(Set<FileBase> set)throws Exception{
		String [] infos = {"","",""};
		StringBuffer ids = new StringBuffer("");
		StringBuffer names = new StringBuffer("");
		StringBuffer types = new StringBuffer("");
		int i = 0;
		for (FileBase fileBase : set) {
			ids.append(fileBase.getFileId());
			names.append(fileBase.getFileName());
			types.append(fileBase.getFileType());
			if(i < set.size() -1){
				ids.append(",");
				names.append(",");
				types.append(",");
			}
			i++;
		}
		infos[0] = ids.toString();
		infos[1] = names.toString();
		infos[2] = types.toString();
		return infos;
	}
	
	/**
	 * Converts a report's tasks into rows for the view, dating each task by day only. memo holds
	 * the text after CommonUtils.reverseOperationChar while fmemo keeps the stored text. The rows
	 * are sorted by findex before being stored as "tasklist".
	 */
	private void getReportTasks(MeetReportBase meetReportBase,HttpServletRequest request)throws Exception{
		List taskList = new ArrayList();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","startDate",
				"endDate","taskUserId","taskUserName","memo","findex","fmemo"});
		for (MeetReportTask meetReportTask: meetReportBase.getMeetTasks()) {
			String userId = meetReportTask.getTaskUserId();
			Bean bean = beanWrapper.getBean("taskbean");
			bean.setString("fid", meetReportTask.getFid());
			bean.setString("fname", meetReportTask.getFname());
			bean.setString("startDate", CommonUtils.format(meetReportTask.getStartDate(), "yyyy-MM-dd"));
			bean.setString("endDate", CommonUtils.format(meetReportTask.getEndDate(), "yyyy-MM-dd"));
			bean.setString("taskUserId", meetReportTask.getTaskUserId());
			// taskUserName is set only for a non-blank user id, so unassigned tasks have no name.
			if (StringUtils.isNotBlank(userId))
				bean.setString("taskUserName", HrCache.getInstance().getUser(userId).getFname());
			bean.setString("memo", CommonUtils.reverseOperationChar(meetReportTask.getMemo()));
			bean.setString("fmemo", meetReportTask.getMemo());
			bean.setString("findex",meetReportTask.getFindex()+"");
			// The list holds each bean's entity, not the Bean itself, and Sort.sort then orders
			// those entities by their findex text.
			taskList.add(bean.getEntity());
		}
		
		request.setAttribute("tasklist", Sort.sort(taskList, "findex"));
	}

	//知识文章
	public ActionForward getKnowledgeListOnManagerPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		// Returns one JSON page of knowledge articles the current user may see, filtered by
		// "article_fname" and paged by the proxy. With no session user, only the failure marker is
		// written.
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String userId = RequestUtil.getUserId(request);
		if(StringUtils.isBlank(userId)){
			ResponseUtil.writeFailed(response);
			return null;
		}
		KnowledgeProxy knowledgeProxy = new KnowledgeProxy();
		String fname = request.getParameter("article_fname");
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow = 10;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<ArticleBase> list = new ArrayList<ArticleBase>();
		int articleCount = 0;
		try{
			list = knowledgeProxy.getArticleByUserPower(userId, null, fname, startRow, maxRow, sort);

			articleCount = knowledgeProxy.filterArticleCountByUserPower(userId, null, null, fname);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = new ArrayList<Bean>();
		BeanWrapper articleBaseBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","deployDate","memo"});
		// browsecount is added as an integer property, so it stays numeric in the JSON while the
		// other four are strings.
		articleBaseBeanWrapper.addIntegerProperty("browsecount");
		try{
			for(ArticleBase articleBase : list){
				Bean articleBaseBean = null;
				articleBaseBean = articleBaseBeanWrapper.getBean("articleBase");
				articleBaseBean.setString("fid", articleBase.getFid());
				articleBaseBean.setString("fname", articleBase.getFname());
				articleBaseBean.setString("deployDate", CommonUtils.format(articleBase.getDeployDate(), "yyyy-MM-dd HH:mm:ss"));
				articleBaseBean.setString("memo", articleBase.getMemo());
				articleBaseBean.setInteger("browsecount", articleBase.getBrowsecount());
				resultList.add(articleBaseBean);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		PaginationInfo pageInfo = new PaginationInfo(request,articleCount,maxRow,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("knowledgeList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		{
			jsResult.addFormatValue("deployDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(formListValue);
		}
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Shows one article. It records that the session user has read it, attaches the article's
	 * catalogs, and adds the user's own score, the first five scores and the total score count.
	 */
	public ActionForward toKnowledgeShow(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		
		String returnUrl = "error";
		String articleId = request.getParameter("fid");
		KnowledgeProxy proxy = new KnowledgeProxy();
		try{
			ArticleBase article = null;
				// A null article makes the next call throw, so an unknown id ends at the "error"
				// forward.
				article = proxy.getArticleById(articleId);
				proxy.setHasRead(article, E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId());
				article.setCatalogList(proxy.getCatalogByArticle(article.getFid()));

			//查询 知识评分
			ArticleScore score = proxy.getArticleScore(articleId, E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId());
			
			List list = proxy.getArticleScoreList(articleId, 0, 5);
			int scoreCount = proxy.getArticleScoreListCount(articleId);
			request.setAttribute("scoreList",list);
			request.setAttribute("currScore", score);
			request.setAttribute("article", article);
			request.setAttribute("scoreCount", scoreCount);
			returnUrl = "knowledgeshow";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(returnUrl);
	}
	
	//工作计划
	public ActionForward getWeekplanListOnManagerPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		// Returns one JSON page of the current user's week plans in the given date range. The
		// plans are fetched in full, counted, and cut here. Each row's fname holds a numbered
		// summary of the plan's work items, not a stored name.
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		WeekPlanProxy weekPlanProxy = new WeekPlanProxy();
		String fname = request.getParameter("week_fname");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String userId = RequestUtil.getUserId(request);
		if(StringUtils.isBlank(userId)){
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("startDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow = 10;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<WeekPlanBase> list = new ArrayList<WeekPlanBase>();
		int myWeekPlanCount = 0;
		try{
			list = weekPlanProxy.searchPassWeekPlanBase(userId, startDate, endDate);
			myWeekPlanCount = list.size();
			list = Sort.subList(list, startRow, 10);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = new ArrayList<Bean>();
		BeanWrapper weekPlanBaseBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","startDate","endDate","status","fname"});
		String status = "";
		try{
			WeekPlanProxy wp = new WeekPlanProxy();
			for(WeekPlanBase weekPlanBase : list){
				Bean weekPlanBaseBean = null;
				// The items are fetched once per plan row, so a page of ten plans makes ten extra
				// proxy calls.
				List<WeekPlanList> wprs = wp.searchMyWeekPlanList(weekPlanBase.getFid());			
				StringBuffer sf = new StringBuffer();
				int i = 0;
				for(WeekPlanList rs : wprs){
					// Each item is cut to 20 chars and numbered from 1 with a <br/> after it: two
					// items "Draft" and a 25-char text give "1、Draft<br/>2、" followed by the first
					// 20 chars and "<br/>".
					String c = rs.getWorkContent().length() > 20 ? rs.getWorkContent().substring(0,20) 
							: rs.getWorkContent();
					sf.append( ++i + "、" + c + "<br/>");
				}
				weekPlanBaseBean = weekPlanBaseBeanWrapper.getBean("weekPlanBase");
				weekPlanBaseBean.setString("fid", weekPlanBase.getFid());
				// status is the label judgeWeekPlanFtype gives for the plan's type code.
				status = judgeWeekPlanFtype(weekPlanBase.getFtype());
				weekPlanBaseBean.setString("status", status);
				weekPlanBaseBean.setString("fname", sf.toString());
				weekPlanBaseBean.setString("startDate", CommonUtils.format(weekPlanBase.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
				weekPlanBaseBean.setString("endDate", CommonUtils.format(weekPlanBase.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
				resultList.add(weekPlanBaseBean);
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		PaginationInfo pageInfo = new PaginationInfo(request,myWeekPlanCount,maxRow,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("weekplanList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		{
			jsResult.addFormatValue("startDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.addFormatValue("endDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(formListValue);
		}
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Maps plan type codes 0 to 5 to fixed status labels. Any other value gives the empty string.
	 * A null code throws when it is unboxed for the switch.
	 */
	private String judgeWeekPlanFtype(Integer ftype){
		String status = "";
		switch(ftype){
		case 0:
			status = "计划被退回";
			break;
		case 1:
			status = "计划未提交";
			break;
		case 2:
			status = "计划未确认";
			break;
		case 3:
			status = "计划执行中";
			break;
		case 4:
			status = "汇报未批复";
			break;
		case 5:
			status = "计划已结束";
			break;
		}
		return status;
	}

	/**
	 * Prepares the week plan view with the plan id, its start and end dates, and the session user
	 * id; the plan record itself is not put into the request.
	 */
	public ActionForward toWeekPlanShow(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		WeekPlanBase weekPlanBase = new WeekPlanBase();
		WeekPlanProxy weekPlanProxy = new WeekPlanProxy();
		try{
			weekPlanBase = weekPlanProxy.getWeekPlanBaseById(fid);
			request.setAttribute("planId", fid);
			request.setAttribute("startDate", weekPlanBase.getStartDate());
			request.setAttribute("endDate", weekPlanBase.getEndDate());
			request.setAttribute("userId", E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId());
			returnUrl = "weekplanshow";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Feeds a summary panel. It takes the current user's three newest unfinished, not-deleted
	 * coordination records and up to two replies for each, flattened into one list. Both lists are
	 * returned as JSON tables without paging.
	 */
	public ActionForward searchCoordinator(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		
		String userId = RequestUtil.getUserId(request);
		CoordinatorProxy proxy = new CoordinatorProxy();
		List<CoordinatorBase> coordinatorBaseList = null;
		try{
			Sort sort = new Sort(request);
			sort.setSortName("createdate");
			sort.setSortType("desc");
			
			// Rows 0 to 3 sorted by createdate descending, with an empty name filter and "0" for
			// both the finished and deleted flags.
			coordinatorBaseList = proxy.getCoordinatorBaseList(userId,"", "0", null, null, "0", 0, 3, sort);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		List<CoordinatorAnswer> coordinatorAnswerList = new ArrayList<CoordinatorAnswer>();
		if (coordinatorBaseList != null) {
			for (CoordinatorBase coordinatorBase : coordinatorBaseList) {
				try {
					List<CoordinatorAnswer> answerList = proxy.getCoordinatorAnswer(coordinatorBase.getFid(), 0, 2);
					coordinatorAnswerList.addAll(answerList);
				} catch (Exception e) {
					ResponseUtil.writeFailed(response);
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
		}
		
		TableValue table = new TableValue();
		table.setDatasetName("coordinatorBaseList");
		table.setTableDatas(coordinatorBaseList);
		TableValue answerTable = new TableValue();
		answerTable.setDatasetName("coordinatorAnswerList");
		answerTable.setTableDatas(coordinatorAnswerList);
		
		JsonResult jr = new JsonResult();
		{
			// Format hints for JsonResult: createdate uses the first pattern in
			// Constants.simpleDateFormate, and the creater and answeruser columns are tagged
			// "username".
			jr.addFormatValue("createdate", Constants.simpleDateFormate[0]);
			jr.addFormatValue("creater", "username");
			jr.addFormatValue("answeruser", "username");
			jr.addTableValue(table);
			jr.addTableValue(answerTable);
		}
		try{
			String data = jr.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * Converts workflow instances into rows with the workflow type name, the creator's display
	 * name and a status label. The type is looked up once per instance by the instance's fid.
	 */
	private List<Bean> createSearchWorkflowResult(List<WfInstance> wfInstanceList) throws Exception {
		List<Bean> searchWorkflowList = new ArrayList<Bean>();
		WorkflowProxy proxy = new WorkflowProxy();
		BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[]{"fid","fname","workflowStauts","createDate","createUser","wfType"});
		for (WfInstance wfInstance : wfInstanceList) {
			WfType wfType = proxy.getWfTypeByWfId(wfInstance.getFid());
			String wfTypeName = "";
			if(wfType != null)
				wfTypeName = wfType.getFname();
			Bean bean = workflowBeanWrapper.getBean("wfInstance");
			bean.setString("fid", wfInstance.getFid());
			bean.setString("fname",wfInstance.getFname());
			bean.setString("createDate", CommonUtils.format(wfInstance.getCreateDate(), Constants.simpleDateFormate[1]));
			bean.setString("createUser", HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname());
			bean.setString("wfType", wfTypeName);
			// Status codes 1 to 6 each have a label; any other value leaves workflowStauts unset
			// on that row.
			switch(wfInstance.getFstatus()){
				case 1:bean.setString("workflowStauts", "审批中");break;
				case 2:bean.setString("workflowStauts", "流程暂停");break;
				case 3:bean.setString("workflowStauts", "流程重启");break;
				case 4:bean.setString("workflowStauts", "流程停止");break;
				case 5:bean.setString("workflowStauts", "流程结束");break;
				case 6:bean.setString("workflowStauts", "退回重发");break;
			}
			searchWorkflowList.add(bean);
		}
		return searchWorkflowList;
	}
	
	/**
	 * Returns one JSON page of workflows matching sender, receiver, name and date filters for the
	 * current user. Unlike the other lists, the page size comes from "rowCount" and defaults to
	 * 10.
	 */
	public ActionForward getTaskWorkflowList(ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response){
		
		String userId = RequestUtil.getUserId(request);
		String sendUser = request.getParameter("sendUser");
		String recieverUser = request.getParameter("recieverUser");
		String fname = request.getParameter("fname");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String rowCount = request.getParameter("rowCount");
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		if (StringUtils.isBlank(rowCount))  rowCount = "10";
		Sort sort = new Sort(request);
		// The client order is used only when both sortName and sortType are given; otherwise the
		// list is newest first by createDate.
		if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("createDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		// Page 2 with rowCount 20 gives startRow 20. With no page, paging starts at row 0 and "1"
		// is passed on to PaginationInfo.
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
		} else {
			page = "1";
		}
		
		WorkflowProxy proxy = new WorkflowProxy();
		List<Bean> wfInstanceBeanList = null;
		int count = 0;
		try{
			List<WfInstance> wfInstanceList = proxy.searchWorkflow(userId, sendUser, recieverUser, fname, startDate, endDate, 
					startRow, Integer.parseInt(rowCount), sort, 0);
			wfInstanceBeanList = createSearchWorkflowResult(wfInstanceList);
			count = proxy.searchWorkflowCount(userId, sendUser, recieverUser, fname, startDate, endDate, 0);
		} catch(Exception e) {
			// A failed search is only logged and the handler returns without writing anything, so
			// the client gets an empty body.
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		} 
		PaginationInfo pageInfo = new PaginationInfo(request,count,Integer.parseInt(rowCount),page);

		TableValue table = new TableValue();
		table.setDatasetName("workflowList");
		table.setSort(sort);
		table.setPageInfos(pageInfo);
		table.setTableDatas(wfInstanceBeanList);
		FormValue formValue = new FormValue();
		{
			formValue.addValue("sortName", sort.getSortName());
			formValue.addValue("sortType", sort.getSortType());
			formValue.addValue("page", pageInfo.getPageIndex());
			formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
			formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
			formValue.addValue("resultCount", pageInfo.getResultCount());
		}
		JsonResult jr = new JsonResult();
		{
			jr.addTableValue(table);
			jr.setFormValue(formValue);
		}
		String data = null;
		try {
			data = jr.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		// The write sits outside any try, after the JSON has been built successfully.
		ResponseUtil.write(response, data);
		return null;
	}
}
