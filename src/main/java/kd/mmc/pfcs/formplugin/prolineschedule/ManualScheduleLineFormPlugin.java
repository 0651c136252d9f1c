/*
 * Builds a left-hand tree for manual scheduling and shows the schedule calendar form for the
 * selected node in the "flexdetail" container. The tree is filled once in afterCreateNewData, with
 * either work centers of the parent's org or schedule dates, depending on the "openType" custom
 * param. The tree nodes are cached as JSON under "nodeList" so that keyword search can match
 * against them on later requests. The page cache also remembers the last focused node, the current
 * search results and position, and the child page id, which lets a "dorefresh" operation be
 * forwarded to the embedded calendar form.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.ManualDateModel;

public class ManualScheduleLineFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String OP_DOREFRESH = "dorefresh";
    private static final String TREEVIEWAP = "treeviewap";
    private static final String SEARCHAP = "searchap";
    private static final String SEARCHAP_DATE = "datesearchap";
    private static final String searchNodesCacheKey = "searchNodes";
    private static final String searchIndexCacheKey = "searchIndex";
    private static final String oldSearchTextCacheKey = "oldSearchText";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getControl(TREEVIEWAP);
        if (null != tree) {
            tree.addTreeNodeClickListener(this);
        }

        Search search = this.getControl(SEARCHAP);
        if (null != search) {
            search.addEnterListener(this);
        }

        Search searchDate = this.getControl(SEARCHAP_DATE);
        if (null != searchDate) {
            searchDate.addEnterListener(this);
        }
    }

    @Override
    public void search(SearchEnterEvent event) {
        //search 待定位树节点的文本(关键字). 【用于查找树节点】
        String searchText = event.getText();
        // "nodeList" is written only by afterCreateNewData, so searching before the tree is built,
        // or after it found no data, returns without doing anything.
        String nodeListStr = this.getPageCache().get("nodeList");
        List<TreeNode> treeNodeList = getTreeNodesFormStr(nodeListStr);
        if (StringUtils.isBlank(searchText) || CollectionUtils.isEmpty(treeNodeList)) {
            return;
        }
        List<TreeNode> treeNodes = new ArrayList<>(10);
        IPageCache pageCache = this.getPageCache();
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before comparing it, so the next press with the same text reuses
        // the cached matches instead of walking the tree again.
        pageCache.put(oldSearchTextCacheKey, searchText);
        if (StringUtils.isBlank(oldSearchText) || !StringUtils.equals(oldSearchText, searchText)) {
            //上次搜索的关键字与从这次不一样,需要重新匹配树节点
            setMatchTreeNode(searchText, treeNodeList, treeNodes);
            // A new keyword always restarts at index 0, so the next block takes the indexed branch
            // and opens the first match.
            cacheFirstSerchResult(treeNodes);
        } else {
            //从PageCache中取出上次搜索结果
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            treeNodes = getTreeNodesFormStr(searchNodesCache);
        }
        if (CollectionUtils.isEmpty(treeNodes)) {
            this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
            return;
        }
        TreeView treeView = this.getControl(TREEVIEWAP);
        // The index stored here points at the match the next press will open, not the one just
        // shown.
        if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
            int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
            if (indexCache < treeNodes.size()) {
                treeView.showNode(treeNodes.get(indexCache).getParentid());
                treeView.focusNode(treeNodes.get(indexCache));
                // Firing treeNodeClick opens the matched node's calendar the same way a user click
                // would.
                treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                indexCache += 1;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                this.getView().showTipNotification(getMsgColsTreeSelectComplete());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
        } else {
            treeView.showNode(treeNodes.get(0).getParentid());
            treeView.focusNode(treeNodes.get(0));
            treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        // The match list is written back on every press, including presses that reuse the cached
        // list.
        pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 从pagecache的json字符串中解析为树节点对象集合
     */
    private List<TreeNode> getTreeNodesFormStr(String nodeListStr) {
        // A blank or missing cache entry gives an empty list rather than null, so callers can test
        // it with CollectionUtils.isEmpty.
        return StringUtils.isBlank(nodeListStr) ? new ArrayList<>(1) : SerializationUtils.fromJsonStringToList(nodeListStr, TreeNode.class);
    }

    /*方法注释：缓存第一次搜索结果*/
    private void cacheFirstSerchResult(List<TreeNode> treeNodes) {
        getPageCache().put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        getPageCache().put(searchIndexCacheKey, String.valueOf(0));
    }

    /**
     * Results go into the caller's treeNodes list; matches from each root are appended in root
     * order, which fixes the order in which repeated searches visit them.
     */
    private void setMatchTreeNode(String searchText, List<TreeNode> treeNodeList, List<TreeNode> treeNodes) {
        for (TreeNode rootNode : treeNodeList) {
            List<TreeNode> seachTreeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 1);
            if (CollectionUtils.isNotEmpty(seachTreeNodes)) {
                treeNodes.addAll(seachTreeNodes);
            }
        }
    }

    private String getMsgColsTreeSelectCompleteNoSel() {
        return ResManager.loadKDString("已完成搜索，没有找到搜索项。", "ManualScheduleLineFormPlugin_0", "mmc-pfcs-formplugin", new Object[0]);
    }

    private String getMsgColsTreeSelectComplete() {
        return ResManager.loadKDString("已完成搜索。", "ManualScheduleLineFormPlugin_1", "mmc-pfcs-formplugin", new Object[0]);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = this.getControl(TREEVIEWAP);
        String openType = this.getOpenType();
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (StringUtils.equals(focusNodeId, this.getPageCache().get("focusNodeId"))) {
            return;
        }
        long paramId = this.getParamId();
        this.showInContainerForm(openType, focusNodeId, Long.toString(paramId));
        this.getPageCache().put("focusNodeId", focusNodeId);
    }

    private long getParamId() {
        // The parameter id is taken from the parent view, so this form only works when it is
        // opened inside a parent view that SchedulePlanHelper can read.
        return SchedulePlanHelper.getWordSpaceParamId(this.getView().getParentView());
    }

    /*方法注释：获取打开类型,产线的类型或日期的类型*/
    private String getOpenType() {
        return (String) this.getView().getFormShowParameter().getCustomParam("openType");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String openType = getOpenType();
        TreeView treeView = this.getControl(TREEVIEWAP);
        long paramId = this.getParamId();
        List<TreeNode> treeNodeList;
        // In "line" mode the node ids are work center ids; in any other mode they are date
        // strings. The calendar form receives these ids as "openNodeId".
        if (StringUtils.equals(openType, "line")) {
            String orgId = ManualScheduleHelper.getOrgId(this.getView().getParentView());
            // Long.parseLong fails if the parent view yields no org id.
            List<DynamicObject> workCenterDynList = SchedulePlanHelper.getAllWorkCenterByOrgId(Long.parseLong(orgId));
            if (CollectionUtils.isEmpty(workCenterDynList)) {
                // With no work centers or no dates, the method returns before "nodeList" is
                // cached, so both search and the initial detail form are skipped.
                return;
            }
            treeNodeList = getTreeNodeByProductLine(workCenterDynList);
            getView().setVisible(false, SEARCHAP_DATE);
        } else {
            List<ManualDateModel> scheduleDateList = ManualScheduleHelper.getScheduleDateList(paramId, true);
            if (CollectionUtils.isEmpty(scheduleDateList)) {
                return;
            }
            treeNodeList = getTreeNodeByDate(scheduleDateList);
            getView().setVisible(false, SEARCHAP);
        }
        if (CollectionUtils.isNotEmpty(treeNodeList)) {
            treeView.addNodes(treeNodeList);
            this.getPageCache().put("nodeList", SerializationUtils.toJsonString(treeNodeList));
            // The first node is opened at once so that the detail area is never empty after
            // loading.
            this.showInContainerForm(openType, treeNodeList.get(0).getId(), Long.toString(paramId));
            treeView.focusNode(treeNodeList.get(0));
        }
    }

    private List<TreeNode> getTreeNodeByDate(List<ManualDateModel> scheduleDateList) {
        List<TreeNode> treeNodeList = new ArrayList<>(scheduleDateList.size());
        for (ManualDateModel dateModel : scheduleDateList) {
            TreeNode treeNode = new TreeNode();
            // A date node uses the date string as its id and the weekday text as its label, so a
            // search matches the visible weekday text.
            treeNode.setId(dateModel.getDateStr());
            treeNode.setText(dateModel.getDateOfWeekStr());
            treeNodeList.add(treeNode);
        }
        return treeNodeList;
    }

    private List<TreeNode> getTreeNodeByProductLine(List<DynamicObject> workCenterDynList) {
        List<TreeNode> treeNodeList = new ArrayList<>(workCenterDynList.size());
        for (DynamicObject workCenterDyn : workCenterDynList) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(workCenterDyn.getString("id"));
            treeNode.setText(workCenterDyn.getString("name"));
            treeNodeList.add(treeNode);
        }
        return treeNodeList;
    }

    /**
     * Each call opens a new calendar form in the "flexdetail" container, carrying openType,
     * paramIdStr, openNodeId and the plan's granularity.
     */
    private void showInContainerForm(String openType, String openNodeId, String paramIdStr) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pfcs_manual_schedule_cal");
        formShowParameter.setCustomParam("openType", openType);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexdetail");
        formShowParameter.setCustomParam("paramIdStr", paramIdStr);
        // The granularity is re-queried from the compute parameter on every open; a null result
        // would fail on the next line.
        DynamicObject paramDyn = SchedulePlanHelper.queryComputeParam(Long.parseLong(paramIdStr), "granularity");
        formShowParameter.setCustomParam("granularity", paramDyn.getString("granularity"));
        formShowParameter.setCustomParam("openNodeId", openNodeId);
        this.getView().showForm(formShowParameter);
        // Only the most recently opened child page id is kept, so later operations always go to
        // the calendar form now on screen.
        this.getPageCache().put("childpageid", formShowParameter.getPageId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only "dorefresh" is forwarded; every other operation ends at this form.
        if (StringUtils.equals(OP_DOREFRESH, operateKey)) {
            this.invokeChildOperation(operateKey);
        }
    }

    /*方法注释：调用子操作，其实就是调用子界面的操作*/
    private void invokeChildOperation(String operateKey) {
        // 获取子页面的视图
        String childPageId = this.getPageCache().get("childpageid");
        // The check covers the case where no calendar form has been opened yet, for example when
        // the tree had no data.
        if (StringUtils.isBlank(childPageId)) {
            return;
        }
        IFormView childView = this.getView().getView(childPageId);
        // 调用相应的操作
        OperateOption operateOption = OperateOption.create();
        childView.invokeOperation(operateKey, operateOption);
        // 将子页面的动作发送到前端
        this.getView().sendFormAction(childView);
    }
}
