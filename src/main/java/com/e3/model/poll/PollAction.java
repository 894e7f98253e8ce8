/*
 * Runs the questionnaire (poll) workflow as Struts dispatch handlers: creating, saving and
 * publishing polls, listing drafts and published polls, editing and ending them, voting and
 * abstaining, and showing results. Poll content travels between page and server as one delimited
 * string, with items separated by "/1", fields by "/0" and options by "|". savePoll parses that
 * string, and editPollDraft and showPollInfo rebuild it from stored items. A poll's ftype holds
 * its stage: the saveType 1 to 3 on save, 3 when published, 4 when ended. Each handler builds its
 * own PollProxy for persistence and reads the user from the session, so only the logger is shared
 * between requests.
 */
package com.e3.model.poll;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.model.ebb.EbbAction;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.PollBase;
import com.e3.orm.e3.PollItem;
import com.e3.orm.e3.PollItemOption;
import com.e3.orm.e3.PollUser;
import com.e3.orm.e3.PollUserAnswer;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction calls the public method named by the request parameter set on the mapping.
 * Handlers that answer AJAX calls write straight to the response and return null. Page handlers
 * return a forward that starts as "error" and changes only when the work succeeds.
 */
public class PollAction extends DispatchAction {
    private static final Log log = LogFactory.getLog(PollAction.class);
    
    private static final String IS_MY_POOL = "true";

    /**
     * @描述 创建新问卷
     */
    @SuppressWarnings("unchecked")
    public ActionForward newPoll(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        // The id is made before anything is stored so the new-poll page can send it back as
        // pollId. savePoll then uses it as the poll's key and as the foreign key on every user row
        // and item row.
        String pollId = UUID.randomUUID().toString();
        returnUrl = "newPoll";
        request.setAttribute("pollId", pollId ); 
        return mapping.findForward(returnUrl);
    }
    
    /**
     * @描述 保存问卷相关信息
     */
    public ActionForward savePoll(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        //参数说明
        //saveType=1表示自动保存问卷草稿  2表示手工保存问卷草稿 3表示发布问卷  为空的日期都会被自动忽略
        //pollUsers表示参与投票的人员集合  以逗号分隔的用户ID
        //pollItemsValue=itemName/0itemType/0optionName1|optionName2|/1itemName/0itemType/0optionName1|optionName2|/1
        int saveType = Integer.parseInt(request.getParameter("saveType"));
        // saveType and pollType are parsed outside any try block, so both must be present
        // integers. Otherwise the request fails before any response is written.
        String pollName = request.getParameter("pollName");
        String pollUsers =  request.getParameter("pollUsers");
        String issueDate = request.getParameter("issueDate");
        String endDate = request.getParameter("endDate");
        int pollType = Integer.parseInt(request.getParameter("pollType"));
        String unitId = request.getParameter("unitId");
        String pollId = request.getParameter("pollId"); 
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing flag means
        // no SMS.
        Boolean isSendSms = Boolean.valueOf(request.getParameter("isSendSms"));   //是否发送短信
        String memo = request.getParameter("memo");    //备注
        String pollItemsValue = request.getParameter("pollItemsValue");  //问题对象数据
        // A blank name is replaced by the current time, formatted with Chinese date-unit labels
        // and a draft suffix, so every unnamed draft still gets a readable name.
        if(StringUtils.isBlank(pollName)){
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒_保存草稿");
            pollName = fmt.format(new Date());
        }
        String logMessage = "";
        // saveType 1, 2 and 3 only pick the operation-log text. Any other value leaves the message
        // empty, but the poll is still saved with that value as its ftype.
        if(saveType == 1){
            logMessage = "自动保存问卷草稿：" + pollName; 
        }
        if(saveType == 2){
            logMessage = "手工保存问卷草稿：" + pollName; 
        }
        if(saveType == 3){
            logMessage = "发布问卷草稿：" + pollName; 
        }

        PollBase poll = new PollBase();
        try{
            poll.setFid(pollId);
            poll.setFname(pollName);
            // The save type becomes the stage: drafts get ftype 1 or 2 and a published poll gets
            // 3. The listing queries and the voting checks read this field.
            poll.setFtype(saveType);
            poll.setPollType(pollType);
            poll.setMemo(memo);
            // autoEnd is true exactly when no end date was given.
            poll.setAutoEnd(StringUtils.isBlank(endDate));
            poll.setUnitId(unitId);
            // The creator is read from the raw session attribute "userId". The other handlers go
            // through the session manager instead. isOtherUsersPoll later compares against this
            // value.
            poll.setUserId((String)request.getSession().getAttribute("userId"));
            poll.setCreateTime(new Date());
           // The issue date is padded to the start of its day and the end date to 23:59:59, so the
           // poll covers both days in full. If either date fails to parse, a failure is written
           // and nothing is saved.
           poll.setIssueDate(StringUtils.isBlank(issueDate) ? null : DateUtils.parseDate(issueDate+" 00:00:00", Constants.simpleDateFormate));
            poll.setEndDate(StringUtils.isBlank(endDate) ? null : DateUtils.parseDate(endDate + " 23:59:59", Constants.simpleDateFormate));
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        // Every comma-separated id becomes a PollUser with a fresh UUID and all three flags false.
        // Later handlers set isRead, isPolled and isAbstain on these rows.
        Set<PollUser> pollUserSet = new HashSet<PollUser>();
        if(StringUtils.isNotBlank(pollUsers)){
            String[] userIds = pollUsers.split(",");
            for(String userId:userIds ){
                PollUser pollUser = new PollUser();
                pollUser.setFid(UUID.randomUUID().toString());
                pollUser.setPollId(pollId);
                pollUser.setUserId(userId);
                pollUser.setIsAbstain(false);
                pollUser.setIsRead(false);
                pollUser.setIsPolled(false);
                pollUserSet.add(pollUser);
            }
        }
        poll.setUsers(pollUserSet);
        
        Set<PollItem> pollItemSet = new HashSet<PollItem>();
        if(StringUtils.isNotBlank(pollItemsValue)){
            // Example: "Q1/01/0A|B|/1Q2/02/0" splits on "/1" into "Q1/01/0A|B|" and "Q2/02/0".
            // String.split drops trailing empty strings, so the final "/1" adds no extra segment.
            String[] pollItems = pollItemsValue.split("/1");
            
            for(int i=0;i<pollItems.length;i++){
                String pollItem = pollItems[i];
                // A blank segment, such as the empty string before a leading "/1", is skipped. Its
                // index i is still used up.
                if(StringUtils.isBlank(pollItem)){
                    continue;
                }
                String[] pollItemParams = pollItem.split("/0");
                PollItem item = new PollItem();
                String itemId = UUID.randomUUID().toString();
                item.setFid(itemId);
                // findex is the segment's position in the split array, blanks included, so indices
                // can have gaps. Readers only sort by findex, so the relative order is kept.
                item.setFindex(i);
                item.setPollId(pollId);
                item.setFname(pollItemParams[0]);
                // Each non-blank segment must carry a name and a numeric type separated by "/0".
                // Otherwise the array access or parseInt throws outside the try blocks. Example:
                // "Q2/02/0" splits into just "Q2" and "2", because the trailing empty string is
                // dropped.
                item.setFtype(Integer.parseInt(pollItemParams[1]));
                
                Set<PollItemOption> optionSet = new HashSet<PollItemOption>();
                // Options are present only when a third field exists and is not blank.
                // StringUtils.split drops empty tokens, so "A|B|" gives A and B and no empty
                // option from the trailing bar.
                if(pollItemParams.length > 2 && StringUtils.isNotBlank(pollItemParams[2])){
                    String[] itemOptions = StringUtils.split(pollItemParams[2] , "|");
                    for(int j=0;j<itemOptions.length;j++){
                        String itemOption = itemOptions[j];
                        PollItemOption option = new PollItemOption();
                        option.setFid(UUID.randomUUID().toString());
                        // Option findex follows the order on the page, and the rebuild sorts by
                        // it.
                        option.setFindex(j);
                        option.setFname(itemOption);
                        option.setPollItemId(itemId);
                        optionSet.add(option);
                    }
                }
                item.setOptions(optionSet);
                pollItemSet.add(item);
            }
        }
        poll.setItems(pollItemSet);
        
        PollProxy proxy = new PollProxy();
        try {
            // The poll is saved first, and notifications go out only on publish. Both calls share
            // one try block, so if sendAttention throws, the poll is already stored but the
            // response and the operation log report failure.
            proxy.savePollBase(poll);
            //仅在发布问卷时发送提醒
            if(saveType == 3){
                proxy.sendAttention(poll,pollUsers,isSendSms);
            }
            ResponseUtil.writeSuccess(response);
            // The operation log is written after the success response. Its boolean records whether
            // the save succeeded.
            OperateLogManager.addOperation(request, logMessage,
                    true, 6);
        } catch (Exception e) {
            ResponseUtil.writeFailed(response);
            OperateLogManager.addOperation(request, logMessage, false, 6);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        
        return null;
    }
    
    /**
     * @描述 显示问卷草稿箱功能
     */
    public ActionForward showPollDraft(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        RequestUtil.findPresistParam(request);
        
        // The filter parameters carry a "___" prefix. The search name is trimmed to empty, and the
        // two times may be null.
        String searchName = StringUtils.trimToEmpty(request.getParameter("___searchName"));
        String startTime = request.getParameter("___startTime");
        String endTime = request.getParameter("___endTime");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        String page = request.getParameter("page");
        int startRow = 0;
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
        // Pages are 1-based with 20 rows each, so page 3 gives startRow (3 - 1) * 20 = 40. A
        // non-numeric page throws before the try block.
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * 20;
        }
        // The default is newest issue date first.
        if (StringUtils.isBlank(sortName)) {
            sortName = "issueDate";
        }
        if (StringUtils.isBlank(sortType)) {
            sortType = "desc";
        }
        Sort sort = new Sort(request);
        sort.setSortName(sortName);
        sort.setSortType(sortType);
        
        List<PollBase> draftpollList = new ArrayList<PollBase>();
        PollProxy proxy = new PollProxy();
        try{
            // The first query is unpaged and only supplies the total count and the empty check.
            // The second query fetches the single page to display, with the same filters plus
            // paging and sorting.
            draftpollList = proxy.getDraftPolls(userId,searchName,startTime,endTime);
            //如果草稿数量为0
            if(draftpollList.size() == 0){
                request.setAttribute("target", "问卷草稿");
                returnUrl = "noPoll";
                return mapping.findForward(returnUrl);
            }
            List<PollBase> resultList = new ArrayList<PollBase>();
            resultList = proxy.getDraftPolls(userId,searchName,startTime,endTime,
                    startRow,sortName,sortType);
            int resultCount = draftpollList.size();
            // The object is never read afterwards; it is given the request, the total count and
            // the requested page.
            @SuppressWarnings({ "unused", "unused" })
            PaginationInfo page_info = new PaginationInfo(request, resultCount,
                    page);
            request.setAttribute("draftpolls", resultList);
            returnUrl = "showPollDraft";
            
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return mapping.findForward(returnUrl);
    }
    
    /**
     * @描述 删除问卷列表中的问卷
     */
    public ActionForward deletePoll(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        // Delete and publish take the id from "fid", while the other handlers use "pollId".
        String pollId = request.getParameter("fid");
        PollProxy proxy = new PollProxy();
        try{
            // The poll is loaded only for the ownership check. If no poll is found, the check
            // returns false and deletion goes ahead with the given id.
            if(isOtherUsersPoll(request, proxy.getPollById(pollId))){
                ResponseUtil.writeFailed(response);
                return null;
            }
            proxy.deletePollById(pollId);
            ResponseUtil.writeSuccess(response);
            OperateLogManager.addOperation(request,
                    "删除问卷：" + pollId, true,
                    6);
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            OperateLogManager.addOperation(request,
                    "删除问卷：" + pollId, false,
                    6);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        
        return null;
    }
    /**
     * Blocks an action only when the poll exists, was created by someone else, and the current
     * user is not "admin" in any letter case. Example: creator "u1" and caller "u2" gives true;
     * caller "ADMIN" or a null poll gives false.
     */
    private boolean isOtherUsersPoll(HttpServletRequest request, PollBase pollBase){
        String userId = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
        return pollBase != null && !StringUtils.equals(pollBase.getUserId(), userId)
                && !StringUtils.equalsIgnoreCase("admin", userId);
    }
    /**
     * @描述 显示问卷列表
     */
    public ActionForward showPollPublish(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        RequestUtil.findPresistParam(request);
        
        String searchName = StringUtils.trimToEmpty(request.getParameter("___searchName"));
        String startTime = request.getParameter("___startTime");
        String endTime = request.getParameter("___endTime");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        String page = request.getParameter("page");
        int startRow = 0;
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * 20;
        }
        if (StringUtils.isBlank(sortName)) {
            sortName = "issueDate";
        }
        if (StringUtils.isBlank(sortType)) {
            sortType = "desc";
        }
        Sort sort = new Sort(request);
        sort.setSortName(sortName);
        sort.setSortType(sortType);
        
        List<PollBase> publishpollList = new ArrayList<PollBase>();
        PollProxy proxy = new PollProxy();
        try{
            // This first call passes no filters, so the "no poll" page appears only when the user
            // has no published polls at all. A search that matches nothing still renders the list
            // page with no rows, unlike the draft list.
            publishpollList = proxy.getPublishPolls(userId, null,null,null);
            //如果问卷数量为0
            if(publishpollList.size() == 0){
                request.setAttribute("target", "问卷列表");
                returnUrl = "noPoll";
                return mapping.findForward(returnUrl);
            }
            // The second query is filtered but unpaged and gives the count for pagination. The
            // third query fetches the page of up to 20 rows.
            publishpollList = proxy.getPublishPolls(userId,searchName,startTime,endTime);
            int resultCount = publishpollList.size();
            @SuppressWarnings({ "unused", "unused" })
            PaginationInfo page_info = new PaginationInfo(request, resultCount, page);
            List<PollBase> resultList = new ArrayList<PollBase>();
            resultList = proxy.getPublishPolls(userId,searchName,startTime,endTime,startRow,sortName,sortType);
            request.setAttribute("publishpolls", resultList);
            returnUrl = "showPollPublish";
            
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return mapping.findForward(returnUrl);
    }
    
    /**
     * @描述 根据问卷ID查看问卷草稿信息（编辑草稿箱）
     */
    @SuppressWarnings("unused")
    public ActionForward editPollDraft(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        String pollId = request.getParameter("pollId");
        String targetUrl = request.getParameter("targetUrl");
        PollBase pollBase = new PollBase();
        PollProxy proxy = new PollProxy();
        StringBuffer sb = new StringBuffer("");
        StringBuffer userIdSb = new StringBuffer("");
        StringBuffer userNameSb = new StringBuffer("");
        String unitId = "";
        String unitName = "";
        try{
         // If no poll is found, getUnitId throws. The catch then returns the error forward and no
         // attributes are set.
         pollBase = proxy.getPollById(pollId);
         unitId = pollBase.getUnitId();
         if (StringUtils.isNotBlank(unitId)) {
             unitName = HrCache.getInstance().getUnit(unitId).getFname();
         }
         // Ids and names are each followed by a comma, so users a and b give "a,b,". The order
         // follows the set's iteration.
         Set<PollUser> userSet = pollBase.getUsers();
         if(userSet.size()>0){
             for(PollUser pollUser : userSet){
                 userIdSb.append(pollUser.getUserId()).append(",");
                 userNameSb.append(HrCache.getInstance().getUser(pollUser.getUserId()).getFname()).append(",");
             }
         }
         //组装问卷问题数组 格式为pollName1/0pollType1/0itemName1|itemName2|/1pollName2/0pollType2/0itemName3|itemName4|/1
         Set<PollItem> itemSet = pollBase.getItems();
         if(itemSet.size()>0){
             List<PollItem> itemList = new ArrayList<PollItem>();
             itemList = new ArrayList<PollItem>(itemSet);
             itemList = Sort.sort(itemList, "findex");
             for(PollItem pollItem : itemList){
                 log.debug("findex is "+pollItem.getFindex());
                 sb.append(pollItem.getFname()).append("/0");
                 sb.append(pollItem.getFtype()).append("/0");
                 Set<PollItemOption> optionSet = pollItem.getOptions();
                 List<PollItemOption> optionList = new ArrayList<PollItemOption>(optionSet);
                 optionList = Sort.sort(optionList,"findex");
                 for(PollItemOption pollItemOption : optionList){
                     sb.append(pollItemOption.getFname()).append("|");
                 }
                 sb.append("/1");
             }
             log.debug("sb is ======== "+sb.toString());
         }
         
        }catch(Exception e){
            // This catch prints to standard error rather than the log and returns "error" before
            // any attribute is set.
            e.printStackTrace();
            return mapping.findForward(returnUrl);
        }
        // These attributes are set only when the whole lookup succeeded.
        request.setAttribute("pollData", sb.toString());
        request.setAttribute("pollBase", pollBase);
        request.setAttribute("targetUrl", targetUrl);
        request.setAttribute("userIds", userIdSb.toString());
        request.setAttribute("userNames", userNameSb.toString());
        log.debug("userIds is == "+userIdSb.toString());
        log.debug("userNames is == "+userNameSb.toString());
        
        request.setAttribute("unitId", unitId);
        request.setAttribute("unitName", unitName);
        
        returnUrl = "editPollDraft";
        return mapping.findForward(returnUrl);
    }

    /**
     * @描述 根据问卷ID终止问卷
     */
    public ActionForward resumePoll(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String pollId = request.getParameter("pollId");
        PollProxy proxy = new PollProxy();
        PollBase pollBase = new PollBase();
        try{
            // If no poll is found, the ownership check passes and setFtype is then called on null.
            // That exception is caught and the request reports failure.
            pollBase = proxy.getPollById(pollId);
            if(isOtherUsersPoll(request, pollBase)){
                ResponseUtil.writeFailed(response);
                return null;
            }
            //设置为已结束状态
            pollBase.setFtype(4);
            proxy.updatePollBase(pollBase);
            ResponseUtil.writeSuccess(response);
            OperateLogManager.addOperation(request,
                    "终止问卷：" + pollId, true,
                    6);
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            OperateLogManager.addOperation(request,
                    "终止问卷：" + pollId, false,
                    6);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return null;
    }
    /**
     * @描述 根据问卷id发布问卷
     */
    public ActionForward publicPoll(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String pollId = request.getParameter("fid");
        PollProxy proxy = new PollProxy();
        PollBase pollBase = new PollBase();
        try {
            pollBase = proxy.getPollById(pollId);
            if(isOtherUsersPoll(request, pollBase)){
                ResponseUtil.writeFailed(response);
                return null;
            }
            // Publishing sets the same ftype 3 that savePoll stores. No notification is sent on
            // this path.
            if (pollBase != null) {
                pollBase.setFtype(3);
            }
            proxy.updatePollBase(pollBase);
            ResponseUtil.writeSuccess(response);
            OperateLogManager.addOperation(request, "发布问卷：" + pollId,
                    true, 6);
        } catch (Exception e) {
            ResponseUtil.writeFailed(response);
            OperateLogManager.addOperation(request, "发布问卷：" + pollId,
                    false, 6);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return null;
    }
    
    public ActionForward lookPollDetail(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        // This handler passes an empty hasVoted to getMyVotedPolls, votePoll passes "false" and
        // showMyVote passes "true". All other arguments of the neighbour queries are the same
        // across the three.
        String hasVoted = "";//是否已经投票。二次td查询用
        String pollId = request.getParameter("pollId");
        // isMyPool is true only for the exact text "true".
        String myPool = request.getParameter("isMyPool");
        boolean isMyPool = false;
        if("true".equals(myPool)){
        	isMyPool = true;
        }
        PollProxy proxy = new PollProxy();
        PollBase pollBase = new PollBase();
        List<PollUserAnswer> answerlist = new ArrayList<PollUserAnswer>();
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager()
                .getSession(session).getUserId();
        BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
                new String[] { "pollId", "itemId", "optionId", "userId",
                        "userName" });
        List list = new ArrayList();
        try{
            // A blank pollId returns the error forward before any lookup.
            if(!StringUtils.isNotBlank(pollId)){
                return mapping.findForward(returnUrl);
            }
            pollBase = proxy.getPollById(pollId);
            // Answers are fetched with the "notchoice" filter here, while getPollResultData uses
            // "choice".
            answerlist = proxy.getPollUserAnswer(pollId, "notchoice");
            for (PollUserAnswer pollUserAnswer : answerlist) {
                Bean bean = beanWrapper.getBean("useranswer");
                bean.setString("pollId", pollId);
                bean.setString("itemId", pollUserAnswer.getItemId());
                bean.setString("optionId", pollUserAnswer.getOptionId());
                bean.setString("userId", pollUserAnswer.getUserId());
                // Names are shown when pollType is 1 or the viewer is "admin"; otherwise every
                // answer is labelled "匿名". An answer by "admin" shows the literal "admin" without
                // an HR lookup.
                if (pollBase.getPollType().intValue() == 1
                        || StringUtils.equals(userId, "admin")) {// 记名
                    bean.setString("userName",
                            pollUserAnswer.getUserId().equals("admin") ? "admin"
                                    : HrCache.getInstance().getUser(
                                            pollUserAnswer.getUserId())
                                            .getFname());
                } else {// 匿名投票
                    bean.setString("userName", "匿名");
                }
                list.add(bean.getEntity());
            }
            // Every answer becomes one bean with pollId, itemId, optionId, userId and userName,
            // and the list is serialized to JSON for the page.
            String answerdatas = BeanWrapperUtil.bean2Json(list, beanWrapper);
        	//前台二次td查询逻辑
            List<PollBase> forwardlist = proxy.getMyVotedPolls(pollId,userId, 
            		CommonUtils.format(pollBase.getCreateTime(), "yyyy-MM-dd HH:mm:ss"), 0,hasVoted,isMyPool);//前一条
            if(forwardlist.size() > 0){
            	request.setAttribute("forwardPollBase", forwardlist.get(0));
            }
            List<PollBase> nextlist = proxy.getMyVotedPolls(pollId,userId, 
            		CommonUtils.format(pollBase.getCreateTime(), "yyyy-MM-dd HH:mm:ss"), 1,hasVoted,isMyPool);//后一条
            if(nextlist.size() > 0){
            	request.setAttribute("nextPollBase", nextlist.get(0));
            }
            request.setAttribute("answerdatas", answerdatas);
            request.setAttribute("currentUserId", userId);
            // These two helpers set the "pollunituser" and "pollresult" request attributes. They
            // catch their own errors, so a failed lookup does not stop the page.
            getPollUserUnit(request, pollBase);//获取问卷发起方相关信息
            getPollResult(request,pollBase);//获取投票结果

            request.setAttribute("pollBase", pollBase);
	    	returnUrl = "lookPollDetail";
            
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return mapping.findForward(returnUrl);
    }
    
    public ActionForward getPollResultData(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        String pollId = request.getParameter("pollId");
        PollProxy proxy = new PollProxy();
        List<PollItemOption> list = new ArrayList<PollItemOption>();
        List<PollUserAnswer> resultList = new ArrayList<PollUserAnswer>();
        BeanWrapper optionResult = BeanWrapperUtil.buildBeanWrapper(
                new String[] { "itemId", "optionId", "count" , "percent"});
        List dataList = new ArrayList();
        // The denominator counts only assigned users whose isPolled is set, not all assigned
        // users, so percentages are shares of finished voters.
        int hasCount = 0;
        try{
            if(StringUtils.isBlank(pollId)){
                return mapping.findForward(returnUrl);
            }
            PollBase pollBase = proxy.getPollById(pollId);
            // A missing poll makes getUsers throw here. The catch then writes a failure instead of
            // JSON.
            if(pollBase.getUsers().size()>0){
                for(PollUser pollUser : pollBase.getUsers()){
                    if(pollUser.getIsPolled()){
                        hasCount++ ;
                    }
                }
            }
            //获取所有投票的选项
            resultList = proxy.getPollUserAnswer(pollId,"choice");
            //获取问卷选项
            list = proxy.getOptionsByPollId(pollId);
            for(PollItemOption pollItemOption : list){
                Bean bean = optionResult.getBean("optionresult");
                bean.setString("itemId", pollItemOption.getPollItemId());
                bean.setString("optionId", pollItemOption.getFid());
                String choicedCount = String.valueOf(
                        getOptionCount(resultList,pollItemOption.getFid()));
                bean.setString("count", choicedCount);
                // Example: 3 finished voters and 2 picks give 2/3*100 = 66.67, which Math.round
                // makes 67 and the double cast prints as "67.0%". With no finished voters the text
                // is "0%", with no decimal.
                if(hasCount == 0){
                    bean.setString("percent", "0%");
                }else{
                    float percent = Float.parseFloat(choicedCount);
                    bean.setString("percent",
                            (double) Math.round(percent/hasCount*100) + "%");
                }
                dataList.add(bean.getEntity());
                
            }
            // The JSON is written straight to the response: one entry per option, with itemId,
            // optionId, count and percent.
            ResponseUtil.write(response, BeanWrapperUtil.bean2Json(dataList, optionResult));
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        
        return null;
    }
    
    /**
     * A linear scan over all answers, so a full result costs options × answers comparisons.
     * StringUtils.equals also matches a null optionId to answers with a null optionId.
     */
    private int getOptionCount(List<PollUserAnswer> list,String optionId){
        int count = 0;
        for(PollUserAnswer pollUserAnswer : list){
            if(StringUtils.equals(optionId, pollUserAnswer.getOptionId())){
                count++;
            }
        }
        return count;
    }
    
    /**
     * @描述 显示我的问卷列表
     */
    @SuppressWarnings({ "unused", "unused", "unused" })
    public ActionForward showMyPoll(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        RequestUtil.findPresistParam(request);        
        String searchName = StringUtils.trimToEmpty(request.getParameter("___searchName"));
        String startTime = request.getParameter("___startTime");
        String endTime = request.getParameter("___endTime");
        // Besides the shared filters, this list can also be narrowed by the issuing unit.
        String unitId = request.getParameter("___unitId");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        String page = request.getParameter("page");
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * 20;
        }
        if (StringUtils.isBlank(sortName)) {
            sortName = "issueDate";
        }
        if (StringUtils.isBlank(sortType)) {
            sortType = "desc";
        }
        Sort sort = new Sort(request);
        sort.setSortName(sortName);
        sort.setSortType(sortType);
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager()
                .getSession(session).getUserId();
        List<PollBase> list = new ArrayList<PollBase>();
        PollProxy proxy = new PollProxy();
        Map<String,PollUser> map = new HashMap<String,PollUser>();
        try{
            // The unpaged query gives the total count. The map holds the current user's PollUser
            // row for each poll, keyed by poll id.
            list = proxy.getMyPolls(userId, searchName, startTime, endTime,unitId);
            map = proxy.getAllPollUsers(userId);
            int resultCount = list.size();
            PaginationInfo page_info = new PaginationInfo(request, resultCount,
                    page);
            //如果排序字段为所属部门时，按部门ID查询
            if(!StringUtils.equalsIgnoreCase("unitName", sortName)){
                list = proxy.getMyPolls(userId, searchName, startTime, endTime, unitId,startRow,sortName,sortType);
            }else{
                list = proxy.getMyPolls(userId, searchName, startTime, endTime, unitId,startRow,"unitId",sortType);
            }
            BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {
                    "pollId", "pollName", "userName", "unitName", "isOver",
                    "issueDate", "autoEnd", "pollType", "ftype", "isRead",
                    "isPolled", "isAbstain"});
            List _list = new ArrayList();
            for(PollBase pollBase : list){
                Bean bean = beanWrapper.getBean("mypolls");
                bean.setString("pollId", pollBase.getFid());
                bean.setString("pollName", pollBase.getFname());
                //根据用户ID和所属部门ID，查询用户和部门的姓名
                String isSueUserId = pollBase.getUserId();
                String isSueUserName = "";
                if(StringUtils.isNotBlank(isSueUserId)){
                	// An "admin" creator is shown as "admin" without an HR lookup. A blank creator
                	// id leaves the name empty.
                	isSueUserName = "admin".equals(isSueUserId) ? "admin" : HrCache.getInstance().getUser(isSueUserId).getFname();
                }
                bean.setString("userName", isSueUserName);
                String isSueUnitId = pollBase.getUnitId();
                String isSueUnitName = "";
                if(StringUtils.isNotBlank(isSueUnitId)){
                    // A failed unit lookup is logged and leaves the unit name empty, so one bad
                    // unit does not fail the whole page.
                    try {
                        isSueUnitName = HrCache.getInstance().getUnit(isSueUnitId).getFname();
                    } catch (Exception e) {
                        e.printStackTrace(LogUtil.getErrorStream(log));
                    }
                }
                bean.setString("unitName", isSueUnitName);
                // Only ftype 4 counts as ended; drafts and published polls both show as not ended.
                if(pollBase.getFtype() == 4){
                    bean.setString("isOver", "已结束");
                }else{
                    bean.setString("isOver", "未结束");
                }
                if(pollBase.getIssueDate() != null){
                    bean.setString("issueDate", CommonUtils.format(pollBase.getIssueDate(),"yyyy-MM-dd"));
                }else{
                    bean.setString("issueDate", "");
                }
                bean.setString("autoEnd", pollBase.getAutoEnd().toString());
                bean.setString("pollType", pollBase.getPollType().toString());
                bean.setString("ftype", pollBase.getFtype().toString());
                // Every listed poll needs an entry in the map for this user. A missing entry
                // throws and the whole page goes to the error forward.
                bean.setString("isRead",map.get(pollBase.getFid()).getIsRead().toString());
                bean.setString("isPolled", map.get(pollBase.getFid()).getIsPolled().toString());
                bean.setString("isAbstain",map.get(pollBase.getFid()).getIsAbstain().toString());
                _list.add(bean.getEntity());
            }
            // Rows are sorted again by the resolved unit name. This happens only within the page
            // already fetched, so name order holds per page. The test here matches only the exact
            // text "unitName".
            if(StringUtils.equals("unitName", sortName)){
                _list = Sort.sort(_list, "unitName", sortType,
                        0, 20);
            }
            request.setAttribute("mypolls", _list);
            returnUrl = "showMyPoll";
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        
        return mapping.findForward(returnUrl);
    }
    /**
     * @描述 投票人点击弃权，此时将本人投票标记为弃权 
     */
    public ActionForward abstainPoll(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String pollId = request.getParameter("pollId");
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager()
                .getSession(session).getUserId();
        PollProxy proxy = new PollProxy();
        try {
            // The user's row for this poll is found through the same poll-id map. Only isAbstain
            // is set; isPolled is left as it was.
            PollUser pollUser = proxy.getAllPollUsers(userId).get(pollId);
            if (pollUser != null) {
                pollUser.setIsAbstain(true);
            }
            proxy.updatePollUser(pollUser);
            ResponseUtil.writeSuccess(response);
            OperateLogManager.addOperation(request,
                    "问卷弃权" + pollId, true,
                    6);
        } catch (Exception e) {
            ResponseUtil.writeFailed(response);
            OperateLogManager.addOperation(request,
                    "问卷弃权" + pollId, false,
                    6);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        
        return null;
    }
    /**
     * @描述 根据问券id加载投票页面所需参数
     */
    public ActionForward votePoll(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        String hasVoted = "false";//是否已经投票。二次td查询用
        String pollId = request.getParameter("pollId");
        String myPool = request.getParameter("isMyPool");
        boolean isMyPool = false;
        if("true".equals(myPool)){
        	isMyPool = true;
        }
        PollProxy proxy = new PollProxy();
        PollBase pollBase = new PollBase();
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager()
                .getSession(session).getUserId();
        try{
            if(!StringUtils.isNotBlank(pollId)){
                return mapping.findForward(returnUrl);
            }
            pollBase = proxy.getPollById(pollId);
            // The opening user must be assigned to the poll, or the map lookup yields null and the
            // request goes to the error forward. isRead is written back only on the first open.
            PollUser pollUser = proxy.getAllPollUsers(userId).get(pollId);
            if(!pollUser.getIsRead()){
                pollUser.setIsRead(true);
                proxy.updatePollUser(pollUser);
            }
        	//前台二次td查询逻辑
            List<PollBase> forwardlist = proxy.getMyVotedPolls(pollId,userId, 
            		CommonUtils.format(pollBase.getCreateTime(), "yyyy-MM-dd HH:mm:ss"), 0,hasVoted,isMyPool);//前一条
            if(forwardlist.size() > 0){
            	request.setAttribute("forwardPollBase", forwardlist.get(0));
            }
            List<PollBase> nextlist = proxy.getMyVotedPolls(pollId,userId, 
            		CommonUtils.format(pollBase.getCreateTime(), "yyyy-MM-dd HH:mm:ss"), 1,hasVoted,isMyPool);//后一条
            if(nextlist.size() > 0){
            	request.setAttribute("nextPollBase", nextlist.get(0));
            }
            getPollUserUnit(request, pollBase);
            getPollResult(request,pollBase);
            // For an ended poll, "cantSee" is set for the page. The other attributes are still
            // filled in.
            if(pollBase.getFtype() == PollBase.FTYPE_END){
                request.setAttribute("cantSee", "cantSee");
            }
            request.setAttribute("pollBase", pollBase);
            returnUrl = "votePoll";
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return mapping.findForward(returnUrl);
    }
    /**
     * @描述 获取问卷的对象及发起部门、发起人
     */
    private void getPollUserUnit(HttpServletRequest request, PollBase pollBase){
        BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
                new String[] { "pollId", "toUserIds", "toUserNames" , 
                        "unitId","unitName","userId","userName"});
        // A bean is taken before the try block so the attribute at the end always has an entity.
        // If a lookup fails, that first, unfilled bean is the one published.
        Bean bean = beanWrapper.getBean("pollunituser");
        Set<PollUser> set = pollBase.getUsers();
        StringBuffer toUserIds = new StringBuffer("");
        StringBuffer toUserNames = new StringBuffer("");
        try{
            String unitId = pollBase.getUnitId();
            String unitName = StringUtils.isBlank(unitId) ? "" : HrCache.getInstance().getUnit(unitId).getFname();
            String userId = pollBase.getUserId();
            // Any creator id ending in "admin" is shown as "admin" without an HR lookup.
            String userName = userId.endsWith("admin") ? "admin" : HrCache.getInstance().getUser(userId).getFname();
            // The separators go only between entries: ids get "," and names get ";". Three users
            // give "a,b,c" and "A;B;C", unlike the trailing commas in editPollDraft.
            int i=0;
            for(PollUser pollUser : set){
                toUserIds.append(pollUser.getUserId());
                toUserNames.append(HrCache.getInstance().getUser(pollUser.getUserId()).getFname());
                if(++i < set.size()){
                    toUserIds.append(",");
                    toUserNames.append(";");
                }
            }
            bean = beanWrapper.getBean("pollunituser");
            bean.setString("pollId", pollBase.getFid());
            bean.setString("toUserIds", toUserIds.toString());
            bean.setString("toUserNames", toUserNames.toString());
            bean.setString("unitId", unitId);
            bean.setString("unitName", unitName);
            bean.setString("userId", userId);
            bean.setString("userName", userName);
            log.debug("获取问卷的对象:"+ toUserNames.toString());
        }catch(Exception e){
            log.debug("获取问卷的对象及发起部门、发起人出错了。。。。。。。");
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        request.setAttribute("pollunituser", bean.getEntity());
    }

    /**
     * @描述 获取投票结果数据
     */
    private void getPollResult(HttpServletRequest request,
            PollBase pollBase) {
        BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
                new String[] { "pollId", "allcounts", "hascounts" , 
                        "hasnotcounts","abstaincounts"});
        Bean bean = null;
        Set<PollUser> set = pollBase.getUsers();
        int allcounts = 0;//投票总数
        int hascounts = 0;//已投票数
        int hasnotcounts = 0;//未投票数
        int abstaincounts = 0;//弃权数
        try {
            bean = beanWrapper.getBean("pollresult");
            // isPolled and isAbstain are counted independently, because abstaining does not clear
            // isPolled and voting does not clear isAbstain.
            if (set.size() > 0) {
                allcounts = set.size();
                for (PollUser pollUser : set) {
                    if (pollUser.getIsPolled()) {
                        hascounts++;
                    }
                    if (pollUser.getIsAbstain()) {
                        abstaincounts++;
                    }
                }
            }
            // Example: 10 assigned users, 6 voted and 2 abstained give 10 - 6 - 2 = 2 not yet
            // voted. A user with both flags set is subtracted twice.
            hasnotcounts = allcounts - hascounts - abstaincounts;
            bean.setString("pollId", pollBase.getFid());
            bean.setString("allcounts", String.valueOf(allcounts));
            bean.setString("hascounts", String.valueOf(hascounts));
            bean.setString("hasnotcounts", String.valueOf(hasnotcounts));
            bean.setString("abstaincounts", String.valueOf(abstaincounts));
            log.debug("获取投票结果成功: 总票数" + allcounts + " 已投票数："
                    + hascounts + " 弃权数：" + abstaincounts);
        } catch (Exception e) {
            log.debug("获取投票结果出错。。。。。。。。。");
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        request.setAttribute("pollresult", bean.getEntity());
    }
    /**
     * @描述 获取本人之前的投票信息
     */
    public ActionForward getVotePollData(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        String pollId = request.getParameter("pollId");
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager()
                .getSession(session).getUserId();
        List<PollUserAnswer> list = new ArrayList<PollUserAnswer>();
        PollProxy proxy = new PollProxy();
        BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {
                "fid", "itemId", "optionId" });
        List _list = new ArrayList();
        try {
            // Only the current user's answers are loaded, so the page can preselect earlier
            // choices.
            list = proxy.getMyPollUserAnswer(pollId, userId);
            for (PollUserAnswer pollUserAnswer : list) {
                Bean bean = beanWrapper.getBean("polldata");
                bean.setString("fid", pollUserAnswer.getFid());
                bean.setString("itemId", pollUserAnswer.getItemId());
                bean.setString("optionId", pollUserAnswer.getOptionId());
                _list.add(bean.getEntity());
            }
            // saveMyVotePoll escapes the stored text with operationChar, and this call reverses
            // that escaping before the JSON is sent.
            String voteData = CommonUtils.reverseOperationChar(BeanWrapperUtil.bean2Json(_list,
                    beanWrapper));//反转义特殊字符
            ResponseUtil.write(response, voteData);
        } catch (Exception e) {
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return null;
    }
    
    /**
     * @描述 保存本人投票数据
     */
    public ActionForward saveMyVotePoll(ActionMapping mapping,ActionForm form,
            HttpServletRequest request,HttpServletResponse response){
        String voteValue = request.getParameter("voteValue");
        voteValue = CommonUtils.operationChar(voteValue);//转义特殊字符
        String pollId = request.getParameter("pollId");
        // Only saveType "3" finalises the vote; any other value saves answers without marking the
        // user as voted.
        String saveType = request.getParameter("saveType"); //3表示最终投票
        PollProxy proxy = new PollProxy();
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager()
                .getSession(session).getUserId();
        try{
            PollUser pollUser =proxy.getAllPollUsers(userId).get(pollId);
            PollBase pollBase = proxy.getPollById(pollId);
            // The vote is refused when the user is not assigned to the poll, the poll is missing,
            // or the poll has ended.
            if(pollUser == null || pollBase == null || pollBase.getFtype() == PollBase.FTYPE_END){
                ResponseUtil.writeFailed(response);
                return null;
            }
            List<PollUserAnswer> answerList = new ArrayList<PollUserAnswer>();
            if(StringUtils.isNotBlank(voteValue)){
                // The format is itemId/0optionId/1, repeated. Example: "i1/0o1/1i1/0o2/1i2/0o3/1"
                // gives three answers, two of them for item i1 as a multiple choice. A segment
                // with no "/0" throws at content[1], and the request reports failure.
                String[] items = voteValue.split("/1");
                for(int i=0;i<items.length;i++){
                    if(StringUtils.isNotBlank(items[i])){
                        String[] content = items[i].split("/0");
                        if(StringUtils.isNotBlank(content[0])
                                &&StringUtils.isNotBlank(content[1])){
                            PollUserAnswer pollUserAnswer = new PollUserAnswer();
                            pollUserAnswer.setFid(UUID.randomUUID().toString());
                            pollUserAnswer.setPollId(pollId);
                            pollUserAnswer.setItemId(content[0]);
                            pollUserAnswer.setOptionId(content[1]);
                            pollUserAnswer.setUserId(userId);
                            answerList.add(pollUserAnswer);
                        }
                    }
                }
            }
            // Marking the user as voted happens before the answers are stored. If storing then
            // throws, the flag is already saved.
            if(StringUtils.equals(saveType, "3")){
                if(pollUser != null){
                    pollUser.setIsPolled(true);
                    proxy.updatePollUser(pollUser);
                }
            }
            // With no parsed answers the store call is skipped, so a final vote with empty input
            // only sets isPolled.
            if(answerList.size() > 0){
                proxy.upDatePollAnswerUser(pollId, userId, answerList);
            }
            ResponseUtil.writeSuccess(response);
            OperateLogManager.addOperation(request,
                    "保存投票数据", true,
                    6);
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            OperateLogManager.addOperation(request,
                    "保存投票数据", false,
                    6);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        
        return null;
    }

    /**
     * @描述 查看本人投票结果
     */
    public ActionForward showMyVote(ActionMapping mapping,ActionForm form,
            HttpServletRequest request,HttpServletResponse response){
        String returnUrl = "error";
        String pollId = request.getParameter("pollId");
        // This handler passes "true" as hasVoted to the neighbour lookups. Otherwise it loads the
        // same neighbours and helper attributes as votePoll, without marking the poll as read.
        String hasVoted = "true";//是否已经投票。二次td查询用
        String myPool = request.getParameter("isMyPool");
        boolean isMyPool = false;
        if("true".equals(myPool)){
        	isMyPool = true;
        }
        PollProxy proxy = new PollProxy();
        PollBase pollBase = new PollBase();
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager()
                .getSession(session).getUserId();
        try{
            if(!StringUtils.isNotBlank(pollId)){
                return mapping.findForward(returnUrl);
            }
            pollBase = proxy.getPollById(pollId);
        	//前台二次td查询逻辑
            List<PollBase> forwardlist = proxy.getMyVotedPolls(pollId,userId, 
            		CommonUtils.format(pollBase.getCreateTime(), "yyyy-MM-dd HH:mm:ss"), 0,hasVoted,isMyPool);//前一条
            if(forwardlist.size() > 0){
            	request.setAttribute("forwardPollBase", forwardlist.get(0));
            }
            List<PollBase> nextlist = proxy.getMyVotedPolls(pollId,userId, 
            		CommonUtils.format(pollBase.getCreateTime(), "yyyy-MM-dd HH:mm:ss"), 1,hasVoted,isMyPool);//后一条
            if(nextlist.size() > 0){
            	request.setAttribute("nextPollBase", nextlist.get(0));
            }
            getPollUserUnit(request, pollBase);
            getPollResult(request,pollBase);

            request.setAttribute("pollBase", pollBase);
	        returnUrl = "showMyVote";

        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return mapping.findForward(returnUrl);
    }

    /**
     * @描述 查看某一选项所对应的用户信息
     */
    public ActionForward lookPollUsers(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String pollId = request.getParameter("pollId");
        String itemId = request.getParameter("itemId");
        String optionId = request.getParameter("optionId");
        PollProxy proxy = new PollProxy();
        List<HrUser> users = new ArrayList<HrUser>();
        StringBuffer userNames = new StringBuffer("");
        try{
            PollBase pollBase = proxy.getPollById(pollId);
            String userId = E3Server.getInstance().getSessionManager()
                    .getSession(request.getSession()).getUserId();
            // The same rule as lookPollDetail applies: voters are named only when pollType is 1 or
            // the viewer is "admin". Otherwise the bare word "匿名" is returned.
            if (pollBase.getPollType().intValue() != 1
                    && !StringUtils.equals(userId, "admin")) {// 匿名投票
                ResponseUtil.write(response, "匿名");
                return null;
            }
            users = proxy.lookPollUsers(pollId, itemId, optionId);
            int i=0;
            // Names end with a full-width semicolon, and a "<br/>" follows indices 0, 4, 8 and so
            // on. Six names give A；<br/>B；C；D；E；<br/>F；.
            for(HrUser hrUser : users){
                userNames.append(hrUser.getFname()).append("；");
                if(i%4 == 0){
                    userNames.append("<br/>");
                }
                i++;
            }
            ResponseUtil.write(response, userNames.toString());
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            // This catch prints to standard error instead of the log stream.
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * @描述 显示问卷内容信息（仅显示）
     */
    public ActionForward showPollInfo(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        String pollId = request.getParameter("pollId");
        String targetUrl = request.getParameter("targetUrl");
        PollBase pollBase = new PollBase();
        PollProxy proxy = new PollProxy();
        StringBuffer sb = new StringBuffer("");
        StringBuffer userIdSb = new StringBuffer("");
        StringBuffer userNameSb = new StringBuffer("");
        String unitId = "";
        String unitName = "";
        // This builds the same data and encoding as editPollDraft. On an exception, though, the
        // catch does not return, so the page still renders with whatever was collected before the
        // failure.
        try{
         pollBase = proxy.getPollById(pollId);
         unitId = pollBase.getUnitId();
         if (StringUtils.isNotBlank(unitId)) {
             unitName = HrCache.getInstance().getUnit(unitId).getFname();
         }
         Set<PollUser> userSet = pollBase.getUsers();
         if(userSet.size()>0){
             for(PollUser pollUser : userSet){
                 userIdSb.append(pollUser.getUserId()).append(",");
                 userNameSb.append(HrCache.getInstance().getUser(pollUser.getUserId()).getFname()).append(",");
             }
         }
         //组装问卷问题数组 格式为pollName1/0pollType1/0itemName1|itemName2|/1pollName2/0pollType2/0itemName3|itemName4|/1
         Set<PollItem> itemSet = pollBase.getItems();
         if(itemSet.size()>0){
             List<PollItem> itemList = new ArrayList<PollItem>();
             itemList = new ArrayList<PollItem>(itemSet);
             itemList = Sort.sort(itemList, "findex");
             for(PollItem pollItem : itemList){
                 log.debug("findex is "+pollItem.getFindex());
                 sb.append(pollItem.getFname()).append("/0");
                 sb.append(pollItem.getFtype()).append("/0");
                 Set<PollItemOption> optionSet = pollItem.getOptions();
                 List<PollItemOption> optionList = new ArrayList<PollItemOption>(optionSet);
                 optionList = Sort.sort(optionList,"findex");
                 for(PollItemOption pollItemOption : optionList){
                     sb.append(pollItemOption.getFname()).append("|");
                 }
                 sb.append("/1");
             }
         }
         
        }catch(Exception e){
            e.printStackTrace();
        }
        request.setAttribute("pollData", sb.toString());
        request.setAttribute("pollBase", pollBase);
        request.setAttribute("targetUrl", targetUrl);
        request.setAttribute("userIds", userIdSb.toString());
        request.setAttribute("userNames", userNameSb.toString());
        log.debug("userIds is == "+userIdSb.toString());
        log.debug("userNames is == "+userNameSb.toString());
        
        request.setAttribute("unitId", unitId);
        request.setAttribute("unitName", unitName);
        
        returnUrl = "showPollInfo";
        return mapping.findForward(returnUrl);
    }

    /**
     * @描述 查看问卷，并标记为已读
     */
    public ActionForward viewPoll(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        String returnUrl = "error";
        String pollId = request.getParameter("pollId");
        PollProxy proxy = new PollProxy();
        PollBase pollBase = new PollBase();
        HttpSession session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager()
                .getSession(session).getUserId();
        try {
            if (!StringUtils.isNotBlank(pollId)) {
                return mapping.findForward(returnUrl);
            }
            pollBase = proxy.getPollById(pollId);
            // As in votePoll, the user must be assigned to the poll, and isRead is written only on
            // the first view. This handler does no neighbour lookups.
            PollUser pollUser = proxy.getAllPollUsers(userId).get(pollId);
            if (!pollUser.getIsRead()) {
                pollUser.setIsRead(true);
                proxy.updatePollUser(pollUser);
            }
            getPollUserUnit(request, pollBase);
            getPollResult(request, pollBase);
            request.setAttribute("pollBase", pollBase);
            returnUrl = "viewpoll";
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return mapping.findForward(returnUrl);
    }

    /**
     * @描述 根据问卷id查找该问卷状态
     */
    public ActionForward searchPollState(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        String fid = request.getParameter("pollId");
        PollProxy proxy = new PollProxy();
        PollBase poll;
        try {
            poll = proxy.getPollById(fid);
            // The poll's stage is written as plain text, for example "3" for published or "4" for
            // ended. A missing poll throws and a failure is written instead.
            ResponseUtil.write(response, poll.getFtype().toString());
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }
}
