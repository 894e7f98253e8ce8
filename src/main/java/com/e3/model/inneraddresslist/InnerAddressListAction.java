/*
 * Serves the internal address list as a Struts dispatch action: employee search, unit details, the
 * current user's contact groups and their members, and directory export as Excel, CSV or zipped
 * vCards. Unit and user data come from the in-memory HrCache, and lists come from
 * InnerAddressListProxy or HrProxy. Page handlers set request attributes and forward to a named
 * mapping; data handlers write JSON, text or a file straight to the response and then return a
 * forward for a null name, or null. Group handlers take the user id from the E3Server session
 * manager or from RequestUtil. exportCheck asks the same proxy for the same data that exportUser
 * later turns into a download, and only reports success or failure.
 */
package com.e3.model.inneraddresslist;

import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.orm.e3.HrPosition;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.InnerAddressListGroupBase;
import com.e3.orm.e3.InnerAddressListGroupUser;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.pubsub.TableInfo;
import com.e3.pubsub.Tree;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class InnerAddressListAction extends DispatchAction {

	/**
	 * Receives the stack traces that every handler prints through LogUtil.getErrorStream.
	 */
	private static final Log log = LogFactory.getLog(InnerAddressListAction.class);
	/**
	 * The accepted values of the exportType request parameter. For any other value, exportCheck
	 * writes failure and exportUser writes nothing.
	 */
	private static final  String EXPORTTYPE_EXCEL = "1";
	private static final  String EXPORTTYPE_CSV = "2";
	private static final  String EXPORTTYPE_VCARD = "3";

	/**
	 * 通过关键字查询员工
	 */
	@SuppressWarnings("unchecked")
	public ActionForward searchEmployee(ActionMapping mapping,
										final ActionForm form,
										final HttpServletRequest request,
										final HttpServletResponse response) {

		String returnUrl = "error";
		RequestUtil.findPresistParam(request);
		String unitId = request.getParameter("unitId");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));

		String sortName = request.getParameter("sortName");//排序字段
		String sortType = request.getParameter("sortType");//asc desc
		String initData = request.getParameter("initData");

		// When no sortName is sent, sorting falls back to userName descending. When sortName is
		// sent, sortType is used as given and may be null.
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else{
			sort.setSortName("userName");
			sort.setSortType("desc");
		}
		InnerAddressListProxy addressProxy = new InnerAddressListProxy();


		// Two modes. A non-empty trimmed searchName with no initData returns the matching rows as
		// JSON, so " li " becomes "li" and the JSON branch runs. Any other call, including a first
		// load or one that sends initData, prepares the search page instead.
		if(StringUtils.isNotEmpty(searchName)&&StringUtils.isEmpty(initData)){
			List empList = null;
			try {
				empList = addressProxy.searchEmployee(searchName, sort);

			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				// If the search throws, nothing is written to the response, so the client gets an
				// empty body.
				return mapping.findForward(null);
			}
			
			// Only these DynaBean properties are put into the JSON rows. The trailing comma in the
			// initializer is legal Java and adds no element.
			String[] propertyNames = new String[] { "unitId", "userId", "unitName", "parentUnitName", "userName", "positionName","mobileNumber", "email", };
			BeanWrapper employeeBeanWrapper =BeanWrapperUtil.buildBeanWrapper(propertyNames);
			String empListJson = JsonUtil.dynaBean2Json(empList, employeeBeanWrapper);
			TableInfo tableInfo=new TableInfo();
			// rowsCount is the full number of matches, because this branch does no paging.
			tableInfo.setRowsCount(empList.size());
			tableInfo.setSortName(sort.getSortName());
			tableInfo.setSortType(sort.getSortType());
			tableInfo.setDatas(empListJson);
			try{
				ResponseUtil.write(response, tableInfo.toJson());
			}catch(Exception e){
				ResponseUtil.writeFailed(response);
				e.printStackTrace();
			}
			return mapping.findForward(null);
		}
		
		// Page branch: it resolves which unit the page opens on, starting from the logged-in user.
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		
		HrUser currUser = HrCache.getInstance().getUser(userId);
		
		// With no unitId, a cached user opens on the first element its unit set returns, so the
		// result depends on that set's iteration order. A user with no units leaves unitId unset.
		// A user missing from the cache falls back to "0".
		if (StringUtils.isEmpty(unitId)) {
			if(currUser!=null)
			{
				Set unitSet = currUser.getUnits();
				if (!unitSet.isEmpty()) {
					Iterator unitIter = unitSet.iterator();
					if (unitIter.hasNext()) {
						HrUnit currUnit = (HrUnit) unitIter.next();
						unitId = currUnit.getFid();
					}
				}
			}
			else
			{
				unitId="0";
			}
		}

		// "root" is an alias for "0", the id this class uses for the top unit.
		if (StringUtils.equalsIgnoreCase(unitId, "root")) {
			unitId = "0";
		}
		// The tree is given a one-element list holding only unit "0" as its nodes.
		Tree tree = new Tree(request);
		List<HrUnit> unitTree = new ArrayList<HrUnit>();
		unitTree.add(HrCache.getInstance().getUnit("0"));
		tree.setTreeNodes(unitTree);

		request.setAttribute("unitId", unitId);
		// The cache lookup for "0" is dereferenced directly, so unit "0" must exist in HrCache for
		// this page to render.
		request.setAttribute("rootUnitName", HrCache.getInstance().getUnit("0").getFname());
		returnUrl = "toSearchEmployee";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 显示部门信息
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ActionForward showUnitInfo(ActionMapping mapping,
									  final ActionForm form,
									  final HttpServletRequest request,
									  final HttpServletResponse response) {

		// 获取参数值
		String unitId = request.getParameter("unitId");
		// A blank unitId shows unit "0". An id that is not in the cache forwards to "error".
		String returnUrl = "error";
		if (StringUtils.isBlank(unitId)) {
			unitId = "0";
		}
		// 获取当前的部门
		HrUnit unit = HrCache.getInstance().getUnit(unitId);
		if (unit == null) {
			return mapping.findForward(returnUrl);
		}
		// -----------保存上级部门名称------------
		String reportUnitName = "";
		// The superior unit's name is left empty when the unit has no report id or that id is not
		// cached. The display-parent and master-user lookups below follow the same pattern.
		if (StringUtils.isNotBlank(unit.getReportUnitId())) {
			HrUnit reportUnit = HrCache.getInstance().getUnit(unit.getReportUnitId());
			reportUnitName = (reportUnit == null) ? "" : reportUnit.getFname();
		}
		request.setAttribute("reportUnitName", reportUnitName);
		// ----------保存上一级显示部门名称----------
		String showUnitName = "";
		if (StringUtils.isNotBlank(unit.getShowUpperId())) {
			HrUnit showUnit = HrCache.getInstance().getUnit(unit.getShowUpperId());
			showUnitName = (showUnit == null) ? "" : showUnit.getFname();
		}
		request.setAttribute("showUnitName", showUnitName);
		// --------------保存主管名称----------
		String masterUserName = "";
		if (StringUtils.isNotBlank(unit.getMasterUserId())) {
			HrUser masterUser = HrCache.getInstance().getUser(unit.getMasterUserId());
			masterUserName = (masterUser == null) ? "" : masterUser.getFname();
		}
		request.setAttribute("masterUserName", masterUserName);
		// --------------保存职位名称-----------
		HrProxy hrProxy = new HrProxy();
		String positionName = "";
		// Unlike the cache lookups, a position lookup goes through HrProxy. Any exception there,
		// including one from calling getFname on a null result, sends the page to "error".
		if (StringUtils.isNotBlank(unit.getMasterPositionId())) {
			try {
				HrPosition hrPosition = hrProxy.getPosition(unit.getMasterPositionId());
				positionName = hrPosition.getFname();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(returnUrl);
			}
		}
		request.setAttribute("positionName", positionName);
		// ------------保存下一级显示的部门----------
		BeanWrapper beanWrapper = new BeanWrapper();
		beanWrapper.addStringProperty("fid");
		beanWrapper.addStringProperty("fcode");
		beanWrapper.addStringProperty("fname");
		beanWrapper.addStringProperty("masterUserName");
		List<HrUnit> childrenUnit = unit.getShowChildrenUnits();
		List _childrenUnit = new ArrayList();
		for (HrUnit childUnit : childrenUnit) {

			Bean bean = null;
			try {
				bean = beanWrapper.getBean("ChildrenUnit");
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(returnUrl);
			}
			bean.setString("fid", childUnit.getFid());
			bean.setString("fcode", childUnit.getFcode());
			bean.setString("fname", childUnit.getFname());
			String userName = "";
			// A child unit with no masterUserId gets an empty master name.
			if (StringUtils.isNotBlank(childUnit.getMasterUserId())) {
				userName = HrCache.getInstance().getUser(childUnit.getMasterUserId()).getFname();
			}
			bean.setString("masterUserName", userName);
			_childrenUnit.add(bean.getEntity());
		}
		request.setAttribute("childrenUnit", _childrenUnit);
		// The count is stored next to the list so the page does not have to compute it.
		request.setAttribute("childrenUnitCount", _childrenUnit.size());
		// -----------------获取用户数据---------
		try {
			// Members come from HrProxy rather than the cache. The unit attribute and the success
			// forward are set only after this lookup succeeds.
			List<HrUnitUser> unitUsers = hrProxy.getAllUnitUserByUnitId(unitId);
			request.setAttribute("users", unitUsers);
			request.setAttribute("usersCount", unitUsers.size());
			request.setAttribute("unit", unit);
			returnUrl = "showUnitInfo";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 打开选择的组成员框
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ActionForward showSelectBox(ActionMapping mapping,
									   final ActionForm form,
									   final HttpServletRequest request,
									   final HttpServletResponse response) {

		String returnUrl = "error";
		// ---------获取当前的用户---------
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();

		InnerAddressListProxy addressProxy = new InnerAddressListProxy();
		try {
			// Builds one synthetic root node with id "0" whose children are the current user's
			// groups. showGourpUser treats that same id "0" as meaning all of the user's groups
			// together.
			List<InnerAddressListGroupBase> rootList = new ArrayList<InnerAddressListGroupBase>();
			InnerAddressListGroupBase root = new InnerAddressListGroupBase();
			root.setFid("0");
			root.setFname("内部通讯组");
			List groupList = addressProxy.getAddressGroupList(userId);
			root.setChildren(groupList);
			rootList.add(root);
			Tree tree = new Tree(request);
			tree.setTreeNodes(rootList);
			returnUrl = "showSelectBox";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 获取通讯组中的用户
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showGourpUser(ActionMapping mapping,
									   final ActionForm form,
									   final HttpServletRequest request,
									   final HttpServletResponse response) {

		// --------获取参数值
		String groupId = request.getParameter("groupId");
		//--------获取当前用户Id
		String userId = RequestUtil.getUserId(request);
		Set<InnerAddressListGroupUser> groupUserSet = null;
		InnerAddressListProxy addressProxy = new InnerAddressListProxy();
		// For groupId "0", the members of all the current user's groups are merged into a HashSet.
		// Duplicates collapse only as far as InnerAddressListGroupUser's equals and hashCode treat
		// them as equal.
		if (StringUtils.equalsIgnoreCase(groupId, "0")) {
			List<InnerAddressListGroupBase> addressGroupList = null;
			try {
				addressGroupList = addressProxy.getAddressGroupList(userId);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
			if (addressGroupList != null) {
				groupUserSet = new HashSet<InnerAddressListGroupUser>();
				for (InnerAddressListGroupBase groupBase : addressGroupList) {
					groupUserSet.addAll(groupBase.getGroupUserSet());
				}

			}
		} else {
			InnerAddressListGroupBase addressGroup =null;
			// The proxy returns a plain Object. A missing group writes failure and stops.
			Object obj = addressProxy.getObjcetById(groupId, InnerAddressListGroupBase.class);
			if(obj!=null){
				addressGroup =(InnerAddressListGroupBase)obj;
			}
			if (addressGroup == null) {
				ResponseUtil.writeFailed(response);
				return null;
			}
			groupUserSet = addressGroup.getGroupUserSet();
		}
		List<DynaBean> beanUsers = new ArrayList<DynaBean>();
		String[] propertyName = new String[] { "userId", "userName", "userNo", "unitName", "findex" };
		// findex is the only property given type code 2 and is later filled with setInteger. The
		// others get code 1 and are filled with setString.
		int[] propertyType = new int[] { 1, 1, 1, 1, 2 };
		BeanWrapper wrapper = BeanWrapperUtil.buildBeanWrapper(propertyName,propertyType);
		
		try {
			for (InnerAddressListGroupUser groupUser : groupUserSet) {
				HrUser hrUser = HrCache.getInstance().getUser(groupUser.getUserId());
				
				//如果为否 表示无效，跳过本人员
				if(hrUser==null || hrUser.getState()==false)
				{
					continue;
				}
				Bean beanUser = wrapper.getBean("user");
				beanUser.setString("userId", hrUser.getFid());
				beanUser.setString("userName", hrUser.getFname());
				beanUser.setString("userNo", hrUser.getUserNo());
				beanUser.setInteger("findex", groupUser.getFindex());
				String unitName = "";
				Set unitSet = hrUser.getUnits();
				
				//--------------获取部门的名称 有可能多个部门
				for (Iterator unitIter = unitSet.iterator(); unitIter.hasNext();) {
					HrUnit hrUnit = (HrUnit) unitIter.next();
					unitName += hrUnit.getFname() + ",";
				}
				if (StringUtils.lastIndexOf(unitName, ",") > -1) {
					unitName = StringUtils.substring(unitName, 0, unitName.length() - 1);
				}
				beanUser.setString("unitName", unitName);
				beanUsers.add(beanUser.getEntity());
			}
			//------排序
			beanUsers = Sort.sort(beanUsers, "findex");
			// Returning null tells Struts not to forward, because the JSON has already been
			// written.
			ResponseUtil.write(response, BeanWrapperUtil.bean2Json(beanUsers, wrapper));
			return null;
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * 通过人员Id获取人员Json数据
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getUserJson(ActionMapping mapping,
									 final ActionForm form,
									 final HttpServletRequest request,
									 final HttpServletResponse response) {

		String userIds = request.getParameter("userIds");
		// Commons Lang split returns null for a null input and drops empty tokens, so "a,,b" gives
		// [a, b]. The null check in the loop condition makes a missing userIds produce an empty
		// JSON list.
		String[] userIdArr = StringUtils.split(userIds, ",");

		String[] propertyName = new String[] { "userId", "userName", "userNo", "unitName", "findex" };
		int[] propertyType = new int[] { 1, 1, 1, 1, 2 };
		
		BeanWrapper wrapper = BeanWrapperUtil.buildBeanWrapper(propertyName,propertyType);
			
		//------初始化结果
		List<DynaBean> beanUsers = new ArrayList<DynaBean>();
		for (int i = 0; userIdArr != null && i < userIdArr.length; i++) {
			// Ids not found in the cache are skipped without error. Output follows the order of
			// the input ids, and findex is never set here.
			HrUser hrUser = HrCache.getInstance().getUser(userIdArr[i]);
			if (hrUser == null) {
				continue;
			}
			Bean beanUser = null;
			try {
				beanUser = wrapper.getBean("user");
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			beanUser.setString("userId", hrUser.getFid());
			beanUser.setString("userName", hrUser.getFname());
			beanUser.setString("userNo", hrUser.getUserNo());

			String unitName = "";
			Set unitSet = hrUser.getUnits();
			// Same comma join as in showGourpUser: units A and B give "A,B".
			for (Iterator unitIter = unitSet.iterator(); unitIter.hasNext();) {
				HrUnit hrUnit = (HrUnit) unitIter.next();
				unitName += hrUnit.getFname() + ",";
			}
			if (StringUtils.lastIndexOf(unitName, ",") > -1) {
				unitName = StringUtils.substring(unitName, 0, unitName.length() - 1);
			}
			beanUser.setString("unitName", unitName);
			beanUsers.add(beanUser.getEntity());
		}
		ResponseUtil.write(response, BeanWrapperUtil.bean2Json(beanUsers, wrapper));
		return mapping.findForward(null);
	}

	/**
	 * 获取页面并接收者
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toNewInMail(ActionMapping mapping,
									 final ActionForm form,
									 final HttpServletRequest request,
									 final HttpServletResponse response) {

		String returnUrl = "error";
		String userId = request.getParameter("userId");
		// A fresh random id that is only passed to the page as the fid attribute.
		String fid = UUID.randomUUID().toString();
		// The user id comes from a request parameter, not the session, because this user is the
		// recipient shown on the page.
		HrUser currUser = HrCache.getInstance().getUser(userId);
		if (currUser == null) {
			return mapping.findForward(returnUrl);
		}
		request.setAttribute("recieverId", currUser.getFid());
		request.setAttribute("recieverName", currUser.getFname());
		request.setAttribute("fid", fid);
		returnUrl = "toNewInMail";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 添加新通讯组
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward addAddressGroup(ActionMapping mapping,
										 final ActionForm form,
										 final HttpServletRequest request,
										 final HttpServletResponse response) {

		String fname = request.getParameter("fname");
		String memo = request.getParameter("memo");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		InnerAddressListProxy addressProxy = new InnerAddressListProxy();
		try {
			String groupId = java.util.UUID.randomUUID().toString();
			// The new group takes an index one above the current maximum, so a maximum of 4 gives
			// 5.
			int maxIndex = addressProxy.getGroupMaxIndex();
			maxIndex++;

			InnerAddressListGroupBase addressGroup = new InnerAddressListGroupBase(groupId, fname, memo, userId,
					maxIndex);
			addressProxy.saveOrUpdateObject(addressGroup);
			// Operation log entries use category 9 with a success flag. The same message is logged
			// with false when anything in the try fails.
			OperateLogManager.addOperation(request,"添加新联系人组："+fname,true,9);
			// On success the response body is the new group's id, so the caller can refer to the
			// group it just created.
			ResponseUtil.write(response, groupId);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"添加新联系人组："+fname,false,9);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 修改通讯组属性
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward editAddressGroup(ActionMapping mapping,
										  final ActionForm form,
										  final HttpServletRequest request,
										  final HttpServletResponse response) {

		String groupId = request.getParameter("groupId");
		String fname = request.getParameter("groupName");
		String memo = request.getParameter("groupMemo");
		InnerAddressListProxy addressProxy = new InnerAddressListProxy();
		try {
			InnerAddressListGroupBase addressGroup =null;
			Object obj = addressProxy.getObjcetById(groupId, InnerAddressListGroupBase.class);
			// A missing group is thrown so it goes through the same catch as other failures: a
			// failure log entry and a failed response.
			if(obj==null)
			{
				throw new Exception("not found Object");
			}
			addressGroup = (InnerAddressListGroupBase)obj;
			
			addressGroup.setFname(fname);
			addressGroup.setMemo(memo);
			addressProxy.saveOrUpdateObject(addressGroup);
			OperateLogManager.addOperation(request,"修改联系人组:"+addressGroup.getFname(),true,9);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			// The failure entry carries no group name, because the group may never have been
			// loaded.
			OperateLogManager.addOperation(request,"修改联系人组",false,9);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 删除通讯组
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteAddressGroup(ActionMapping mapping,
											final ActionForm form,
											final HttpServletRequest request,
											final HttpServletResponse response) {

		String groupId = request.getParameter("groupId");
		InnerAddressListProxy addressProxy = new InnerAddressListProxy();
		try {
			// There is no existence check first. The result reported depends only on whether
			// deleteObject throws.
			addressProxy.deleteObject(InnerAddressListGroupBase.class, groupId);
			OperateLogManager.addOperation(request,"删除联系人组",true,9);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"删除联系人组",false,9);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 修改通讯组成员
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward editAddressGroupUser(ActionMapping mapping,
											  final ActionForm form,
											  final HttpServletRequest request,
											  final HttpServletResponse response) {

		String groupId = request.getParameter("groupId");
		String userIds = request.getParameter("userIds");
		// userIds is comma-separated. Commons Lang split skips empty tokens between commas.
		String[] userIdArr = StringUtils.split(userIds, ",");
		List groupUserList = new ArrayList();
		InnerAddressListProxy addressProxy = new InnerAddressListProxy();
		// Each id becomes a member with a new UUID and findex i + 1, in submitted order. For
		// "u3,u1", u3 gets 1 and u1 gets 2. The whole list is handed to addAddressGroupUser along
		// with groupId.
		for (int i = 0; i < userIdArr.length; i++) {
			InnerAddressListGroupUser groupUser = new InnerAddressListGroupUser(java.util.UUID.randomUUID().toString(),
					groupId, userIdArr[i], i + 1);
			groupUserList.add(groupUser);
		}
		try {
			addressProxy.addAddressGroupUser(groupId, groupUserList);
			OperateLogManager.addOperation(request,"修改组中联系人",true,9);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request,"修改组中联系人",false,9);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 删除组中联系人
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteAddressGroupUser(ActionMapping mapping,
												final ActionForm form,
												final HttpServletRequest request,
												final HttpServletResponse response) {

		String groupId = request.getParameter("groupId");
		String userIds = request.getParameter("userIds");
		InnerAddressListProxy addressProxy = new InnerAddressListProxy();
		try {
			// The raw comma-separated userIds string is passed to the proxy without being parsed
			// here.
			addressProxy.deleteGroupUser(groupId, userIds);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request,"删除组中联系人",false,9);
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		// Success is logged and written only after the try completes. The failure path returns
		// early from inside the catch.
		OperateLogManager.addOperation(request,"删除组中联系人",true,9);
		ResponseUtil.writeSuccess(response);
		return mapping.findForward(null);
	}
	
	@SuppressWarnings("unchecked")
	public ActionForward toGroup(ActionMapping mapping,
								 final ActionForm form,
								 final HttpServletRequest request,
								 final HttpServletResponse response) {
		
		String returnUrl = "error";
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		
		InnerAddressListProxy addressProxy = new InnerAddressListProxy();
		try{
			// Lists the current user's groups for the "group" page. Any exception forwards to
			// "error".
			List addressGroupList=addressProxy.getAddressGroupList(userId);
			request.setAttribute("addressGroupList", addressGroupList);
			returnUrl="group";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			returnUrl="error";
		}
		return mapping.findForward(returnUrl);
		
	}
	
	public ActionForward exportCheck(ActionMapping mapping,final ActionForm form,
									 final HttpServletRequest request, final HttpServletResponse response){
		
		// Reports whether the chosen export would have content. Only the vCard case actually
		// performs a conversion to check this.
		String exportType=request.getParameter("exportType");
		List empList = new ArrayList();
		boolean haveExport = false;
		InnerAddressListProxy innerAddressListProxy=new InnerAddressListProxy();
		if(StringUtils.equals(exportType, EXPORTTYPE_EXCEL)){
			try {
				// If getAllUserInfo throws, empList keeps its initial empty list, so the check
				// below reports failure.
				empList = innerAddressListProxy.getAllUserInfo();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			if( empList!=null && empList.size() > 0 ){
				haveExport = true;
			}
		}else if(StringUtils.equals(exportType, EXPORTTYPE_CSV)){
			try {
				empList = innerAddressListProxy.getAllUserInfo();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			// CSV needs at least one user with a non-empty mobileNumber. The scan stops at the
			// first such user.
			if( empList!=null && empList.size() > 0 ){
				for (int i=0;i<empList.size();i++){
					DynaBean empBean =(DynaBean)empList.get(i);
					if(StringUtils.isNotEmpty(empBean.get("mobileNumber").toString())){
						haveExport = true;
						break;
					}
				}
			}
		}else if(StringUtils.equals(exportType, EXPORTTYPE_VCARD)){
			// Runs the same vCard conversion exportUser uses and succeeds only if it yields at
			// least one entry.
			try {
				empList = innerAddressListProxy.getAllUserInfo();
				if( empList != null && empList.size() > 0 ){
					List vcfList = innerAddressListProxy.employeeListToVcard(empList);
					if(vcfList != null && vcfList.size() > 0){
						haveExport = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		// An unrecognised exportType leaves haveExport false and writes failure.
		if ( haveExport ) {
			ResponseUtil.writeSuccess(response);
		} else {
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward exportUser(ActionMapping mapping,final ActionForm form,
									final HttpServletRequest request, final HttpServletResponse response){
		String exportType=request.getParameter("exportType");
		List empList = new ArrayList();
		OutputStream out = null;
		InnerAddressListProxy innerAddressListProxy = new InnerAddressListProxy();
		// A non-empty isAll exports every user. Otherwise only the users whose ids are listed in
		// userIds are exported.
		if (StringUtils.equals(exportType, EXPORTTYPE_EXCEL))  { // 导出Excel
			String isAll=request.getParameter("isAll");
			HSSFWorkbook wb = null;
			if(StringUtils.isNotEmpty(isAll)){
				try {
					empList = innerAddressListProxy.getAllUserInfo();
					wb = innerAddressListProxy.employeeListToExcel(empList);
					// A null workbook returns before any header or body is written.
					if (wb == null ){
						return mapping.findForward(null);
					}
					response.setContentType("application/x-msdownload");
					// The file name's bytes in the platform default charset are re-read as
					// ISO-8859-1, one char per byte. When the container writes the header in
					// ISO-8859-1, those original bytes go out unchanged.
					response.setHeader("Content-Disposition", "attachment; filename=" + "\"" 
										+ new String("内部通讯录.xls".getBytes(),"ISO8859-1") + "\"");
					out = response.getOutputStream();
					wb.write(out);
					// The finally block still runs after this return and closes the stream. Any
					// IOException from close is ignored.
					return mapping.findForward(null);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					return mapping.findForward(null);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						
					}
				}
			}else{
				String userIds = request.getParameter("userIds");
				try {
					empList = innerAddressListProxy.getUserInfoById(userIds);
					wb = innerAddressListProxy.employeeListToExcel(empList);
					if (wb == null ){
						return mapping.findForward(null);
					}
					response.setContentType("application/x-msdownload");
					response.setHeader("Content-Disposition", "attachment; filename=" + "\"" 
										+ new String("导出的通讯录.xls".getBytes(),"ISO8859-1") + "\"");
					out = response.getOutputStream();
					wb.write(out);
					// Flushes the workbook bytes before the finally block closes the stream.
					out.flush();
					return mapping.findForward(null);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					return mapping.findForward(null);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						
					}
				}
			}
		} else if (StringUtils.equals(exportType, EXPORTTYPE_CSV)) { // 导出CSV
			try {
				// CSV headers are set before the data is fetched. A failure after this point
				// leaves the download with an empty or partial body.
				response.setContentType("application/x-msdownload");
				response.setHeader("Content-Disposition","attachment; filename=" + "\"" 
					+ new String("内部通讯录.csv".getBytes(),"ISO8859-1") + "\"");
				empList = innerAddressListProxy.getAllUserInfo();
				String csvStr = innerAddressListProxy.employeeListToCSV(empList);
				out = response.getOutputStream();
				// Java's "UTF-16" encoder writes a big-endian byte-order mark before the text.
				out.write(csvStr.getBytes("UTF-16"));
				out.flush();
				return mapping.findForward(null);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					return mapping.findForward(null);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
				}
		}
		else if (StringUtils.equals(exportType, EXPORTTYPE_VCARD)) { // 导出vcf，打包为zip
			// Streams are chained as out ← CheckedOutputStream (Adler32) ← ZipOutputStream ←
			// BufferedOutputStream. Entries are named by list position: 0.vcf, 1.vcf and so on.
			CheckedOutputStream cOut = null;
			ZipOutputStream zipOut = null;
			BufferedOutputStream bufferOut =null;
			try {
				empList = innerAddressListProxy.getAllUserInfo();
				List vcfList = innerAddressListProxy.employeeListToVcard(empList);
				response.setContentType("application/x-msdownload");
				response.setHeader("Content-Disposition","attachment; filename=" + "\"" 
									+ new String("内部通讯录.zip".getBytes(),"ISO8859-1") + "\"");
				out = response.getOutputStream();
				cOut = new CheckedOutputStream(out, new Adler32());
				zipOut = new ZipOutputStream(cOut);
				bufferOut = new BufferedOutputStream(zipOut);
				for(int i = 0; i < vcfList.size(); i++ ){
					// New entries are opened on zipOut while data goes through bufferOut. The
					// flush after each write pushes buffered bytes into the current entry before
					// the next putNextEntry closes it; without it, bytes of entry i would end up
					// in entry i + 1.
					zipOut.putNextEntry(new ZipEntry(i + ".vcf"));
					// Each vCard element is converted with toString and encoded as UTF-8.
					bufferOut.write(vcfList.get(i).toString().getBytes("UTF-8"));
					bufferOut.flush();
				}
				out.flush();
				return mapping.findForward(null);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			} finally {
				try {
					// Closing bufferOut cascades down through zipOut, which writes the zip central
					// directory as it closes, and then to out. The later close calls repeat that
					// work.
					if (bufferOut != null) {
						bufferOut.close();
					}
					if (zipOut != null) {
						zipOut.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					
				}
			}
		}
		// Reached only for an unrecognised exportType, in which case nothing is written.
		return mapping.findForward(null);
	}
}
