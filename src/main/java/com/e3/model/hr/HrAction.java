/*
 * Serves the HR screens for departments (units), staff, their department memberships, login
 * accounts and each user's T6 accounting settings, as one Struts DispatchAction. Page handlers
 * read from the HrCache singleton and the proxies, set request attributes and forward to a named
 * view; "error" is used when a lookup fails. Save, update and delete handlers build or change ORM
 * objects from request parameters and persist them through HrProxy and the other proxies. They
 * record the outcome with OperateLogManager, write a success, failed, "repeat" or JSON reply
 * straight to the response, and return null so no view is rendered. Objects taken from HrCache are
 * changed in place before they are saved, and unit id "0" is the root of the department tree.
 */
package com.e3.model.hr;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.knowledge.KnowledgeProxy;
import com.e3.model.manager.AccountProxy;
import com.e3.model.manager.UploadProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.AuthorGroup;
import com.e3.orm.e3.AuthorGroupUser;
import com.e3.orm.e3.HrPosition;
import com.e3.orm.e3.HrRoler;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserExt;
import com.e3.orm.e3.HrUserT6;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.pubsub.Tree;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.EncodeUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Each public handler takes the standard Struts action arguments; DispatchAction picks which one
 * runs for a request.
 */
public class HrAction extends DispatchAction {
    /**
     * Used only to obtain the error stream for stack traces via LogUtil and for the debug lines in
     * resignUser.
     */
    private static final Log log = LogFactory.getLog(HrAction.class);
    
    /**
     * Builds a tone-free Latin spelling of a name by appending, for each character, the first
     * reading pinyin4j gives and stripping its digits. Characters with no reading, such as Latin
     * letters, digits and punctuation, are skipped, so "张3a" gives just the reading of 张. Blank or
     * null input gives "", and any exception also gives "". saveUser and updateUser store the
     * result in HrUser.pinyin.
     */
    public static String getChineseToPinYin(String str) {
        StringBuffer full_pinyin = new StringBuffer();
        try {
            if (StringUtils.isNotEmpty(str) && StringUtils.isNotBlank(str)) {
                
                char[] charArray = str.toCharArray();
                for (char c : charArray) {
                    
                    // For a non-Chinese character this returns null and the loop moves on; a
                    // character with several readings returns an array and only index 0 is used.
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
                    if (pinyins == null || pinyins.length <= 0) {
                        continue;
                    }
                    // 取第一个读音并去掉声调数字
                    String pinyinStr = pinyins[0]; 
                    // Removes the tone digits pinyin4j appends, e.g. "zhong1" becomes "zhong".
                    pinyinStr = pinyinStr.replaceAll("\\d*", "");
                    full_pinyin.append(pinyinStr);
                }
                
            }
            return full_pinyin.toString();
        }
        catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Renders the organisation page: the Tree helper receives the request and a one-element list
     * holding the root unit "0", and the page receives the requested unitId (defaulting to "0")
     * plus the root's name. The root unit must exist in HrCache, since its name is read without a
     * null check.
     */
    public ActionForward showHrInfo(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        String unitId = request.getParameter("unitId");
        
        if (StringUtils.isBlank(unitId)) {
            unitId = "0";
        }
        Tree tree = new Tree(request);

        List<HrUnit> unitTree = new ArrayList<HrUnit>();
        unitTree.add(HrCache.getInstance().getUnit("0")); // 加入根部门

        tree.setTreeNodes(unitTree);

        request.setAttribute("unitId",unitId);
        request.setAttribute("rootUnitName",HrCache.getInstance().getUnit("0").getFname());
        return mapping.findForward("showHrInfo");
    }
    
    /**
     * 部门信息
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showUnitInfo(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Fills the unit detail page: names of the report unit, the show-upper unit, the master
        // user and the master position; the show-children units with their masters' names; and the
        // unit's users who are not resigned. A blank unitId means the root "0". The unit itself is
        // always set as an attribute, but the forward is "showUnitInfo" only if the try block
        // below completes; otherwise it is "error".
        String unitId = request.getParameter("unitId");
        String returnUrl = "error";

        if (StringUtils.isBlank(unitId)) {
            unitId = "0";
        }

        // The unit must be in the cache; its getters are called directly below.
        HrUnit unit = HrCache.getInstance().getUnit(unitId);

        String reportUnitName = "";
        if (StringUtils.isNotBlank(unit.getReportUnitId())) {// 汇报部门
            HrUnit reportUnit = HrCache.getInstance().getUnit(
                    unit.getReportUnitId());
            reportUnitName = reportUnit == null ? "" : reportUnit.getFname();
        }
        request.setAttribute("reportUnitName", reportUnitName);

        String showUnitName = "";
        if (StringUtils.isNotBlank(unit.getShowUpperId())) {// 直属部门
            HrUnit showUnit = HrCache.getInstance().getUnit(
                    unit.getShowUpperId());
            showUnitName = showUnit == null ? "" : showUnit.getFname();
        }
        request.setAttribute("showUnitName", showUnitName);

        String masterUserName = "";
        if (StringUtils.isNotBlank(unit.getMasterUserId())) {// 主管名字
            // Wrapped separately so that a missing or failing master lookup leaves an empty name
            // instead of sending the page to "error".
            try {
                masterUserName = HrCache.getInstance().getUser(
                        unit.getMasterUserId()).getFname();
            }
            catch (Exception e) {
                masterUserName = "";
            }
        }
        request.setAttribute("masterUserName", masterUserName);
        HrProxy hrProxy = new HrProxy();
        try {

            String positionName = "";
            // This lookup is inside the outer try, so a failure here skips the children and users
            // and forwards to "error".
            if (StringUtils.isNotBlank(unit.getMasterPositionId())) {// 主管岗位
                HrPosition hrPosition = hrProxy.getPosition(unit
                        .getMasterPositionId());
                positionName = hrPosition.getFname();
            }
            request.setAttribute("positionName", positionName);

            // The wrapper declares four string properties; every getBean call below produces a
            // bean with exactly these, and getEntity yields the object put in the list the page
            // iterates.
            BeanWrapper beanWrapper = new BeanWrapper();
            beanWrapper.addStringProperty("fid");
            beanWrapper.addStringProperty("fcode");
            beanWrapper.addStringProperty("fname");
            beanWrapper.addStringProperty("masterUserName");
            // 下级部门
            List<HrUnit> childrenUnit = unit.getShowChildrenUnits();
            List _childrenUnit = new ArrayList();
            for (HrUnit childUnit : childrenUnit) {
                Bean bean = beanWrapper.getBean("ChildrenUnit");
                bean.setString("fid", childUnit.getFid());
                bean.setString("fcode", childUnit.getFcode());
                bean.setString("fname", childUnit.getFname());
                String userName = "";

                if (StringUtils.isNotBlank(childUnit.getMasterUserId())) {
                    HrUser masterUser = HrCache.getInstance().getUser(
                            childUnit.getMasterUserId());
                    userName = masterUser == null ? "" : masterUser.getFname();
                }

                bean.setString("masterUserName", userName);
                _childrenUnit.add(bean.getEntity());
            }
            request.setAttribute("childrenUnit", _childrenUnit);
            request.setAttribute("childrenUnitCount", _childrenUnit.size());
            // 用户

            List<HrUser> users = unit.getUsers();
            List<HrUser> usersNotDimission = new ArrayList<HrUser>();
            for (HrUser user : users) {
                try {
                	// A state of false marks a resigned user (resignUser sets it), so those users
                	// are left out; an exception for one user is logged and only that user is
                	// dropped.
                	if(!user.getState()){// 屏蔽已经离职员工
                		continue;
                	}else{
                		usersNotDimission.add(user);
                	}                	
                }
                catch (Exception e) {
                    e.printStackTrace(LogUtil.getErrorStream(log));
                }
            }

            request.setAttribute("users", usersNotDimission);
            request.setAttribute("usersCount", usersNotDimission.size());
            // Reached only after every lookup above succeeded.
            returnUrl = "showUnitInfo";
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        request.setAttribute("unit", unit);

        return mapping.findForward(returnUrl);
    }
    
    /**
     * 添加新部门
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward newUnit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Prepares the new-department form. The parent unit must exist in HrCache, and it is
        // offered as the default report unit. If positions cannot be loaded, the form gets an
        // empty list rather than failing.
        String parentId = request.getParameter("parentId");
        String parentUnitName = HrCache.getInstance().getUnit(parentId)
                .getFname();

        List<HrPosition> list = new ArrayList<HrPosition>();
        try {
            HrPositionProxy proxy = new HrPositionProxy();
            list = proxy.getAllPosition();

        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        request.setAttribute("reportUnitId", parentId);
        request.setAttribute("parentUnitName", parentUnitName);
        request.setAttribute("positionlist", list);
        return mapping.findForward("newUnit");
    }
    
    /**
     * 保存新的部门
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward saveUnit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Creates a department with a freshly generated id from the form fields. A code already in
        // use is rejected with "repeat" before anything is written. When a master user is given,
        // an active membership linking that user to the new unit is saved first, and the unit
        // itself is saved after. Both success and failure are recorded in the operation log under
        // the session user.
        String reportUnitId = request.getParameter("reportUnitId");// 汇报部门
        String showUnitId = request.getParameter("showUnitId");// 隶属部门
        String unitName = request.getParameter("unitName");
        String nickName = request.getParameter("nickName");
        String fcode = request.getParameter("fcode");
        String masterUserId = request.getParameter("masterUserId");// 主管id
        String positionId = request.getParameter("positionId");// 岗位id

        HrUnit unit = new HrUnit();
        unit.setFid(UUID.randomUUID().toString());
        unit.setFname(unitName);
        unit.setNickName(nickName);
        unit.setFcode(fcode);
        unit.setIsDel(false);
        unit.setMasterUserId(masterUserId);
        unit.setReportUnitId(reportUnitId);
        unit.setShowUpperId(showUnitId);
        unit.setMasterPositionId(positionId);

        HrProxy hrProxy = new HrProxy();
        try {
            // Checking the code first means a duplicate leaves no rows behind.
            boolean bl = hrProxy.isUnitOfExist(fcode);
            if (bl) {
                // "repeat" is a third reply, distinct from success and failed, so the client can
                // report a duplicate code specifically.
                ResponseUtil.write(response, "repeat");
                return null;
            }

            if (StringUtils.isNotBlank(masterUserId)) {
                // The unit id was generated just above, so this lookup concerns a unit that is not
                // yet saved; a membership is created unless an active one is found.
                HrUnitUser unitUser = hrProxy.getHrUnitUser(unit.getFid(),
                        masterUserId);
                if (unitUser == null || !unitUser.getIsUsed()) {// 加入主管信息
                    unitUser = new HrUnitUser();
                    unitUser.setFid(UUID.randomUUID().toString());
                    unitUser.setIsUsed(true);
                    unitUser.setPositionId(positionId);
                    unitUser.setStartDate(new Date());
                    unitUser.setUnitId(unit.getFid());
                    unitUser.setUserId(masterUserId);

                    hrProxy.saveHrUnitUser(unitUser);
                }

            }
            hrProxy.saveUnit(unit);
            ResponseUtil.writeSuccess(response);
            // Requires a "userId" attribute in the session, because toString is called on it
            // directly.
            OperateLogManager.addOperation(request.getSession().getAttribute(
                    "userId").toString(), "添加部门操作，部门名：" + unit.getFname(), true,
                    2);
        }
        catch (Exception e) {
            OperateLogManager.addOperation(request.getSession().getAttribute(
                    "userId").toString(), "添加部门操作，部门名：" + unit.getFname(), false,
                    2);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }

    /**
     * 编辑部门
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward editUnit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Prepares the edit form. With a blank unitId an empty HrUnit is used; otherwise the unit
        // comes from the cache. The page gets the unit's master name, report-unit name,
        // show-upper-unit name, all positions and the current master position. It always forwards
        // to "editUnit".
        String returnUrl = "error";
        String unitId = request.getParameter("unitId");
        HrUnit unit = new HrUnit();
        if (StringUtils.isNotBlank(unitId)) {
            unit = HrCache.getInstance().getUnit(unitId);
        }

        String parentUnitName = "";
        String showUpperUnitName = "";
        // When a master id is set, that user must be in the cache, since getFname is called on the
        // lookup result.
        String masterUserName = StringUtils.isBlank(unit.getMasterUserId()) ? ""
                : HrCache.getInstance().getUser(unit.getMasterUserId())
                        .getFname();

        // The root unit "0" is shown with empty report and show-upper names; other units must have
        // those referenced units present in the cache.
        if (!StringUtils.equals(unitId, "0")) {
            parentUnitName = StringUtils.isBlank(unit.getReportUnitId()) ? ""
                    : HrCache.getInstance().getUnit(unit.getReportUnitId())
                            .getFname();
            showUpperUnitName = StringUtils.isBlank(unit.getShowUpperId()) ? ""
                    : HrCache.getInstance().getUnit(unit.getShowUpperId())
                            .getFname();
        }

        List<HrPosition> list = new ArrayList<HrPosition>();
        try {
            HrPositionProxy proxy = new HrPositionProxy();
            list = proxy.getAllPosition();

        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        request.setAttribute("unit", unit);
        request.setAttribute("parentUnitName", parentUnitName);
        request.setAttribute("showUpperUnitName", showUpperUnitName);
        request.setAttribute("masterUserName", masterUserName);
        request.setAttribute("positionlist", list);
        request.setAttribute("curPositionId", unit.getMasterPositionId());

        returnUrl = "editUnit";

        return mapping.findForward(returnUrl);
    }
    
    /**
     * 保存修改的部门
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward updateUnit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Saves edits to an existing department. The code must not belong to another unit
        // (isUnitOfExist is given the unit's own id), otherwise "repeat" is returned. The cached
        // unit's fields are then overwritten from the request, the unit is updated, and an active
        // membership for the chosen master is added if none exists.
        String unitId = request.getParameter("unitId");
        String reportUnitId = request.getParameter("reportUnitId");// 汇报部门
        String showUnitId = request.getParameter("showUnitId");// 隶属部门
        String unitName = request.getParameter("unitName");
        String nickName = request.getParameter("nickName");
        String fcode = request.getParameter("fcode");
        String masterUserId = request.getParameter("masterUserId");// 主管id
        String positionId = request.getParameter("positionId");// 岗位id

        HrProxy hrProxy = new HrProxy();
        try {
            
            boolean bl = hrProxy.isUnitOfExist(fcode,unitId);
            if (bl) {
            	ResponseUtil.write(response, "repeat");
            	return null;
            }
            
        }
        catch (Exception e1) {

            // An exception in the duplicate check is only printed; the update continues.
            e1.printStackTrace();
        }
        HrUnit unit = new HrUnit();
        // The object is taken from the cache and every editable field below is replaced from the
        // request, including isDel reset to false; the unit must exist, or setFname fails outside
        // any try.
        unit = HrCache.getInstance().getUnit(unitId);

        unit.setFname(unitName);
        unit.setNickName(nickName);
        unit.setFcode(fcode);
        unit.setIsDel(false);
        unit.setMasterUserId(masterUserId);
        unit.setReportUnitId(reportUnitId);
        unit.setShowUpperId(showUnitId);
        unit.setMasterPositionId(positionId);

        try {

            // Here the unit is updated before the master membership is checked, the reverse of the
            // order in saveUnit.
            hrProxy.updateUnit(unit);
            if (StringUtils.isNotBlank(masterUserId)) {
                HrUnitUser unitUser = hrProxy.getHrUnitUser(unit.getFid(),
                        masterUserId);
                if (unitUser == null || !unitUser.getIsUsed()) {// 加入主管信息
                    unitUser = new HrUnitUser();
                    unitUser.setFid(UUID.randomUUID().toString());
                    unitUser.setIsUsed(true);
                    unitUser.setPositionId(positionId);
                    unitUser.setStartDate(new Date());
                    unitUser.setUnitId(unit.getFid());
                    unitUser.setUserId(masterUserId);

                    hrProxy.saveHrUnitUser(unitUser);
                }

            }
            ResponseUtil.writeSuccess(response);
            OperateLogManager.addOperation(request, "编辑部门操作，部门名："
                    + unit.getFname(), true, 2);
        }
        catch (Exception e) {
            OperateLogManager.addOperation(request, "编辑部门操作，部门名："
                    + unit.getFname(), false, 2);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }

    /**
     * 添加人员的页面
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward newUser(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Prepares the new-user form with positions, roles, users with no department, and account
        // groups. The forward is "newUser" only if all four loads succeed, otherwise "error". The
        // unit name and a new user id are set either way.
        String returnUrl = "error";
        String unitId = request.getParameter("unitId");
        HrProxy hrProxy = new HrProxy();
        HrPositionProxy positionProxy = new HrPositionProxy();
        HrRolerProxy rolerProxy = new HrRolerProxy();

        List<AuthorGroup> authorgroupList = new ArrayList<AuthorGroup>();
        try {
            List<HrPosition> positions = positionProxy.getAllPosition();
            request.setAttribute("positions", positions);

            List<HrRoler> rolers = rolerProxy.getAllRoler();
            request.setAttribute("rolers", rolers);

            List<HrUser> noDistributeUsers = hrProxy.getNoDistributeUser();
            request.setAttribute("noDistributeUsers", noDistributeUsers);

            AccountProxy accountProxy = new AccountProxy();
            authorgroupList = accountProxy.getAllAccountGroup();
            returnUrl = "newUser";

        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        // Outside the try block, so unitId must name a cached unit.
        String unitName = HrCache.getInstance().getUnit(unitId).getFname();
        request.setAttribute("unitName", unitName);
        request.setAttribute("unitId", unitId);
        // The new user's id is generated here and submitted back as "fid", so saveUser uses this
        // value as the user's id.
        request.setAttribute("fid", UUID.randomUUID().toString());

        request.setAttribute("authorgroupList", authorgroupList);

        return mapping.findForward(returnUrl);
    }
    
    /**
     * 保存新用户信息
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward saveUser(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Creates a user from the form together with four related records: an HrUserExt flagged
        // isfirst, a membership in unitId starting at the submitted start date, an account with a
        // fixed initial password, and optional group memberships. The writes happen in this order:
        // extension, group rows, then saveNewUser with the user, membership, account and the unit
        // if the user is its master. A default collect catalog is then added in the knowledge
        // module.
        HrUser user = new HrUser();
        HrUserExt userExt = new HrUserExt();
        try {

            String fid = request.getParameter("fid");
            String unitId = request.getParameter("unitId");
            // 人员信息参数
            String userName = request.getParameter("userName");
            String userNo = request.getParameter("userNo");
            String positionId = request.getParameter("positionId");
            String rolerId = request.getParameter("rolerId");
            String sex = request.getParameter("sex");
            String ethnic = request.getParameter("ethnic");
            String officePhone = request.getParameter("officePhone");
            String birthday = request.getParameter("birthday");
            String familyAddress = request.getParameter("familyAddress");
            String idCard = request.getParameter("idCard");
            String mobilePhone = request.getParameter("mobilePhone");
            String familyPhone = request.getParameter("famillyPhone");
            String email = request.getParameter("email");
            String accountCode = request.getParameter("account");// 账号
            String groupIds = request.getParameter("groupIds"); // 用户组
            String extraInfo = request.getParameter("extraInfo");
            String startDate = request.getParameter("startDate");
            // Only the exact value "1" makes the user the unit's master.
            boolean isMaster = "1".equals(request.getParameter("isMaster"));

            // 人员信息
            user.setBirthday(birthday);
            user.setEmail(email);
            user.setFid(fid);
            user.setEthnic(ethnic);
            user.setExtraInfo(extraInfo);
            user.setFamilyPhone(familyPhone);
            user.setFname(userName);
            user.setFamilyAddress(familyAddress);
            user.setIdCard(idCard);
            user.setMobilePhone(mobilePhone);
            user.setOfficePhone(officePhone);
            user.setRolerId(rolerId);
            user.setSex(sex);
            user.setState(true);
            user.setUserNo(userNo);
            user.setPinyin(getChineseToPinYin(userName));

            // 用户部门信息
            HrUnitUser unitUser = new HrUnitUser();
            unitUser.setFid(UUID.randomUUID().toString());
            unitUser.setIsUsed(true);
            unitUser.setPositionId(positionId);
            // Parsed with the pattern(s) in Constants.simpleDateFormate; a missing or unparsable
            // date throws here, before any record is saved, and the request ends as failed.
            unitUser.setStartDate(DateUtils.parseDate(startDate,
                    Constants.simpleDateFormate));
            unitUser.setUnitId(unitId);
            unitUser.setUserId(user.getFid());

            // 人员扩展信息
            userExt.setFid(UUID.randomUUID().toString());
            userExt.setUserId(user.getFid());
            userExt.setIsfirst(true);
            // 保存人员扩展信息
            UserSetProxy usersetproxy = new UserSetProxy();
            // This is the first record written; everything after it runs only once it is stored.
            usersetproxy.saveHrUserExt(userExt);
            // 账号信息
            AccountBase account = new AccountBase();
            String accountId = UUID.randomUUID().toString();
            
            account.setFid(accountId);
            account.setAccount(accountCode);
            // The same fixed initial password string is stored for every new account.
            account.setPasswd("MDAwMDAw");// 初始密码
            // 检查激活的账户数
            if (E3Server.getInstance().getRegister().checkAccountsLimit()) {                
                account.setState(1);
            }else{
                account.setState(2);
            }
            account.setUserId(user.getFid());
            // 保存用户组信息
            if(StringUtils.isNotBlank(groupIds)&&groupIds.length()>1){
            	String[] group = groupIds.substring(0, groupIds.length()-1).split(",");
	            List<AuthorGroupUser> list = new ArrayList<AuthorGroupUser>();
	            for(int i = 0; i < group.length; i ++){
	            	AuthorGroupUser authorGroupUser = new AuthorGroupUser();
	            	authorGroupUser.setFid(UUID.randomUUID() + "");
	            	authorGroupUser.setGroupId(group[i]);
	            	authorGroupUser.setUserId(user.getFid());
	            	
	            	list.add(authorGroupUser);
	            }
	            
	            AccountProxy accountProxy = new AccountProxy();
	            accountProxy.saveAuthorGroupPower(list);	
            }
            

            // 部门主管信息
            HrUnit unit = null;
            // Otherwise unit stays null and saveNewUser receives null for it; when set, the cached
            // unit's master is changed before it is passed in.
            if (isMaster) {
                unit = HrCache.getInstance().getUnit(unitId);
                unit.setMasterUserId(user.getFid());
            }
            
            // 保存人员信息
            HrProxy hrProxy = new HrProxy();            
            hrProxy.saveNewUser(user, unitUser, account, unit);
            
            KnowledgeProxy proxy = new KnowledgeProxy();                        
            // Runs only after saveNewUser returned, so the catalog is created for a stored user.
            proxy.addDefaultCollectCatalog(user.getFid());
            
            OperateLogManager.addOperation(request.getSession().getAttribute(
                    "userId").toString(), "添加一个新用户，用户名："+user.getFname(), true, 2);
            ResponseUtil.writeSuccess(response);
        }
        catch (Exception e) {
            OperateLogManager.addOperation(request.getSession().getAttribute(
                    "userId").toString(), "添加一个新用户，用户名："+user.getFname(), false, 2);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }

        return null;
    }
    /**
     * 为未分配人员选择部门并保存
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward saveNoDistributeUser(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Assigns a user from the "no department" list to a unit. A new active membership is
        // built, starting now. If the user's state is false it is set back to true and the user is
        // updated. The membership is then saved and every account found for the user is set to
        // state 2. The method declares Exception, but the work below is caught and reported as
        // failed.
        String unitId = request.getParameter("unitId");
        String userId = request.getParameter("userId");// 弹出人员id
        String positionId = request.getParameter("positionId");
        // 用户部门信息
        HrUnitUser unitUser = new HrUnitUser();
        unitUser.setFid(UUID.randomUUID().toString());
        unitUser.setIsUsed(true);
        unitUser.setPositionId(positionId);
        unitUser.setStartDate(new Date());
        unitUser.setUnitId(unitId);
        unitUser.setUserId(userId);

        HrProxy proxy = new HrProxy();
        AccountProxy accountProxy = new AccountProxy();
        try {
            HrUser user = HrCache.getInstance().getUser(userId);
            // The user must be in the cache; getState is called on the lookup result.
            if (!user.getState()) {// 原有的人员从未分配中选择,并将其状态设置为正常
                user.setState(true);
                proxy.updateUser(user);
            }

            proxy.saveUnitUser(unitUser);
            List<AccountBase> accounts = accountProxy
                    .getAccountByUserId(unitUser.getUserId());// 激活账号
            for (AccountBase account : accounts) {
                // Applied to each account returned for the user.
                accountProxy.setAccountState(account.getFid(), 2);
            }

            OperateLogManager.addOperation(request, "为未分配人员选择部门并保存:"
                    + HrCache.getInstance().getUser(userId).getFname(), true, 2);
            ResponseUtil.writeSuccess(response);
            return null;
        }
        catch (Exception e) {
            // The log text repeats the cache lookup, so on failure the user must still be cached
            // for the log entry to be written.
            OperateLogManager.addOperation(request, "为未分配人员选择部门并保存:"
                    + HrCache.getInstance().getUser(userId).getFname(), false, 2);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }
    /**
     * 为已分配选择部门并保存
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward saveOtherUser(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Places several users in one unit with one position. otherIds is a comma-separated list
        // of user ids. Each user with an active membership in the unit has that membership's
        // position changed. Every other user gets a new active membership starting now. Changes go
        // in two batches, updates first, then inserts.
        String unitId = request.getParameter("unitId");
        String otherIds = request.getParameter("otherIds");// 人员id
        String positionId = request.getParameter("positionId");
        // 更新岗位信息
        HrProxy proxy = new HrProxy();
        // Default empty array: a blank otherIds loops zero times and the call still reports
        // success.
        String[] ids = new String[] {};
        if (StringUtils.isNotBlank(otherIds)) {
            ids = otherIds.split(",");
        }

        // 新增 用户部门信息
        List<HrUnitUser> list = new ArrayList<HrUnitUser>();

        // 更新 用户部门信息
        List<HrUnitUser> listPosition = new ArrayList<HrUnitUser>();
        for (int i = 0; i < ids.length; i++) {
            // These lookups run outside the try, so an exception here leaves the method through
            // its throws clause instead of producing a failed reply.
            HrUnitUser unitUser = proxy.getHrUnitUser(unitId, ids[i]);
            HrUnitUser unitUserAdd = null;
            // Example: with users u1 active in the unit, u2 with only an inactive row, and u3 with
            // no row, u1 is updated, while u2 and u3 each get a new row; u2's inactive row is left
            // as it is.
            if (unitUser != null && unitUser.getIsUsed()) {// 存在数据并且为有效
                unitUser.setPositionId(positionId);
                listPosition.add(unitUser);
            }
            else if ((unitUser != null && !unitUser.getIsUsed())
                    || (unitUser == null)) {// 存在数据但为无效，或不存在数据
                if (unitUser == null || !unitUser.getIsUsed()) {
                    unitUserAdd = new HrUnitUser();
                    unitUserAdd.setFid(UUID.randomUUID().toString());
                    unitUserAdd.setIsUsed(true);
                    unitUserAdd.setPositionId(positionId);
                    unitUserAdd.setStartDate(new Date());
                    unitUserAdd.setUnitId(unitId);
                    unitUserAdd.setUserId(ids[i]);

                }
                if (unitUserAdd != null) {
                    list.add(unitUserAdd);
                }

            }

        }

        try {
            // Empty batches are skipped, so each proxy call only receives non-empty lists.
            if (listPosition.size() > 0) {
                proxy.updateUnitUser(listPosition);
            }

            if (list.size() > 0) {
                proxy.saveUnitUser(list);
            }

            OperateLogManager.addOperation(request, "为已分配人员选择部门并保存。", true, 2);
            ResponseUtil.writeSuccess(response);
        }
        catch (Exception e) {

            OperateLogManager.addOperation(request, "为已分配人员选择部门并保存:", false, 2);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }
    /**
     * 查看人员信息
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showUserInfo(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Fills the read-only user page with the cached user, work experience, position name from
        // the membership in unitId, role name, and attachments stored under the key userId
        // followed by "card". It always forwards to "showUserInfo". An exception at any step in
        // the try skips the steps after it, leaving their defaults; for instance, a failed
        // position lookup also leaves the attachment list empty.
        String returnUrl = "error";
        String userId = request.getParameter("userId");
        String unitId = request.getParameter("unitId");
        List list = new ArrayList();
        HrPositionProxy proxy = new HrPositionProxy();
        HrUnitUser unitUser = new HrUnitUser();
        HrUser user = HrCache.getInstance().getUser(userId);
        HrProxy hrProxy = new HrProxy();
        UploadProxy ud=new UploadProxy();
        List<AccessoryBase> coordinatorAnswerList = new ArrayList<AccessoryBase>();
        String positionName = "";
        String roleName = "";

        try {
            list = proxy.getUserWorkExperience(user);
            unitUser = hrProxy.getHrUnitUser(unitId, userId);

            if (StringUtils.isNotBlank(unitUser.getPositionId())) {
                positionName = new HrPositionProxy().getPositionById(
                        unitUser.getPositionId()).getFname();
            }

            if (user.getRoler() != null) {
                roleName = user.getRoler().getFname();
            }
            
            // Attachments are looked up by the user id with the literal suffix "card"; editUser
            // uses the same key.
            coordinatorAnswerList =ud.getAccessorys(userId + "card");

        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        request.setAttribute("user", user);
        request.setAttribute("coordinatorAnswerList", coordinatorAnswerList);
        request.setAttribute("worklist", list);
        request.setAttribute("roleName", roleName);
        request.setAttribute("positionName", positionName);
        returnUrl = "showUserInfo";
        return mapping.findForward(returnUrl);
    }
    
    /**
     * 返回主页面
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showSelectBox(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Opens the person picker. The tree is rooted at unit "0". unitIds limits the choice: a
        // known user other than "admin" (case-insensitive) gets the comma-joined ids of their own
        // units, while "admin" or an unknown user gets "0". The alone flag is passed on as a query
        // string.
        Tree tree = new Tree(request);

        List<HrUnit> unitTree = new ArrayList<HrUnit>();
        unitTree.add(HrCache.getInstance().getUnit("0")); // 加入根部门

        tree.setTreeNodes(unitTree);
        // new Boolean(String) is true only for "true" in any case; a missing or other value gives
        // false, so the path always carries "?alone=true" or "?alone=false".
        boolean alone = new Boolean(request.getParameter("alone"));
        String userId = RequestUtil.getUserId(request);
        HrUser user = HrCache.getInstance().getUser(userId);
        if (user != null) {
            // 只是管理员才可以查询所有人
            if (!StringUtils.equalsIgnoreCase("admin", userId))// 员工
            {
                // 只需要返回自己或者自己部门下的人的信息
                Set<HrUnit> units = user.getUnits();
                StringBuffer unitIds = new StringBuffer();
                int idx = 0;
                for (HrUnit unit : units) {
                    unitIds.append(unit.getFid());
                    // The counter adds a comma after every element but the last, e.g. units A and
                    // B give "A,B"; the order follows the set's iteration, and a user with no
                    // units gets an empty value.
                    if (++idx < units.size()) {
                        unitIds.append(",");
                    }
                }
                // Stored as the StringBuffer itself, not a String.
                request.setAttribute("unitIds", unitIds);
            }
            else {
                // 返回所有部门
                request.setAttribute("unitIds", "0");
            }
        }
        else {
            // 返回所有部门
            request.setAttribute("unitIds", "0");
        }
        ActionForward oldForword = mapping.findForward("showSelectBox");
        // A new forward is built because the mapping's configured forward is shared by all
        // requests; only its path gains the query string and its name is copied.
        ActionForward newForward = new ActionForward();
        newForward.setPath(oldForword.getPath() + "?alone=" + alone);
        newForward.setName(oldForword.getName());
        return newForward;
    }
   
    /**
     * 通过部门获取用户
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getUnitUser(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Returns JSON for the users of one or more units, giving userId, userName and userNo,
        // sorted by userNo and excluding resigned users. With showAll "0" each unit's own users
        // from the cache are used; otherwise getSubUnitUser supplies them. StringUtils.split drops
        // empty tokens, so "a,,b" yields two ids. A missing unitId yields null and fails outside
        // the try, so the parameter is required.
        String[] unitIds = StringUtils.split(request.getParameter("unitId"),
                ",");
        String showAll = request.getParameter("showAll");
        // Users reached through several units are collected in a HashSet, so entries that are
        // equal under HrUser's equals are written once.
        Set<HrUser> users = new HashSet<HrUser>();
        List<DynaBean> beanUsers = new ArrayList<DynaBean>();
        HrProxy hrProxy = new HrProxy();
        for (String unitId : unitIds) {
            if ("0".equals(showAll)) {
                HrUnit unit = HrCache.getInstance().getUnit(unitId);
                users.addAll(unit.getUsers());
            }
            else {
                users.addAll(hrProxy.getSubUnitUser(unitId));
            }
        }
        beanUsers = new ArrayList<DynaBean>(users.size());
        BeanWrapper wrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {"userId",
                "userName", "userNo"});
        try {
            for (HrUser user : users) {
            	if(!user.getState()){// 过滤掉已经离职的人员
            		continue;
            	}else{
                Bean beanUser = wrapper.getBean("user");
                beanUser.setString("userId", user.getFid());
                beanUser.setString("userName", user.getFname());
                beanUser.setString("userNo", user.getUserNo());

                beanUsers.add(beanUser.getEntity());
                }
            }
            // Sorting happens on the built beans, after resigned users were filtered out.
            beanUsers = Sort.sort(beanUsers, "userNo");
            ResponseUtil.write(response, BeanWrapperUtil.bean2Json(beanUsers,
                    wrapper));
            return null;
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }

    /**
     * 返回主页面
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showUnitSelectBox(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // Opens the department picker with the tree rooted at unit "0". The session must hold
        // "userId". An unknown user gets unitIds "0". A known user instead gets unitId set to the
        // first unit their set yields, or "" if they have none. These are two different attribute
        // names for the two cases.
        String returnUrl = "error";

        Tree tree = new Tree(request);

        List<HrUnit> unitTree = new ArrayList<HrUnit>();
        unitTree.add(HrCache.getInstance().getUnit("0")); // 加入根部门

        tree.setTreeNodes(unitTree);
        String userId = request.getSession().getAttribute("userId").toString();
        HrUser user = HrCache.getInstance().getUser(userId);

        if (user == null) {// 如果用户为空，直接返回根部门
            request.setAttribute("unitIds", "0");
        }
        else {// 员工，取第一个所在部门
            Set<HrUnit> units = user.getUnits();
            String unitId = "";
            int indx = 0;
            Iterator iterator = units.iterator();
            // Which unit counts as first depends on the set's iteration order.
            if (iterator.hasNext()) {
                HrUnit hrUnit = (HrUnit) iterator.next();
                unitId = hrUnit.getFid();
            }
            request.setAttribute("unitId", unitId);
        }
        returnUrl = "showUnitSelectBox";
        return mapping.findForward(returnUrl);
    }
    /**
     * 获取部门
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getChildrenUnit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Returns JSON for units (id, name, nickname, code), sorted by code. With no unitId it
        // lists every unit in the cache's map. With showAll "0" it lists the unit's direct report
        // children, or none if the unit is not cached. Otherwise it lists all report descendants
        // through getChildrenAllUnit. An exception writes failed.
        String unitId = request.getParameter("unitId");
        String showAll = request.getParameter("showAll");

        List<HrUnit> units = new ArrayList<HrUnit>();
        List<DynaBean> beanUnits = new ArrayList<DynaBean>(units.size());

        BeanWrapper wrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {"unitId",
                "unitName", "nickName", "unitCode"});
        try {
            // Equivalent to a blank check: a missing or blank unitId lists everything.
            if(!StringUtils.isNotBlank(unitId)){
            	Map<String,HrUnit> unitMap = HrCache.getInstance().getUnitMap();
            	for(HrUnit _unit:unitMap.values()){
            		units.add(_unit);
            	}
            }else{
            	HrUnit hrUnit=HrCache.getInstance().getUnit(unitId);
                if (StringUtils.equals("0", showAll)) {
                    if (hrUnit != null) {
                        units = hrUnit.getReportChildrenUnits();
                    }
                }
                else {
                    // An uncached unitId gives a null unit here; the resulting exception is caught
                    // and a failed reply is written.
                    getChildrenAllUnit(hrUnit, units);
                }
            }
            // 返回部门添加
            for (HrUnit hrUnit : units) {
                Bean unitBean = wrapper.getBean("Unit");
                unitBean.setString("unitId", hrUnit.getFid());
                unitBean.setString("unitName", hrUnit.getFname());
                unitBean.setString("nickName", hrUnit.getNickName());
                unitBean.setString("unitCode", hrUnit.getFcode());
                beanUnits.add(unitBean.getEntity());
            }

            beanUnits = Sort.sort(beanUnits, "unitCode");

            ResponseUtil.write(response, BeanWrapperUtil.bean2Json(beanUnits,
                    wrapper));
            return null;
        }
        catch (Exception e) {
            ResponseUtil.writeFailed(response);
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Appends a unit's report descendants depth-first in pre-order. For example, with children A
     * (which has child A1) and B, the list becomes A, A1, B. It descends only when getChildren()
     * is non-empty, and then walks getReportChildrenUnits(). The report links must not form a
     * cycle, or the recursion never ends. The unit passed in must not be null.
     */
    private void getChildrenAllUnit(HrUnit unit, List<HrUnit> units)
    {
    	
          if (unit.getChildren() != null && unit.getChildren().size() > 0)
          {
            for (HrUnit childUnit : unit.getReportChildrenUnits())
            {
              units.add(childUnit);
              getChildrenAllUnit(childUnit, units);
            }
          }
     }
    /**
     * 人员离职操作
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward resignUser(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        // Ends a user's membership in a unit and, if it was their only membership, resigns the
        // user. The membership is found by unitId and userId, or by unitUserId, which takes
        // precedence and overwrites both ids. With a resignTime the membership gets that end date
        // and is made inactive. The reply is JSON whose isMaster flag tells whether the user was
        // the unit's master, in which case the master is cleared.
        String userId = request.getParameter("userId");
        // 这个部门ID是离职时从父部门中将其删除的部门
        String unitId = request.getParameter("unitId");
        String unitUserId = request.getParameter("unitUserId");
        String resignTime = request.getParameter("resignTime");
        HrProxy proxy = new HrProxy();
        HrUnitUser unitUser = new HrUnitUser();// 部门用户信息
        List<HrUnitUser> list = new ArrayList<HrUnitUser>();
        List<AccountBase> accountList = new ArrayList<AccountBase>();

        AccountProxy accountProxy = new AccountProxy();
        try {
        	//如果用户ID不为空并且该用户ID已分配部门
            if (StringUtils.isNotBlank(userId)&&StringUtils.isNotBlank(unitId)) {                
                unitUser = proxy.getHrUnitUser(unitId, userId);
            }
            //如果部门成员ID不为空
            if (StringUtils.isNotBlank(unitUserId)) {
                // Overrides any membership found by the pair above, and from here on userId and
                // unitId come from this record.
                unitUser = proxy.getHrUnitUser(unitUserId);
                userId = unitUser.getUserId();
                unitId = unitUser.getUnitId();
            }
            // This count is read before this membership is changed; exactly one entry means the
            // user is resigned entirely below.
            list = proxy.getHrUnitUserByUserId(userId);
            if (StringUtils.isNotBlank(resignTime)) {
                Date resignDate = new Date();
                resignDate = new java.text.SimpleDateFormat("yyyy-MM-dd")
                        .parse(resignTime);
                Date StartDate = new Date();
                // A copy of the start date is compared; when the membership has none, the current
                // time is used instead.
                StartDate = unitUser.getStartDate() == null ? null : new Date(unitUser.getStartDate().getTime());               
                if (StartDate == null) {
                    StartDate = new Date();
                }
                // Date.compareTo returns 1 when the start is later. For example, a start on the
                // 10th and a resignation on the 1st is rejected. resignTime parses to midnight, so
                // a start date that carries a time of day later on the resignation day is rejected
                // too.
                if (StartDate.compareTo(resignDate) == 1) {// 比较两个日期大小，离职时间小于分配部门时间则无效
                    ResponseUtil.writeFailed(response);
                    return null;
                }

                unitUser.setEndDate(resignDate);// 离职时间
                unitUser.setIsUsed(false);// 无效
            }

            // Without resignTime the membership stays active, but a user with a single membership
            // is still marked resigned here.
            if (list.size() == 1) {
                HrUser user = HrCache.getInstance().getUser(userId);
                user.setState(false);// 将其设置成离职用户                
                proxy.updateUser(user);
                //如果被用户属于多部门则不禁用该账户对应的组并设置其为无效失败
                accountList = accountProxy.getUserAccounts(userId);
                if (accountList.size() > 0) {
                    List<AccountBase> _list=new ArrayList<AccountBase>();
                    for (AccountBase accountBase : accountList) {
                        // Every account of the user gets state 0 and both use flags cleared, then
                        // they are saved in one forbidAccounts call.
                        accountBase.setState(0);// 无效账号该用户ID的账号
                        accountBase.setUseMobile(false);
                        accountBase.setUseSpark(false);
                        _list.add(accountBase);
                    }
                    accountProxy.forbidAccounts(_list);
                }               
            }
            // Saved whether or not resignTime changed it.
            proxy.updateUnitUser(unitUser);        

            JsonResult jsResult = new JsonResult();
            FormValue formValue = new FormValue();            
            // The unit is read through the proxy rather than the cache to compare its master with
            // this user.
            HrUnit unit = proxy.getHrUnitById(unitId);
            log.debug("unitId : " + unit.getFid() + ";masterUserId : " + unit.getMasterUserId());
            log.debug("userId : " + userId);
            if (StringUtils.equals(unit.getMasterUserId(), userId)) {//部门主管                
                formValue.addValue("isMaster", true);
                unit.setMasterUserId(null);//将主管设置为空
                proxy.updateUnit(unit);
            }
            else {//主管为其他人
                formValue.addValue("isMaster", false);
            }
            jsResult.setFormValue(formValue);
            OperateLogManager.addOperation(request, "人员离职 ：" + HrCache.getInstance().getUser(userId).getFname() + " 时间："+ resignTime, true, 2);
            ResponseUtil.write(response, jsResult.toJsonString());
        }
        catch (Exception e) {
            OperateLogManager.addOperation(request, "人员离职 ：" + HrCache.getInstance().getUser(userId).getFname() + " 时间："+ resignTime, false, 2);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }

    /**
     * 编辑人员信息页面
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward editUser(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Prepares the user edit form. The user and unit come from the cache when their ids are
        // given, and empty objects are used when they are not. The page also gets positions,
        // roles, the membership's position and start date, and the card attachments. isMaster is
        // set to the yes or no label depending on whether the unit's master is this user. It
        // always forwards to "editUser".
        String returnUrl = "error";
        String userId = request.getParameter("userId");
        String unitId = request.getParameter("unitId");

        HrUser user = new HrUser();
        HrUnit unit = new HrUnit();
        if (StringUtils.isNotBlank(userId)) {
            user = HrCache.getInstance().getUser(userId);
        }
        if (StringUtils.isNotBlank(unitId)) {
            unit = HrCache.getInstance().getUnit(unitId);
        }

        List<HrPosition> list = new ArrayList<HrPosition>();
        List<HrRoler> roler = new ArrayList<HrRoler>();
        HrUnitUser unitUser = new HrUnitUser();
        UploadProxy ud=new UploadProxy();
        List<AccessoryBase> coordinatorAnswerList = new ArrayList<AccessoryBase>();

        try {
            HrPositionProxy proxy = new HrPositionProxy();
            list = proxy.getAllPosition();
            HrRolerProxy rolerProxy = new HrRolerProxy();

            roler = rolerProxy.getAllRoler();

            HrProxy hrProxy = new HrProxy();
            // An exception in any earlier step of this block leaves unitUser as the empty object
            // created above, so positionId and startDate then come out null.
            unitUser = hrProxy.getHrUnitUser(unitId, userId);
            
            coordinatorAnswerList =ud.getAccessorys(userId + "card");
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        // 判断是否为部门主管
        String isMaster = "否";
        if (unit != null && StringUtils.equals(unit.getMasterUserId(), userId)) {
            isMaster = "是";
        }
        request.setAttribute("user", user);
        request.setAttribute("coordinatorAnswerList", coordinatorAnswerList);
        request.setAttribute("unitId", unit == null ? null : unit.getFid());
        request.setAttribute("unitName", unit == null ? null : unit.getFname());
        request.setAttribute("positions", list);
        request.setAttribute("rolers", roler);
        request.setAttribute("isMaster", isMaster);
        request.setAttribute("positionId", unitUser.getPositionId());
        request.setAttribute("rolerId", user.getRolerId());
        String startDate = null;
        // format(null) throws; the empty catch leaves startDate null when the membership has no
        // start date.
        try {
            startDate = (new java.text.SimpleDateFormat("yyyy-MM-dd"))
                    .format(unitUser.getStartDate());
        }
        catch (Exception e) {
        }

        request.setAttribute("startDate", startDate);
        returnUrl = "editUser";
        return mapping.findForward(returnUrl);
    }

    /**
     * 修改人员信息
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward updateUser(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Saves edits to a user and their membership. The cached user's fields are overwritten and
        // their state is forced to true. The membership in oldUnitId gets the new position and
        // start date, and its unit id is set to unitId, which moves it when the unit changed.
        // Master links are adjusted, then the user, the membership and each touched unit are
        // updated in that order.
        HrUser user = new HrUser();
        HrUnitUser unitUser = new HrUnitUser();

        HrProxy hrProxy = new HrProxy();
        HrUnit unit = new HrUnit();
        HrUnit oldunit = new HrUnit();
        try {
            String userId = request.getParameter("userId");
            String unitId = request.getParameter("unitId");
            String oldUnitId = request.getParameter("oldUnitId");

            // 人员信息参数
            String userName = request.getParameter("userName");
            String userNo = request.getParameter("userNo");
            String positionId = request.getParameter("positionId");
            String rolerId = request.getParameter("rolerId");
            String sex = request.getParameter("sex");
            String ethnic = request.getParameter("ethnic");
            String officePhone = request.getParameter("officePhone");
            String birthday = request.getParameter("birthday");
            String familyAddress = request.getParameter("familyAddress");
            String idCard = request.getParameter("idCard");
            String mobilePhone = request.getParameter("mobilePhone");
            String familyPhone = request.getParameter("famillyPhone");
            String email = request.getParameter("email");
            String extraInfo = request.getParameter("extraInfo");
            String startDate = request.getParameter("startDate");
            boolean isMaster = "1".equals(request.getParameter("isMaster"));

            // A blank userId is rejected before anything is changed.
            if (StringUtils.isBlank(userId)) {
                ResponseUtil.writeFailed(response);
                return null;
            }
            user = HrCache.getInstance().getUser(userId);

            // 人员信息
            user.setBirthday(birthday);
            user.setEmail(email);
            user.setEthnic(ethnic);
            user.setExtraInfo(extraInfo);
            user.setFamilyPhone(familyPhone);
            user.setFname(userName);
            user.setFamilyAddress(familyAddress);
            user.setIdCard(idCard);
            user.setMobilePhone(mobilePhone);
            user.setOfficePhone(officePhone);
            user.setRolerId(rolerId);
            user.setSex(sex);
            user.setState(true);
            user.setUserNo(userNo);
            user.setPinyin(getChineseToPinYin(userName));
            unitUser = hrProxy.getHrUnitUser(oldUnitId, userId);
            unitUser.setPositionId(positionId);
            // startDate must be yyyy-MM-dd; a missing or bad value throws here, before any update
            // call, and a failed reply is written.
            unitUser.setStartDate(new SimpleDateFormat("yyyy-MM-dd")
                            .parse(startDate));
            unitUser.setUnitId(unitId);

            // oldUnitId must be present, since equals is called on it. If the user stays in the
            // same unit, ticking isMaster sets them as master, and unticking does not clear an
            // existing master link.
            if (oldUnitId.equals(unitId)) {
                // 未修改此人所在的部门,还是在原来的部门中
                unit = HrCache.getInstance().getUnit(oldUnitId);
                if (isMaster) {
                    unit.setMasterUserId(userId);
                }

            }
            else {
                // 修改了此人所在的部门，要将原部门中此人的主管信息取消
                if (isMaster) {// 选中要修改的部门中设置此人为主管
                    unit = HrCache.getInstance().getUnit(unitId);
                    unit.setMasterUserId(userId);
                }

                oldunit = HrCache.getInstance().getUnit(oldUnitId);
                // When the user moves, the old unit's master is cleared only if it is this user
                // (compared case-insensitively), and it is set to "" rather than null.
                if (StringUtils
                        .equalsIgnoreCase(oldunit.getMasterUserId(), userId)) {
                    // 将原要修改的部门中此人的主管信息取消
                    oldunit.setMasterUserId("");
                }
            }

            hrProxy.updateUser(user);
            hrProxy.updateUnitUser(unitUser);
            // The placeholder units created at the top are skipped when they were never replaced
            // by a cached unit.
            if (unit.getFid() != null) {
                hrProxy.updateUnit(unit);
            }
            if (oldunit.getFid() != null) {
                hrProxy.updateUnit(oldunit);
            }
            OperateLogManager.addOperation(request, "更新人员信息 ："
                    + HrCache.getInstance().getUser(unitUser.getUserId())
                            .getFname(), true, 2);
            ResponseUtil.writeSuccess(response);
        }
        catch (Exception e) {
            // The log message itself does a cache lookup that can fail; that failure is ignored so
            // the failed reply is still written.
            try {
                OperateLogManager
                        .addOperation(request, "更新人员信息 ："
                                + HrCache.getInstance().getUser(
                                        unitUser.getUserId()).getFname(),
                                false, 2);
            }
            catch (Exception e1) {
            }
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return null;
    }

    /**
     * 删除部门及其下的子部门
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward delUnit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Soft-deletes a department with all of its report descendants: each is flagged isDel,
        // every membership in them is flagged unused, and both lists go to delUnits in one call.
        // The success or failed reply follows that call's boolean result. A blank unitId is logged
        // and rejected at once.
        String unitId = request.getParameter("unitId");
        if (StringUtils.isBlank(unitId)) {
            OperateLogManager.addOperation(request, "删除部门及子部门失败，部门不存在。", false,2);
            ResponseUtil.writeFailed(response);
            return null;
        }
        // 将整个部门标记为删除状态
        HrUnit unit = new HrUnit();
        unit = HrCache.getInstance().getUnit(unitId);
        unit.setIsDel(true);

        List<HrUnit> list = new ArrayList<HrUnit>();
        // Descendants come first and the unit itself is appended last. For example, unit U with
        // child C and grandchild G gives C, G, U.
        getChildrenAllUnit(HrCache.getInstance().getUnit(unitId), list);
        List<HrUnit> delList = new ArrayList<HrUnit>();
        for (HrUnit hrUnit : list) {// 子部门
            hrUnit.setIsDel(true);
            delList.add(hrUnit);
        }
        delList.add(unit);
        HrProxy hrProxy = new HrProxy();
        List<HrUnitUser> hrUnitUserList = new ArrayList<HrUnitUser>();
        try {
            for (HrUnit delUnit : delList) {
                hrUnitUserList.addAll(hrProxy.getHrUnitUserByUnitId(delUnit.getFid()));
            }

            List<HrUnitUser> _hrList = new ArrayList<HrUnitUser>();
            for (HrUnitUser hrUnitUser : hrUnitUserList) {
                // Memberships are only marked unused; their end dates are not set here.
                hrUnitUser.setIsUsed(false);
                _hrList.add(hrUnitUser);
            }

            boolean result=false;
            if(delList.size()>0){
            	result=hrProxy.delUnits(delList, _hrList);
            } 
            if(result){
            	OperateLogManager.addOperation(request, "删除部门 ：" + unit.getFname()+ "及子部门", true, 2);
	            ResponseUtil.writeSuccess(response);
            }
            else{
            	OperateLogManager.addOperation(request, "删除部门 ：" + unit.getFname()+ "及子部门", false, 2);
	            ResponseUtil.writeFailed(response);
            }
            
        }
        catch (Exception e) {
            OperateLogManager.addOperation(request, "删除部门 ：" + unit.getFname()
                            + "及子部门", false,2);
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return null;
    }

    /**
     * 判断工号是否存在
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward checkUserNo(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Validates an employee number for the user form. The number passes when no user has it,
        // or when exactly one user has it and it equals, case-insensitively, the number of the
        // user being edited. With a blank userId the comparison is against an empty HrUser, so any
        // existing holder fails. Two holders fail even if one of them is the user.
        String userNo = request.getParameter("userNo");
        String userId = request.getParameter("userId");

        HrProxy hrProxy = new HrProxy();
        HrUser user = new HrUser();
        try {

            if (StringUtils.isNotBlank(userId)) {
                user = HrCache.getInstance().getUser(userId);
            }
            // 判断工号是否存在
            int count = hrProxy.getUserCount(userNo);

            if (count == 0) {// 没有存在此员工号
                ResponseUtil.writeSuccess(response);

            }
            else if (count == 1
                    && StringUtils.equalsIgnoreCase(userNo, user.getUserNo())) {
                // 工号存在,并且为本身的工号
                ResponseUtil.writeSuccess(response);
            }
            else {// 工号存在，并且不是本身的
                ResponseUtil.writeFailed(response);
            }

        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;

    }

    /**
     * 按用户得到组织树
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward searchUnit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Returns, as a JsonResult table named "units", the units the user belongs to through
        // memberships together with the units where the user is master, merged in one HashSet.
        String userId = request.getParameter("userId");

        HrProxy proxy = new HrProxy();
        try {
            List<HrUnitUser> unitUsers = proxy.getHrUnitUserByUserId(userId);

            Set<HrUnit> units = new HashSet<HrUnit>();
            for (HrUnitUser unitUser : unitUsers) {
                HrUnit hrUnit = proxy.getHrUnitById(unitUser.getUnitId());
                units.add(hrUnit);
            }

            // 主管
            List<HrUnit> masterUsers = proxy.getUnitByMasterUserId(userId);
            for (HrUnit hrUnit : masterUsers) {
                units.add(hrUnit);
            }

            TableValue table = new TableValue();
            table.setDatasetName("units");
            table.setTableDatas(units);

            JsonResult jr = new JsonResult();
            jr.addTableValue(table);

            ResponseUtil.write(response, jr.toJsonString());
            return null;

        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }
    
    
    /**
     * 查看T6相关信息
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getHrUserT6(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Returns the current user's T6 settings as JSON fields prefixed "T6_", with the stored
        // password passed through EncodeUtil.decodeBase64. When the user has no record, nothing is
        // written to the response. The user id comes from RequestUtil, not from a parameter.
        String userId = RequestUtil.getUserId(request);
        
        HrProxy proxy = new HrProxy();
        try {
            HrUserT6 userT6 = proxy.getHrUserT6ById(userId);            
             if (userT6!=null) {
            	 FormValue formValue = new FormValue();
                 formValue.addValue("T6_FID", userT6.getFid());
                 formValue.addValue("T6_UserId", userT6.getUserId());
                 formValue.addValue("T6_AcctClientPath", userT6.getClient_path());
                 formValue.addValue("T6_AcctId", userT6.getAcct_id());
                 formValue.addValue("T6_AcctYear", userT6.getAcct_year());
                 formValue.addValue("T6_AcctUserID", userT6.getAcct_userid());
                 formValue.addValue("T6_AcctPWD", EncodeUtil.decodeBase64(userT6.getAcct_pwd()));
                 formValue.addValue("T6_AcctServer", userT6.getAcct_server());
                 JsonResult jsResult = new JsonResult();
                 jsResult.setFormValue(formValue);
                 ResponseUtil.write(response, jsResult.toJsonString());
             }
        }catch (Exception e) {
            ResponseUtil.writeFailed(response);
            e.printStackTrace();
        }
             
        return null;
    }
    
    
    /**
     * 保存T6信息
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward saveHrUserT6(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Replaces the current user's T6 settings with the submitted ones. The password is stored
        // through EncodeUtil.encodeBase64, and each backslash in the client path is doubled, e.g.
        // C:\T6 becomes C:\\T6. The new record is fully built before the old one is deleted, so a
        // missing acctClientPath fails first and leaves the existing record in place.
        String userId = RequestUtil.getUserId(request);
        HrProxy proxy = new HrProxy();
        try {
            HrUserT6 hrUserT6 = proxy.getHrUserT6ById(userId); 
        	HrUserT6 userT6 = new HrUserT6();
            userT6.setFid(UUID.randomUUID().toString());
            userT6.setAcct_pwd(EncodeUtil.encodeBase64(request.getParameter("acctPWD")));
            userT6.setAcct_userid(request.getParameter("acctUserID"));
            userT6.setClient_path(request.getParameter("acctClientPath").replace("\\","\\\\"));
            userT6.setAcct_id(request.getParameter("acctId"));
            userT6.setAcct_year(request.getParameter("acctYear"));
            userT6.setAcct_server(request.getParameter("acctServer"));
            userT6.setUserId(userId);
            if (hrUserT6!=null) {
        	    proxy.delHrUserT6(hrUserT6);
            }
            proxy.saveHrUserT6(userT6);
            ResponseUtil.writeSuccess(response);
        }catch (Exception e) {
            ResponseUtil.writeFailed(response);
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * 删除T6信息
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward delHrUserT6(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Deletes the current user's T6 record if there is one; success is reported either way.
        String userId = RequestUtil.getUserId(request);
        
        HrProxy proxy = new HrProxy();
        try {
            //删除T6信息
            HrUserT6 hrUserT6 = proxy.getHrUserT6ById(userId); 
            if (hrUserT6!=null) {
        	    proxy.delHrUserT6(hrUserT6);
            }
            ResponseUtil.writeSuccess(response);
        }catch (Exception e) {
            ResponseUtil.writeFailed(response);
            e.printStackTrace();
        }
         return null;
    }
    
    
    /**
     * 判断汇报部门是否存在
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward checkReportId(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
    	// Reports success or failed from HrProxy.checkReportId for the given report unit and unit;
    	// there is no try block, so an exception from the proxy propagates to Struts instead of
    	// producing a failed reply.
    	String reportId = request.getParameter("reportId");
    	String unitId = request.getParameter("unitId");
    	HrProxy proxy = new HrProxy();
    	if(!proxy.checkReportId(reportId,unitId)){
    		ResponseUtil.writeFailed(response);
    	}else{
    		ResponseUtil.writeSuccess(response);    		
    	}
    	return null;
    }

}
