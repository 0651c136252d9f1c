/*
 * Builds a tree of production lines on the left and shows the pfcs_schedule_table form for the
 * focused line inside the "linecustomflex" container. The tree nodes are cached as JSON under
 * "nodeList", and every page id opened for a node is stored in the page cache under that node's
 * id. Search, tree clicks and grid row clicks all read that cached list. Search steps through its
 * matches using a cached index, and a row click disables lines that cannot run the selected
 * material. After an operation, the plugin rebuilds the tree, reloads the container, toggles
 * between the table and the load chart, or forwards lock and drop keys to the child form's custom
 * control. All state that must last between requests is kept as strings in the page cache.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.common.model.ManualDateModel;

/**
 * 生产线手排表基本界面插件, 以生产线或年月维度查看
 */
public class ManualScheduleLineFormPlugin extends ScheduleBenchBaseFormPlugin implements TreeNodeClickListener, SearchEnterListener, RowClickEventListener {

    private static final String TREEVIEWAP = "treeviewap";
    private static final String SEARCHAP = "searchap";
    private static final String SEARCHAP_DATE = "datesearchap";

    /**
     * JSON list of the tree nodes that matched the last search, so that repeated searches can step
     * through them without walking the tree again.
     */
    private static final String searchNodesCacheKey = "searchNodes";// 左侧搜索结果集合
    /**
     * Position of the next match to show, stored as a decimal string and reset to "0" after the
     * last match.
     */
    private static final String searchIndexCacheKey = "searchIndex";// 左侧搜索结果位置索引
    /**
     * Text of the previous search, compared with the new text to tell a repeated search from a
     * fresh one.
     */
    private static final String oldSearchTextCacheKey = "oldSearchText";// 上次搜索文本
    private static final String SCHEDULE_TABLE_FORMID = "pfcs_schedule_table";

    private static final String SWITCH_VIEW_OP = "switchview";
    /**
     * Cache key holding a FlexView value ("1" table, "2" chart); a missing value is treated as
     * table everywhere it is read.
     */
    private static final String CURR_FLEX_VIEW = "currflexview";
    private static final String CHART_FORM = "pfcs_productionload";

    /**
     * These four keys are not handled here; they are forwarded unchanged to the productbyline
     * control of the focused child form.
     */
    private static final String LOCK_TABLE_OP = "locktable";
    private static final String UNLOCK_TABLE_OP = "unlocktable";
    private static final String DROP_TABLE_OP = "droptable";
    private static final String CANCELDROP_TABLE_OP = "canceldroptable";

    /**
     * Each control is null-checked, so a layout without the tree, a search box or the order grid
     * still registers the remaining listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getControl(TREEVIEWAP);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }

        Search search = this.getControl(SEARCHAP);
        if (search != null) {
            search.addEnterListener(this);
        }

        Search searchDate = this.getControl(SEARCHAP_DATE);
        if (searchDate != null) {
            searchDate.addEnterListener(this);
        }

        EntryGrid orderEntry = this.getControl("orderentry");
        if(orderEntry!=null){
            orderEntry.addRowClickListener(this);
        }
    }

    /**
     * 选中排程表物料
     *  如果左侧以物料为查询条件, 则更改树节点是否禁用
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid orderEntry = this.getControl("orderentry");
        if(orderEntry==null){
            return;
        }
        // Only a single selected row filters the tree. Zero rows or several rows restore every
        // node.
        int[] selectRows = orderEntry.getSelectRows();
        // 只操作表格选中单行
        if(selectRows.length==1){
            int rowIndex = selectRows[0];
            // An id of 0 or less means the row has no material, and the tree is restored.
            long materialId = (long) this.getModel().getValue("ordermateriel_id", rowIndex);
            // 无选中物料, 恢复所有树节点
            if(materialId<=0){
                restoreAllTreeNodes();
                return;
            }

            // 有选中物料, 修改树节点的禁用状态
            updateTreeNodesByMaterial(materialId);
        } else {
            restoreAllTreeNodes();
        }
    }

    /**
     * 以物料为查询条件, 更新树节点的禁用状态
     * @param materialId
     */
    private void updateTreeNodesByMaterial(long materialId) {
        // Works from the cached node list rather than from the control, so the rebuilt tree always
        // starts from the nodes that init produced.
        List<TreeNode> treeNodeList = getTreeNodesFormStr(this.getPageCache().get("nodeList"));
        if(CollectionUtils.isEmpty(treeNodeList)){
            return;
        }

        Set<String> capableLineIdSet = getCapableLineIds(materialId);
        // 更新树节点禁用状态
        for(TreeNode treeNode : treeNodeList){
            // Node ids and capable ids are both line ids in string form. For example, with capable
            // {"101","205"}, node "101" stays enabled and node "150" is disabled.
            treeNode.setDisabled(!capableLineIdSet.contains(treeNode.getId()));
        }

        // 刷新树
        refreshTreeView(treeNodeList);
    }

    /**
     * 恢复树节点的禁用状态
     */
    private void restoreAllTreeNodes() {
        List<TreeNode> treeNodeList = getTreeNodesFormStr(this.getPageCache().get("nodeList"));
        if(CollectionUtils.isEmpty(treeNodeList)){
            return;
        }

        // 恢复所有树节点禁用状态 false
        treeNodeList.forEach(node->node.setDisabled(false));

        refreshTreeView(treeNodeList);
    }

    /**
     * The tree is redrawn by deleting and re-adding every node, which would drop the focus. The
     * focused id is therefore captured first and focused again if a node with that id is still in
     * the list.
     */
    private void refreshTreeView(List<TreeNode> treeNodeList) {
        TreeView treeView = this.getControl(TREEVIEWAP);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        treeView.deleteAllNodes();
        treeView.addNodes(treeNodeList);
        if(StringUtils.isNotBlank(focusNodeId)){
            // 重置焦点节点
            treeNodeList.stream()
                    .filter(n->StringUtils.equals(n.getId(), focusNodeId))
                    .findFirst()
                    .ifPresent(treeView::focusNode);
        }
    }

    /**
     * 获取该物料能排的生产线
     *  从生产线能力定义取
     * @param materialId
     * @return
     */
    private Set<String> getCapableLineIds(long materialId) {
        long orgId = getOrgId();
        // Filters capability definitions by the current org and this single material, with no
        // restriction on lines.
        QFilter lineFilter = ScheduleBenchHelper.getLineFilter(orgId, Collections.emptyList(), Collections.singletonList(materialId));

        DynamicObjectCollection lineColl = QueryServiceHelper.query("pfcs_prolineruledef", "prolinenum_id", new QFilter[] {lineFilter});
        // 从生产线定义取数据要去重
        Set<String> result = new HashSet<>(lineColl.size()+1);
        for(DynamicObject dyn : lineColl){
            long lineId = dyn.getLong("prolinenum_id");
            if(lineId>0){
                result.add(String.valueOf(lineId));
            }
        }
        return result;
    }

    /**
     * 搜索
     */
    @Override
    public void search(SearchEnterEvent event) {
        // Example with matches [A,B]: a fresh search caches both and sets the index to 0, then
        // shows A and moves the index to 1. Pressing enter again with the same text shows B and
        // moves the index to 2. The next press finds 2 ≥ 2, shows the "search complete" tip and
        // resets the index to 0, so the press after that starts at A again.
        String searchText = event.getText();
        String nodeListStr = this.getPageCache().get("nodeList");
        List<TreeNode> treeNodeList = getTreeNodesFormStr(nodeListStr);
        // A blank search text, or a tree that was never cached, does nothing and leaves the cached
        // search state unchanged.
        if (StringUtils.isBlank(searchText) || CollectionUtils.isEmpty(treeNodeList)) {
            return;
        }

        List<TreeNode> treeNodes = new ArrayList<>(10);

        // 记录旧的搜索关键字，如果和新的一致，则说明搜索关键字没改变过，定位到折叠栏的下一个搜索结果。
        // 如果不一样，则重新按新关键字搜索。
        IPageCache pageCache = getPageCache();
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison, so the next call compares against this
        // search.
        pageCache.put(oldSearchTextCacheKey, searchText);

        // The same non-blank text reuses the cached matches. Any change of text walks the tree
        // again and resets the index through cacheFirstSerchResult.
        if (!StringUtils.isBlank(oldSearchText) && StringUtils.equals(oldSearchText, searchText)) {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            treeNodes = getTreeNodesFormStr(searchNodesCache);
        } else {
            // 检索左侧树节点集合 // NOSONAR
            setMatchTreeNode(searchText, treeNodeList, treeNodes);
            cacheFirstSerchResult(treeNodes);
        }

        if (CollectionUtils.isEmpty(treeNodes)) {
            this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
        } else {
            TreeView treeView = this.getControl(TREEVIEWAP);
            if (!StringUtils.isEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    // 搜索的是当前索引下一个位置
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(),
                        treeNodes.get(indexCache).getId());
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    // 检索完了，给与提示（已完成检索），索引归0
                    this.getView().showTipNotification(getMsgColsTreeSelectComplete());
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // 第一次为0索引
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The match list is written back on every successful search, keeping the cached list
            // and the index consistent.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    private List<TreeNode> getTreeNodesFormStr(String nodeListStr) {
        // A blank or missing cache value yields an empty mutable list instead of a parse attempt.
        return StringUtils.isBlank(nodeListStr) ? new ArrayList<>(1) : SerializationUtils.fromJsonStringToList(nodeListStr, TreeNode.class);
    }

    private void cacheFirstSerchResult(List<TreeNode> treeNodes) {
        // 将第一次的搜索结果缓存起来，下次
        // 检索原来结果集合取到下一个树节点，不用重复递归
        getPageCache().put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        getPageCache().put(searchIndexCacheKey, String.valueOf(0));
    }

    private void setMatchTreeNode(String searchText, List<TreeNode> treeNodeList, List<TreeNode> treeNodes) {
        for (TreeNode rootNode : treeNodeList) {
            // Matches found under each root node are appended in the order of the roots, and this
            // order is the stepping order of the search.
            List<TreeNode> seachTreeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 1);
            if (CollectionUtils.isNotEmpty(seachTreeNodes)) {
                treeNodes.addAll(seachTreeNodes);
            }
        }
    }

    private String getMsgColsTreeSelectCompleteNoSel() {
        return ResManager.loadKDString("已完成搜索，没有找到搜索项。", "ManualScheduleLineFormPlugin_0", "mmc-pfcs-formplugin", new Object[] {});
    }

    private String getMsgColsTreeSelectComplete() {
        return ResManager.loadKDString("已完成搜索。", "ManualScheduleLineFormPlugin_1", "mmc-pfcs-formplugin",
            new Object[] {});
    }

    /**
     * 查看选中的生产线或日期排产情况
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = this.getControl(TREEVIEWAP);
        // Clicking the node that is already focused, as recorded in the cache, is ignored, so the
        // child form is not reloaded for nothing.
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (StringUtils.equals(focusNodeId, getPageCache().get("focusNodeId"))) {
            return;
        } // 单击相同的焦点生产线，不做处理
        // 当前表单，图表显示
        String currFlexView = getCurrFlexView();
        // The new focus is recorded before either view is refreshed, so a repeated click on it is
        // ignored afterwards.
        getPageCache().put("focusNodeId", focusNodeId);
        if (StringUtils.equals(currFlexView, FlexView.TABLE.getValue())
            || StringUtils.isEmpty(currFlexView)) { // 表格或默认显示
            showInContainerForm(focusNodeId);
        } else {
            // 更新已显示图表
            String chart_view_pageid = getPageCache().get("chart_view_pageid");
            if (StringUtils.isNotEmpty(chart_view_pageid)) {
                IFormView chartView = this.getView().getView(chart_view_pageid);
                OperateOption operateOption = OperateOption.create();
                // These are the same four parameters that showChart passes when it opens the
                // chart, so "updatechart" redraws the chart for the new line over the same start
                // date and day count.
                operateOption.setVariableValue("viewpageid", this.getView().getPageId());
                operateOption.setVariableValue("longval", focusNodeId);
                operateOption.setVariableValue("startdate", String.valueOf(getStartDate().getTime()));
                operateOption.setVariableValue("daynum", String.valueOf(getPlanDays()));
                chartView.invokeOperation("updatechart", operateOption);
                // Sending the form action pushes the chart view's changes to the client along with
                // this page's response.
                this.getView().sendFormAction(chartView);
            }
        }

    }

    /**
     * 新建数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
    }

    /**
     * 初始化左侧树
     */
    private void init() {
        // With openType set to "line", the tree is always built from production lines and the date
        // search box is hidden.
        String openType = "line";
        TreeView treeView = this.getControl(TREEVIEWAP);
        treeView.deleteAllNodes();
        long paramId = getParamId();
        List<TreeNode> treeNodeList;
        // 按生产线维度查看
        if (StringUtils.equals(openType, "line")) {
            List<DynamicObject> lineList;

            // Lines chosen in the multi-select "productline" field take priority. Each entry wraps
            // the actual line object under "fbasedataid".
            MulBasedataDynamicObjectCollection lineDynColl = (MulBasedataDynamicObjectCollection) getModel().getValue("productline");
            if(CollectionUtils.isNotEmpty(lineDynColl)){
                lineList = lineDynColl.stream()
                        .map(x->x.getDynamicObject("fbasedataid"))
                        .collect(Collectors.toList());
            } else {
                // 未选生产线时取能力定义中已启用且已审核的生产线
                QFilter lineFilter = ScheduleBenchHelper.getLineFilter(getOrgId(), Collections.emptyList(), Collections.emptyList());
                QFilter enableQfilter = new QFilter("prolinenum.enable", "=", "1");
                QFilter statusQfilter = new QFilter("prolinenum.status", "=", "C");
                DynamicObject[] capacityColl = BusinessDataServiceHelper.load("pfcs_prolineruledef", "prolinenum", new QFilter[] {lineFilter,enableQfilter,statusQfilter });
                Set<String> lineIdSet = new HashSet<>(capacityColl.length + 1);
                lineList = Arrays.stream(capacityColl)
                        .map(x->x.getDynamicObject("prolinenum"))
                        .filter(x->lineIdSet.add(x.getString("id")))
                        .collect(Collectors.toList());
            }
            // 按照生产线生成树
            treeNodeList = getTreeNodeByProductLine(lineList);
            this.getView().setVisible(Boolean.FALSE, SEARCHAP_DATE);
        } else { // 按日期维度查看
            List<ManualDateModel> scheduleDateList = ManualScheduleHelper.getScheduleDateList(paramId, Boolean.TRUE);
            if (CollectionUtils.isEmpty(scheduleDateList)) {
                return;
            }
            // 按照日期生成树
            treeNodeList = getTreeNodeByDate(scheduleDateList);
            this.getView().setVisible(Boolean.FALSE, SEARCHAP);
        }
        // An empty list leaves the tree empty, opens no container form, and leaves the previous
        // "nodeList" cache as it was.
        if (CollectionUtils.isNotEmpty(treeNodeList)) {
            // 增加树节点
            treeView.addNodes(treeNodeList);
            // 缓存
            getPageCache().put("nodeList", SerializationUtils.toJsonString(treeNodeList));
            // 容器显示表格
            showInContainerForm(treeNodeList.get(0).getId());
            getPageCache().remove(CURR_FLEX_VIEW);
            // 默认选中的父节点
            getPageCache().put("focusNodeId", treeNodeList.get(0).getId());
            treeView.focusNode(treeNodeList.get(0));
        }

    }

    private List<TreeNode> getTreeNodeByDate(List<ManualDateModel> scheduleDateList) {
        List<TreeNode> treeNodeList = new ArrayList<>(scheduleDateList.size());
        for (ManualDateModel dateModel : scheduleDateList) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(dateModel.getDateStr());
            treeNode.setText(dateModel.getDateOfWeekStr());
            treeNodeList.add(treeNode);
        }
        return treeNodeList;
    }

    private List<TreeNode> getTreeNodeByProductLine(List<DynamicObject> workCenterDynList) {
        List<TreeNode> treeNodeList = new ArrayList<>(workCenterDynList.size());

        // Sorts the list passed in, in place, by line name, so the tree order and the default node
        // both follow the names.
        workCenterDynList.sort(Comparator.comparing(x -> x.getString("name")));
        for (DynamicObject workCenterDyn : workCenterDynList) {
            TreeNode treeNode = new TreeNode();
            // The line id becomes the node id. That string is what the capability check, the
            // page-id cache and the child form's "openId" all use.
            treeNode.setId(workCenterDyn.getString("id"));
            treeNode.setText(workCenterDyn.getString("name"));
            treeNodeList.add(treeNode);
        }
        return treeNodeList;
    }

    /**
     * 容器中显示表格
     */
    private void showInContainerForm(String focusId) {
        if (StringUtils.isBlank(focusId)) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(SCHEDULE_TABLE_FORMID);
        // The table form always receives "line" as openType, together with the focused line id as
        // openId.
        formShowParameter.setCustomParam("openType", "line");
        // 查询生产线或年月排产
        formShowParameter.setCustomParam("openId", focusId);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("linecustomflex");
        this.getView().showForm(formShowParameter);
        // Maps the node id to the opened page id. sendOpToCustom later uses this map to find the
        // child view for the focused node.
        this.getPageCache().put(focusId, formShowParameter.getPageId());
    }

    /**
     * 读取 cache pageid |左侧树 show in container |右侧框架表格 切换 图表
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals("dorefresh", operateKey)) {
            FormOperate operate = (FormOperate) args.getSource();
            // The "inittree" variable rebuilds the whole tree. Otherwise the focused line's table
            // is reopened unless "unRefreshCusTable" is "1". Removing CURR_FLEX_VIEW then marks
            // the view as table again, because the container now holds the table.
            if (operate.getOption().containsVariable("inittree")) {// 重新生成树
                init();
                // 不刷新自定义控件
            } else if (!"1".equals(operate.getOption().getVariableValue("unRefreshCusTable", "0"))) {
                TreeView treeView = this.getControl(TREEVIEWAP);
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                showInContainerForm(focusNodeId);
                getPageCache().remove(CURR_FLEX_VIEW);
            }
        } else if (StringUtils.equals("reinit", operateKey)) {
            init();
        } else if (StringUtils.equals(SWITCH_VIEW_OP, operateKey)) {
            switchView();
        } else {
            // 自定义按钮操作
            if (StringUtils.equals(LOCK_TABLE_OP, operateKey) || StringUtils.equals(UNLOCK_TABLE_OP, operateKey)
                || StringUtils.equals(DROP_TABLE_OP, operateKey)
                || StringUtils.equals(CANCELDROP_TABLE_OP, operateKey)) {
                sendOpToCustom(operateKey);
            }

        }
    }

    /**
     * 将自定义操作同步至自定义控件和表格操作
     * 
     * @param operateKey
     */
    private void sendOpToCustom(String operateKey) {
        TreeView tree = this.getControl(TREEVIEWAP);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            return;
        }
        String schedulePageId = getPageCache().get(focusNodeId);
        IFormView childView = this.getView().getView(schedulePageId);
        if (childView != null) {
            CustomControl customcontrol = childView.getControl("productbyline");
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("opkey", operateKey);
            // The current time is sent with the key, so two sends of the same key still carry
            // different data.
            paramsMap.put("optime", new Date());
            customcontrol.setData(paramsMap);
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * 切换视图
     */
    private void switchView() {
        String currFlexView = getCurrFlexView();
        TreeView treeView = this.getControl(TREEVIEWAP);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // A missing value counts as table, so the first switch shows the chart. After that, each
        // switch alternates and records the new state.
        if (StringUtils.isEmpty(currFlexView) || StringUtils.equals(currFlexView, FlexView.TABLE.getValue())) {// 显示图表
            showChart(focusNodeId);
            setCurrFlexiew(FlexView.CHART.getValue());
        } else {
            showInContainerForm(focusNodeId);
            setCurrFlexiew(FlexView.TABLE.getValue());
        }
    }

    private String getCurrFlexView() {
        return getPageCache().get(CURR_FLEX_VIEW);
    }

    private void setCurrFlexiew(String flexView) {
        getPageCache().put(CURR_FLEX_VIEW, flexView);
    }

    /**
     * 显示图表
     */
    private void showChart(String focusId) {
        if (StringUtils.isBlank(focusId)) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(CHART_FORM);
        formShowParameter.setCustomParam("viewpageid", this.getView().getPageId());
        formShowParameter.setCustomParam("longval", focusId);
        formShowParameter.setCustomParam("startdate", String.valueOf(getStartDate().getTime()));
        formShowParameter.setCustomParam("daynum", String.valueOf(getPlanDays()));

        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);// 显现在容器
        formShowParameter.getOpenStyle().setTargetKey("linecustomflex");// 对应框架名称
        this.getView().showForm(formShowParameter);
        // For the same node, this overwrites the page id that showInContainerForm stored, so later
        // lookups by node id find the chart page.
        this.getPageCache().put(focusId, formShowParameter.getPageId());
    }

    /**
     * The string values are the ones stored under CURR_FLEX_VIEW; comparisons with the cache go
     * through getValue.
     */
    enum FlexView {
        TABLE("1"), CHART("2");

        private String value;

        FlexView(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

}
