/*
 * Hosts a workbench form that lists one production organisation's shared scheduling plans in a
 * tree and opens the current user's personal copy of the selected plan in an embedded panel. A
 * plan can be picked by a tree click or through an incoming snapshot id. Either way it reaches
 * handlePlanSelect, which finds the user's snapshot row of pfcs_prodschedulplandef (matched on
 * parentplan and user) or builds and saves a new one by copying the plan's fields and filling in
 * defaults. A snapshot flagged isstale triggers a yes/no prompt, and the answer arrives in
 * confirmCallBack; the plan and snapshot ids cross that round trip in the page cache. The page
 * cache also holds the serialized node list and the last clicked plan id, so initPlanTree must run
 * before any node is selected.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 排产参数调整 - 基础插件
 *
 * 功能：
 * - 左侧树形控件：展示排产方案列表，按 createorg_id = 当前组织 + user=0 过滤
 * - 点击树节点 → 加载对应的个人快照
 * - 不存在则自动复制方案数据生成快照
 * - 存在但过期则提示更新
 */
public class SchParamAdjustFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Control keys: the plan tree, the container panel that hosts the snapshot form, and the
     * custom parameter and model field that carry the organisation id.
     */
    private static final String TREEVIEWAP = "treeviewap";
    private static final String FLEXPANELAP3 = "flexpanelap3";
    private static final String PRODUCEORG = "produceorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree may be absent from the layout, hence the null check; without this listener,
        // user clicks never reach treeNodeClick.
        TreeView treeView = (TreeView) this.getControl(TREEVIEWAP);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object produceOrgObj = formShowParameter.getCustomParam(PRODUCEORG);
        // Without a produceorg parameter nothing is initialised, not even the snapshot named by
        // paramId; the value is parsed from its string form, so a non-numeric value throws here.
        if (produceOrgObj == null) {
            return;
        }
        long produceOrg = Long.parseLong(produceOrgObj.toString());

        // 1. 初始化树形控件（先加载节点列表）
        if (produceOrg > 0) {
            // The tree must be filled first, because selecting a node by plan id looks the node up
            // in the list this call caches.
            initPlanTree(produceOrg);
        }

        // 2. 从传入参数定位快照
        Object paramIdObj = formShowParameter.getCustomParam("paramId");
        // paramId is a snapshot id, not a plan id; zero or negative values are ignored.
        if (paramIdObj != null) {
            long paramId = Long.parseLong(paramIdObj.toString());
            if (paramId > 0) {
                // 通过快照主键查询其所属方案（parentplan）并定位
                selectPlanEntryByParamId(paramId);
            }
        }
    }

    /**
     * 根据传入的快照ID定位树节点并加载快照
     * 使用treeNodeClick选中节点，与左侧树选中保持一致
     */
    private void selectPlanEntryByParamId(long paramId) {
        // 1. 通过主键查询其父级（原排产方案）
        try {
            // The lookup of the snapshot's parentplan only serves to highlight the matching tree
            // node; any exception is swallowed, so the passed snapshot is still shown afterwards
            // in every case.
            DynamicObject snapDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef",
                    "id,parentplan",
                    new QFilter[]{ new QFilter("id", "=", paramId) });
            if (snapDyn != null) {
                long parentPlanId = snapDyn.getLong("parentplan");
                if (parentPlanId > 0) {
                    // 使用treeNodeClick选中节点
                    selectTreeNodeByPlanId(parentPlanId);
                }
            }
        } catch (Exception ignored) {
        }
        // 无论是否能选中树节点，都直接加载传入的快照
        showSnapshotForm(paramId);
    }

    /**
     * 通过方案ID使用treeNodeClick选中树节点
     */
    private void selectTreeNodeByPlanId(long planId) {
        TreeView treeView = (TreeView) this.getControl(TREEVIEWAP);
        if (treeView == null) {
            return;
        }

        // Node ids are plan ids as decimal strings, matching how initPlanTree built them.
        String planIdStr = String.valueOf(planId);
        // The nodes are read back from the page cache written by initPlanTree; if nothing was
        // cached, no node is selected.
        String nodeListStr = this.getPageCache().get("nodeList");
        if (StringUtils.isBlank(nodeListStr)) {
            return;
        }

        List<TreeNode> treeNodeList = SerializationUtils.fromJsonStringToList(nodeListStr, TreeNode.class);
        TreeNode targetNode = null;
        for (TreeNode node : treeNodeList) {
            if (StringUtils.equals(node.getId(), planIdStr)) {
                targetNode = node;
                break;
            }
        }

        // A plan missing from the tree, such as one excluded by initPlanTree's organisation, user,
        // status or enable filters, leaves the tree untouched.
        if (targetNode == null) {
            return;
        }

        // initPlanTree sets no parent id on the nodes. If the programmatic click throws, only the
        // plan id is recorded so that a later real click on it counts as a repeat; the caller
        // shows the passed snapshot.
        try {
            // 使用 treeNodeClick 选中节点
            treeView.treeNodeClick(targetNode.getParentid(), targetNode.getId());
            treeView.focusNode(targetNode);
        } catch (Exception e) {
            // treeNodeClick 失败时，仅记录该方案，快照由调用方加载
            this.getPageCache().put("lastClickPlanId", targetNode.getId());
        }
    }

    /**
     * 树节点点击事件 - 加载快照
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView) this.getControl(TREEVIEWAP);
        if (tree == null) {
            return;
        }

        // The plan id comes from the tree's focus state rather than the event and is parsed as a
        // long, so node ids must stay numeric.
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (StringUtils.isBlank(focusNodeId)) {
            return;
        }

        long planId = Long.parseLong(focusNodeId);

        // 避免重复处理
        String lastClickId = this.getPageCache().get("lastClickPlanId");
        // Repeated clicks on the same node are dropped because only a node different from the
        // stored one passes. This class never clears the stored id, so selecting the same plan
        // again needs another node picked in between.
        if (StringUtils.equals(lastClickId, focusNodeId)) {
            return;
        }
        this.getPageCache().put("lastClickPlanId", focusNodeId);

        // 处理方案选择
        handlePlanSelect(planId);
    }

    /**
     * 处理方案选择逻辑（包含加载快照、过期检测、提示更新等）
     */
    private void handlePlanSelect(long planId) {
        // The organisation only matters when a new snapshot must be created; an existing snapshot
        // is returned regardless of it.
        long orgId = getCurrentOrgId();
        if (planId <= 0) {
            return;
        }

        // Null here means a new snapshot failed to save; loadOrCreateSnapshot has already shown
        // the save errors.
        DynamicObject snapDyn = loadOrCreateSnapshot(planId, orgId);
        if (snapDyn == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("加载快照失败", "SchParamAdjustFormPlugin_0", "mmc-pfcs-plugin"));
            return;
        }

        // When isstale is true, the ids are parked in the page cache because the confirm answer
        // arrives in a separate callback. The snapshot is not shown until that answer comes back.
        boolean isStale = Boolean.TRUE.equals(snapDyn.getBoolean("isstale"));
        if (isStale) {
            this.getPageCache().put("pendingPlanId", String.valueOf(planId));
            this.getPageCache().put("pendingSnapId", String.valueOf(snapDyn.getPkValue()));
            ConfirmCallBackListener listener = new ConfirmCallBackListener("syncSnapshotConfirm", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("排产计划方案已被更新，是否同步最新参数到当前快照？",
                            "SchParamAdjustFormPlugin_1", "mmc-pfcs-plugin"),
                    MessageBoxOptions.YesNo,
                    ConfirmTypes.Default,
                    listener
            );
        } else {
            // New snapshots are saved with isstale false, so they always take this branch and open
            // at once.
            showSnapshotForm(snapDyn.getLong("id"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (StringUtils.equals(callBackId, "syncSnapshotConfirm")) {
            String planIdStr = this.getPageCache().get("pendingPlanId");
            String snapIdStr = this.getPageCache().get("pendingSnapId");
            // The pending ids are removed before use so a later confirm cannot act on leftover
            // values; if either is missing, the callback does nothing.
            this.getPageCache().remove("pendingPlanId");
            this.getPageCache().remove("pendingSnapId");
            if (planIdStr == null || snapIdStr == null) {
                return;
            }
            long planId = Long.parseLong(planIdStr);
            long snapId = Long.parseLong(snapIdStr);

            if (MessageBoxResult.Yes.equals(e.getResult())) {
                // The full snapshot is loaded here because the row from loadOrCreateSnapshot held
                // only a few queried fields; if the snapshot no longer exists, nothing is shown.
                DynamicObject snapDyn = BusinessDataServiceHelper.loadSingle(
                        snapId, "pfcs_prodschedulplandef");
                if (snapDyn != null) {
                    refreshSnapshotFromPlan(planId, snapDyn);
                    // The refreshed values, with isstale cleared, are persisted through the
                    // entity's save operation. The form opens only after a successful save;
                    // otherwise the operation errors are displayed.
                    OperationResult result = OperationServiceHelper.executeOperate(
                            "save", "pfcs_prodschedulplandef", new DynamicObject[]{snapDyn});
                    if (result.isSuccess()) {
                        showSnapshotForm(snapDyn.getLong("id"));
                        this.getView().showTipNotification(
                                ResManager.loadKDString("快照已同步更新",
                                        "SchParamAdjustFormPlugin_2", "mmc-pfcs-plugin"));
                    } else {
                        this.getView().showOperationResult(result);
                    }
                }
            } else {
                // Answering No opens the snapshot unchanged with isstale still true, so the prompt
                // appears again on a later selection of this plan.
                showSnapshotForm(snapId);
            }
        }
    }

    /**
     * 初始化排产方案树节点
     *
     * @param orgId 组织ID
     */
    private void initPlanTree(long orgId) {
        TreeView treeView = (TreeView) this.getControl(TREEVIEWAP);
        if (treeView == null) {
            return;
        }

        // user = 0 keeps only the shared plans and excludes per-user snapshots, which carry the
        // creating user's id; only plans with status C that are enabled are listed.
        QFilter orgFilter = new QFilter("createorg_id", "=", orgId);
        QFilter userFilter = new QFilter("user", "=", 0L);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        // Sorting by isdefaultsche descending lists default plans first.
        DynamicObject[] plans = BusinessDataServiceHelper.load(
                "pfcs_prodschedulplandef",
                "id,name,number,isdefaultsche",
                new QFilter[]{orgFilter, userFilter, statusFilter, enableFilter},
                "isdefaultsche desc"
        );

        List<TreeNode> treeNodeList = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(String.valueOf(plan.getLong("id"))); // id 即为 plan.getPkValue()
            treeNode.setText(plan.getString("name"));
            treeNodeList.add(treeNode);
        }

        // Existing nodes are replaced, and the same list is serialized into the page cache so
        // later requests can map a plan id back to its node.
        treeView.deleteAllNodes();
        treeView.addNodes(treeNodeList);
        this.getPageCache().put("nodeList", SerializationUtils.toJsonString(treeNodeList));
    }

    /**
     * 根据方案ID加载快照，不存在则创建
     *
     * @param planId 排产计划方案ID
     * @param orgId  当前组织ID
     * @return 快照 DynamicObject，失败返回 null
     */
    private DynamicObject loadOrCreateSnapshot(long planId, long orgId) {
        // 1. 查询是否已有个人快照
        long userId = RequestContext.get().getCurrUserId();

        // A user's snapshot of a plan is identified by parentplan and user together. queryOne
        // yields a lightweight row holding only the listed fields, which is all handlePlanSelect
        // needs.
        QFilter planFilter = new QFilter("parentplan", "=", planId);
        QFilter userFilter = new QFilter("user", "=", userId);

        DynamicObject snapDyn = QueryServiceHelper.queryOne(
                "pfcs_prodschedulplandef",
                "id,parentplan,isstale,produceorg,user",
                new QFilter[]{planFilter, userFilter});

        if (snapDyn != null) {
            return snapDyn;
        }

        // 2. 创建新快照（parentplan = planId）
        snapDyn = BusinessDataServiceHelper.newDynamicObject(
                "pfcs_prodschedulplandef", true, null);
        // 设置生产组织和创建组织
        DynamicObject orgDyn = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // The loaded organisation serves as both the production and the creating organisation, and
        // the non-zero user id keeps this snapshot out of the plan tree.
        snapDyn.set("produceorg", orgDyn);
        snapDyn.set("createorg", orgDyn);
        snapDyn.set("user", userId);
        snapDyn.set("parentplan", planId);
        snapDyn.set("isstale", false);
        // 复制方案数据到快照
        if(planId!=0){
            // Only the listed header fields and the preprocessing entries are copied; the color
            // and analysis entries below are not copied and get defaults when empty.
            setValueByPlanDef(snapDyn, planId);
        }
        // 处理颜色阈值规则
        if (CollectionUtils.isEmpty(snapDyn.getDynamicObjectCollection("colorentity"))) {
            // Default threshold row of type A: normal up to 80, forewarn from 80 to 100, warn
            // above 100. new BigDecimal(80) renders as 80, so normalthreshold becomes <=80.
            DynamicObject colorDyn = snapDyn.getDynamicObjectCollection("colorentity").addNew();
            colorDyn.set("thresholdtype", "A");
            colorDyn.set("forewarnbetween", new BigDecimal(80));
            colorDyn.set("normalthreshold", "<=" + new BigDecimal(80));
            colorDyn.set("symbol", "-");
            colorDyn.set("forewarnto", new BigDecimal(100));
            colorDyn.set("warnthreshold", ">" + new BigDecimal(100));
        }
        // 处理运算实体分析权重规则
        setAnalysisEntryDefaultVal(snapDyn);
        // The id is generated before saving so the returned object already carries it;
        // handlePlanSelect reads it to open the form.
        snapDyn.set("id",genId(snapDyn.getDataEntityType().getAlias()));
        snapDyn.set("calcstrategy","1");
        snapDyn.set("proplandate",new Date());
        // 检查当前 filtersave_tag
        String currentFilterTag = snapDyn.getString("filtersave_tag");
        // An existing filter value is kept, and the fixed JSON default is written only when the
        // field is blank.
        if (StringUtils.isBlank(currentFilterTag)) {
            // 如果为空，才设置默认值
            snapDyn.set("filtersave_tag",
                    "{\"filterRow\":[{\"id\":\"5CRWWU4G9HNE\",\"leftBracket\":\"\",\"compareType\":\"106\",\"fieldName\":\"schedustatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5S2EY53GH7F+\",\"value\":\"D\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"}],\"forList\":false}");

        }
        if(snapDyn.get("schedulebusinessplan_id")!=null){
            snapDyn.set("schedulebusinessplan_id",2475691030507404288L);
        }
        if(snapDyn.get("orderbusinessplan_id")!=null){
            snapDyn.set("orderbusinessplan_id",2475690551299783680L);
        }
        // 修改number和name，在后面加用户名
        DynamicObject userInfo = UserServiceHelper.getUserInfoByID(userId, "id,number,name");
        // If the user info cannot be read, the snapshot is saved with the plan's own number and
        // name, unsuffixed.
        if (userInfo != null) {
            String userNumber = userInfo.getString("number");
            String userName = userInfo.getString("name");
            String originalNumber = snapDyn.getString("number");
            String originalName = snapDyn.getString("name");

            // 在number后加_用户number，最长150位
            String newNumber = (originalNumber != null ? originalNumber : "") + "_" + userNumber;
            // Example: a 148-character plan number plus _ and user number u01 gives 152
            // characters, which is cut to the first 150; the name has no length cap here.
            if (newNumber.length() > 150) {
                newNumber = newNumber.substring(0, 150);
            }
            snapDyn.set("number", newNumber);
            // 在name后加_用户name
            snapDyn.set("name", (originalName != null ? originalName : "") + "_" + userName);
        }
        // 3. 保存快照
        OperationResult result = OperationServiceHelper.executeOperate(
                "save", "pfcs_prodschedulplandef", new DynamicObject[]{snapDyn});
        // On a failed save the errors are shown and null is returned, which handlePlanSelect turns
        // into an extra failure notification.
        if (!result.isSuccess()) {
            this.getView().showOperationResult(result);
            return null;
        }

        return  snapDyn;
    }


    /**
     * Header fields copied from a plan to its snapshot, both on creation and on refresh. A refresh
     * restores the snapshot's own number and name afterwards, keeping the user suffix.
     */
    private static final Set<String> PLAN_DEF_COPY_FIELDS = new HashSet<>(Arrays.asList(
            "number", "name", "demandprolinerule", "isautochangeline", "isnocrosslinepro",
            "isusebatchpro", "isignorechangeloss", "plandays", "planlockdays", "isaddbybeat",
            "isallowlater", "isignoremaxtimes", "demandleadtime", "newordermodel", "requirepriomodel",
            "granularity"
    ));

    /**
     * 将排产计划方案的参数复制到快照对象
     *
     * @param snapDyn 快照对象
     * @param planDefId 排产计划方案ID
     */
    private void setValueByPlanDef(DynamicObject snapDyn, long planDefId) {
        // 1. 查询排产计划方案数据（含子单据）
        String queryFields = String.join(",", PLAN_DEF_COPY_FIELDS)
                + ",entryentity.isjoincal,entryentity.datasourcenum,entryentity.sourcedocumenttype";
        // Only the listed fields and three preprocessing entry fields are loaded; if the plan is
        // not found, the snapshot stays as it was.
        DynamicObject[] planDyns = BusinessDataServiceHelper.load(
                "pfcs_prodschedulplandef",
                queryFields,
                new QFilter[]{new QFilter("id", "=", planDefId)});
        if (planDyns == null || planDyns.length == 0) {
            return;
        }
        DynamicObject planDyn = planDyns[0];

        // 2. 设置基础属性字段
        for (String field : PLAN_DEF_COPY_FIELDS) {
            // Every listed field is overwritten, with null wherever the plan holds no value.
            snapDyn.set(field, planDyn.get(field));
        }

        // 3. 复制预处理子单据
        copyEntryEntity(snapDyn, planDyn);
    }

    /**
     * 复制预处理设置子单据
     *
     * @param snapDyn 快照对象
     * @param planDyn 排产计划方案对象
     */
    private void copyEntryEntity(DynamicObject snapDyn, DynamicObject planDyn) {
        DynamicObjectCollection planEntries = planDyn.getDynamicObjectCollection("entryentity");
        // A plan without preprocessing entries returns here after the snapshot's existing entries
        // are cleared.
        if (planEntries == null || planEntries.isEmpty()) {
            snapDyn.getDynamicObjectCollection("entryentity").clear();
            return;
        }

        // 重新构建子单据
        DynamicObjectCollection snapEntries = snapDyn.getDynamicObjectCollection("entryentity");
        // Clearing first stops a refresh from duplicating rows. Each plan row becomes one new
        // snapshot row holding only isjoincal, datasourcenum and sourcedocumenttype.
        snapEntries.clear();

        for (DynamicObject planEntry : planEntries) {
            DynamicObject snapEntry = snapEntries.addNew();
            snapEntry.set("isjoincal", planEntry.get("isjoincal"));
            snapEntry.set("datasourcenum", planEntry.get("datasourcenum"));
            snapEntry.set("sourcedocumenttype", planEntry.get("sourcedocumenttype"));
        }
    }

    /**
     * 设置运算实体分析权重默认值
     *
     * @param paramDyn 排产计划方案对象
     */
    private void setAnalysisEntryDefaultVal(DynamicObject paramDyn) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pfcs_prodschedulplandef");
        IDataEntityProperty property = dataEntityType.findProperty("analysisitem");
        DynamicObjectCollection analysisEntry = paramDyn.getDynamicObjectCollection("analysisentry");

        // Defaults apply only when analysisitem is a combo field in the entity metadata and the
        // snapshot has no analysis rows yet; one row is added per combo option, in combo order.
        if (property instanceof ComboProp && analysisEntry.isEmpty()) {
            ComboProp comboProp = (ComboProp) property;
            Map<String, Integer> proportyionValMap = getAnalysisProportyionValMap();
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            for (ValueMapItem item : comboItems) {
                DynamicObject analysisEntryDyn = analysisEntry.addNew();
                String itemValue = item.getValue();
                analysisEntryDyn.set("analysisitem", itemValue);
                // An option with no entry in the weight map gets a null proportion.
                analysisEntryDyn.set("proportion", proportyionValMap.get(itemValue));
            }
        }
    }

    /**
     * 获取运算实体分析权重默认映射
     *
     * @return 运算实体分析权重映射
     */
    private Map<String, Integer> getAnalysisProportyionValMap() {
        // The weights for combo values 1 to 6 sum to 100 (40+20+5+25+5+5).
        Map<String, Integer> map = new HashMap<>(8);
        map.put("1", 40);
        map.put("2", 20);
        map.put("3", 5);
        map.put("4", 25);
        map.put("5", 5);
        map.put("6", 5);
        return map;
    }

    /**
     * 同步最新方案数据到快照
     *
     * @param planId 排产计划方案ID
     * @param snapDyn 快照对象
     */
    private void refreshSnapshotFromPlan(long planId, DynamicObject snapDyn) {
        // Re-copies the plan's fields onto the fully loaded snapshot, keeping its own number and
        // name, and clears isstale; saving is left to the caller.
        String snapNumber = snapDyn.getString("number");
        String snapName = snapDyn.getString("name");
        setValueByPlanDef(snapDyn, planId);
        snapDyn.set("number", snapNumber);
        snapDyn.set("name", snapName);
        snapDyn.set("isstale", false);
    }

    /**
     * 在右侧面板中显示快照表单
     *
     * @param paramId 快照ID
     */
    private void showSnapshotForm(long paramId) {
        // Opens the snapshot's edit form by pkId inside the flexpanelap3 container at full size.
        // paramId and inContainerOpen are passed as custom parameters, and the form's close is
        // reported back as snapshotClose.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setPkId(paramId);
        formShowParameter.setCustomParam("paramId", String.valueOf(paramId));
        formShowParameter.setCustomParam("inContainerOpen", "pfcs_schparamadjust");
        formShowParameter.setFormId("pfcs_prodschedulplandef");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(FLEXPANELAP3);
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "snapshotClose"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Closing the embedded snapshot form also closes this workbench, passing any non-blank
        // return data up to this form's parent first.
        if ("snapshotClose".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData != null && StringUtils.isNotBlank(returnData.toString())) {
                this.getView().returnDataToParent(returnData);
            }
            this.getView().invokeOperation("close");
        }
    }

    /**
     * 获取当前组织ID
     *
     * @return 组织ID
     */
    private long getCurrentOrgId() {
        // The organisation comes first from the produceorg custom parameter, as a number or a
        // numeric string. Failing that it comes from the model's produceorg field, and it is 0 if
        // neither gives a value.
        Object orgParam = this.getView().getFormShowParameter().getCustomParam(PRODUCEORG);
        if (orgParam instanceof Number) {
            return ((Number) orgParam).longValue();
        } else if (orgParam != null) {
            try {
                return Long.parseLong(orgParam.toString());
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        DynamicObject orgDyn = (DynamicObject) this.getModel().getValue(PRODUCEORG);
        if (orgDyn != null) {
            return orgDyn.getLong("id");
        }
        return 0L;
    }
    /**
     * Called by loadOrCreateSnapshot with the entity type's alias, and returns the long id
     * DB.genLongId produces for it.
     */
    protected long genId(String entityAlias) {
        return DB.genLongId(entityAlias);
    }


}
