/*
 * Backs the list of production-scheduling initialization records with a filter panel limited to
 * the user's permitted, enabled organizations in the current plan view, and with two
 * initialization operations. Before the "init" operation runs, each selected record's type picks
 * which configuration entities are checked for existing records with the codes that initialization
 * would generate. Any matches become a Yes/No confirmation, and the operation is cancelled. A
 * chosen calculation-plan id and the selected row ids are stored in the page cache so that
 * invokeInitOp can read them later. invokeInitOp runs either after a successful operation or when
 * the user answers Yes.
 */
package kd.mmc.pfcs.formplugin.initdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pfcs.common.enums.InitContextEnum;
import kd.mmc.pfcs.common.util.PFCSInitHelper;
import kd.mmc.pfcs.common.util.PlanViewOrgHelper;

/**
 * 生产计划编制相关参数初始化
 *
 * @see PFCSInitHelper
 */
public class PFCS_InitDataList extends AbstractListPlugin {
    /**
     * 基础数据初始化操作
     */
    private static final String INIT_CONFIG = "init_config";
    /**
     * 业务数据初始化操作
     */
    private static final String INIT = "init";
    /**
     * 刷新
     */
    private static final String REFRESH = "refresh";
    /**
     * Entity number of the records this list shows. It is used both for the permission lookup on
     * the filter panel and for loading the selected rows before "init".
     */
    private static final String PFCS_INITDATA = "pfcs_initdata";
    /**
     * 缓存中计划方案 key
     */
    private static final String CALC_PLAN_ID = "calcPlanId";
    /**
     * 缓存中初始化标识ID key
     */
    private static final String INIT_IDS = "init_ids";

    /**
     * Rebuilds the options of the first common filter column whose field name starts with "org".
     * Only orgs that meet all three conditions remain: permitted to the user, enabled, and in the
     * plan view. orgPks collects every listed org id so the default value can be chosen
     * afterwards.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //过滤面板当前用户可用生产组织
        List<Object> orgPks = new ArrayList(16);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn columnFilter = (CommonFilterColumn) filterColumn;
            if (!columnFilter.getFieldName().startsWith("org")) {
                continue;
            }

            //规划视图不为空时，只显示视图中的主组织
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            Long uid = RequestContext.get().getCurrUserId();
            // Looks up which orgs the current user may use for this entity within the app found by
            // the number "pfcs", using the given permission item.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(uid, BizAppServiceHelp.getAppIdByAppNumber("pfcs"),
                    PFCS_INITDATA, "47150e89000000ac");
            //清除原有值
            columnFilter.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList(16);

            List<QFilter> qfilters = new ArrayList<>(3);
            QFilter permFilter = null;
            // The permission filter is added only when the user lacks all-org permission, so a
            // user with full permission sees every enabled org in the plan view.
            if (!result.hasAllOrgPerm()) {
                permFilter = new QFilter("id", "in", result.getHasPermOrgs());
                qfilters.add(permFilter);
            }
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            //计划视图过滤
            QFilter pkFilter = new QFilter("id", "in", orgIds);
            qfilters.add(enableFilter);
            qfilters.add(pkFilter);
            //组织缓存机制
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                    qfilters.toArray(new QFilter[0]));
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_org");
            // Copies the cached org map into an entity-typed collection so a null map yields an
            // empty list instead of a failure. Combo order then follows the map's value order.
            DynamicObjectCollection orgColl = new DynamicObjectCollection(mainEntityType, null);
            if (orgMap != null) {
                orgColl.addAll(orgMap.values());
            }
            for (DynamicObject org : orgColl) {
                Object orgPk = org.getPkValue();
                orgPks.add(orgPk);
                // Each combo item shows the org's localized name and stores its primary key as
                // text, which is the form the default value uses below.
                comboItems.add(new ComboItem(new LocaleString(org.getLocaleString("name").getLocaleValue()), orgPk.toString()));
            }
            columnFilter.setComboItems(comboItems);
            //设置默认选中值：优先选择当前组织；当前组织没有生产权限时，取第一个有生产权限的组织
            List<Object> defaultOrg = new ArrayList<>();
            long currentOrgId = RequestContext.get().getOrgId();
            // Compares by converting each listed key back to Long. For example, orgs 100 and 200
            // listed with current org 200 matches, so 200 becomes the default.
            boolean match = orgPks.stream().map(org -> Long.valueOf(org.toString()))
                    .anyMatch(org -> org.equals(currentOrgId));
            // The first listed org is the default only when the current org is absent and at least
            // one org is listed. With an empty list, the current org id is still set as the
            // default.
            if (!match && !ObjectUtils.isEmpty(orgColl)) {
                defaultOrg.add(String.valueOf(orgColl.get(0).getPkValue()));
            } else {
                defaultOrg.add(String.valueOf(currentOrgId));
            }
            columnFilter.setDefaultValues(defaultOrg);
            // Stops after the first org column, so any later org columns keep their original
            // options.
            break;
        }
    }

    /**
     * Limits the F7 selector of any filter field whose name contains "org" to orgs in the current
     * plan view, matching the restriction applied to the combo options.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        if (field != null && field.contains("org")) {
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            args.addCustomQFilter(orgFilter);
        }
    }

    /**
     * Before "init" runs, gathers conflict messages for the selected records. If there are any, it
     * asks for confirmation and cancels the operation so that confirmCallBack can continue it.
     * Other operation keys only get the single-org check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();

        IListView listView = (IListView) this.getView();
        //当前选择EP组织
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // The exactly-one-org check applies only to operations of type "donothing". Returning
        // early there leaves the operation cancelled by checkUseOrg.
        if (StringUtils.equalsIgnoreCase(op.getType(), "donothing")) {
            //非单据操作,校验使用组织
            if (!checkUseOrg(selectedMainOrgIds, args)) {
                return;
            }
        }

        if (StringUtils.equalsIgnoreCase(key, INIT)) {
            // Takes the selected main org as the org whose data is checked; init is of type
            // "donothing", so the check above has left exactly one.
            Long useOrgId = selectedMainOrgIds.get(0);
            // msg collects priority-type and priority-model messages; calcMsg collects those from
            // the other entities. Both accumulate across all selected records, and both are shown
            // together in one confirmation.
            StringBuilder msg = new StringBuilder();
            StringBuilder calcMsg = new StringBuilder();
            //当前选中行
            List<Long> ids = getPkValues(selectedRows);
            QFilter qFilter = new QFilter("id", "in", ids);
            // Stays 0 unless an AlgoModule record leaves calcMsg non-empty. invokeInitOp passes it
            // on to PFCSInitHelper.initMpsData.
            Long calcId = 0L;
            DynamicObject[] datas = BusinessDataServiceHelper.load(PFCS_INITDATA
                    , "id,inittype,initstatus"
                    , new QFilter[]{qFilter});
            for (DynamicObject data : datas) {
                ILocaleString inittype = data.getLocaleString("inittype");
                Long id = data.getLong("id");
                // The record's localized init type chooses which branch, and therefore which
                // entities, are checked. A type matching none of the three handled values adds no
                // messages.
                InitContextEnum initContextEnum = InitContextEnum.fromName(inittype);
                Map<String, String> tipMessage = new HashMap<>(16);
                Map<String, String> tipMessage_public = new HashMap<>(16);
                // Created fresh for each record. sb gathers codes whose ctrlstrategy is "5", or
                // codes owned by the use org in the priority checks. sb1 gathers the remaining
                // codes. getTipMessage empties them after each entity.
                StringBuilder sb = new StringBuilder();
                StringBuilder sb1 = new StringBuilder();
                //输出数据生成提示信息
                if (initContextEnum == InitContextEnum.AlgoModule) {//求解方案
                    //判断是否存在重名的解方案方属的数据状态类型为"控制策略"与"初始化操作"相同的数据，如果存在则不予初始化操作
                    List<String> numberList = new ArrayList<>(16);
                    numberList.add("JSFA_SCHEDULE_BRANCE");
                    numberList.add("JSFA_SCHEDULE_CAL");
                    numberList.add("JSFA_SCHEDULE_GETORDER");
                    QFilter qFilter_org = new QFilter("createorg", "=", useOrgId);
                    QFilter qFilter_number = new QFilter("number", "in", numberList);
                    //查询计划方案汇总
                    DynamicObjectCollection mrp_calplanconfig = QueryServiceHelper.query("mrp_calplanconfig", "number,id,ctrlstrategy", new QFilter[]{qFilter_org, qFilter_number});
                    for (DynamicObject dynamicObject : mrp_calplanconfig) {
                        if ("5".equals(dynamicObject.getString("ctrlstrategy"))) {//特殊控制
                            sb.append(dynamicObject.getString("number")).append("、");
                        } else {//普通
                            sb1.append(dynamicObject.getString("number")).append("、");
                        }
                    }
                    String mess = ResManager.loadKDString("当前组织下计算方案配置存在编码为“%1$s”且控制策略与初始化不同的数据，无法初始化操作。", "MPSInitDataList_19", "mmc-mps-formplugin",
                            new Object[0]);
                    // Turns the "5"-strategy codes into the message saying initialization cannot
                    // proceed. The following call turns the other codes into the message asking
                    // whether to regenerate them.
                    getTipMessage(sb, calcMsg, mess);
                    mess = ResManager.loadKDString("当前组织下计算方案配置存在编码为“%1$s”的私有数据，是否重新生成？", "MPSInitDataList_20", "mmc-mps-formplugin",
                            new Object[0]);
                    getTipMessage(sb1, calcMsg, mess);
                    //判断是否存在重名的解方案方属的数据状态类型为"控制策略"与"初始化操作"相同的数据，如果存在则不予初始化操作
                    numberList.clear();
                    numberList.add("SCHEDULE_CAL");
                    numberList.add("SCHEDULE_BRANCH");
                    numberList.add("SCHEDULE_GETORDER");
                    //查询业务方案配置
                    DynamicObjectCollection mrp_businessplan = QueryServiceHelper.query("mrp_businessplan", "number,id,ctrlstrategy", new QFilter[]{qFilter_org, qFilter_number});
                    for (DynamicObject dynamicObject : mrp_businessplan) {
                        if ("5".equals(dynamicObject.getString("ctrlstrategy"))) {//特殊控制
                            sb.append(dynamicObject.getString("number")).append("、");
                        } else {//普通
                            sb1.append(dynamicObject.getString("number")).append("、");
                        }
                    }
                    mess = ResManager.loadKDString("当前组织下业务方案配置存在编码为“%1$s”且控制策略与初始化不同的数据，无法初始化操作。", "MPSInitDataList_19", "mmc-mps-formplugin",
                            new Object[0]);
                    getTipMessage(sb, calcMsg, mess);
                    mess = ResManager.loadKDString("当前组织下业务方案配置存在编码为“%1$s”的私有数据，是否重新生成？", "MPSInitDataList_20", "mmc-mps-formplugin",
                            new Object[0]);
                    getTipMessage(sb1, calcMsg, mess);
                    numberList.clear();
                    // Looks at calcMsg as a whole, including text added by earlier records. So any
                    // non-empty calcMsg makes this record's id the calculation-plan id.
                    if (calcMsg.length() > 0) {
                        calcId = id;
                    }
                } else if (initContextEnum == InitContextEnum.ResModule) {//资源模块
                    //判断是否存在重名的解方案方属的数据状态类型为"控制策略"与"初始化操作"相同的数据，如果存在则不予初始化操作
                    List<String> numberList = new ArrayList<>(16);
                    numberList.add("SaleOrderToUnscheduledOrder");
                    numberList.add("PlanOrderToUnscheduledOrder");
                    QFilter qFilter_org = new QFilter("createorg", "=", useOrgId);
                    QFilter qFilter_number = new QFilter("number", "in", numberList);
                    // Looks for field-transfer records of the use org with either order-conversion
                    // code and splits them by ctrlstrategy, the same way as the plan configs.
                    DynamicObjectCollection mrp_algoregister = QueryServiceHelper.query("mrp_billfieldtransfer", "number,id,ctrlstrategy,createorg,createorg.number", new QFilter[]{qFilter_org, qFilter_number});
                    for (DynamicObject dynamicObject : mrp_algoregister) {
                        if ("5".equals(dynamicObject.getString("ctrlstrategy"))) {//特殊控制
                            sb.append(dynamicObject.getString("number")).append("、");
                        } else {//普通
                            sb1.append(dynamicObject.getString("number")).append("、");
                        }
                    }
                    String mess = ResManager.loadKDString("当前组织下实体字段映射存在编码为“%1$s”且控制策略与初始化不同的数据，无法初始化操作。", "MPSInitDataList_19", "mmc-mps-formplugin",
                            new Object[0]);
                    getTipMessage(sb, calcMsg, mess);
                    mess = ResManager.loadKDString("当前组织下实体字段映射存在编码为“%1$s”的私有数据，是否重新生成？", "MPSInitDataList_20", "mmc-mps-formplugin",
                            new Object[0]);
                    getTipMessage(sb1, calcMsg, mess);

                    //判断是否存在重名的资源方案方属的数据状态类型为"控制策略"与"初始化操作"相同的数据，如果存在则不予初始化操作
                    tipMessage = new HashMap<>(16);
                    tipMessage_public = new HashMap<>(16);
                    numberList.clear();
                    numberList.add("UnscheduledOrder");
                    //查询资源注册模型
                    DynamicObjectCollection mrp_resourceregister_cf = QueryServiceHelper.query("mrp_resourceregister_cf", "number,id,ctrlstrategy,createorg,createorg.number", new QFilter[]{qFilter_org, qFilter_number});
                    for (DynamicObject dynamicObject : mrp_resourceregister_cf) {
                        if ("5".equals(dynamicObject.getString("ctrlstrategy"))) {//特殊控制
                            sb.append(dynamicObject.getString("number")).append("、");
                        } else {//普通
                            sb1.append(dynamicObject.getString("number")).append("、");
                        }
                    }
                    mess = ResManager.loadKDString("当前组织“资源注册模型”中存在编码为“%1$s”且控制策略与初始化不同的数据，无法初始化操作。", "MPSInitDataList_19", "mmc-mps-formplugin",
                            new Object[0]);
                    getTipMessage(sb, calcMsg, mess);
                    mess = ResManager.loadKDString("当前组织“资源注册模型”中存在编码为“%1$s”的私有数据，是否重新生成？", "MPSInitDataList_20", "mmc-mps-formplugin",
                            new Object[0]);
                    getTipMessage(sb1, calcMsg, mess);
                } else if (initContextEnum == InitContextEnum.PlanConfigModule) {//计划与配置
                    List<String> numberList = new ArrayList<>(16);
                    QFilter qFilter_org = new QFilter("createorg", "=", useOrgId);
                    // The helper supplies the scheduling-plan definition code expected for this
                    // org. It is added to numberList after qFilter_number has been built from that
                    // list.
                    String prodschedulplandefNumberByOrg = PFCSInitHelper.getProdschedulplandefNumberByOrg(useOrgId);
                    QFilter qFilter_number = new QFilter("number", "in", numberList);
                    numberList.add(prodschedulplandefNumberByOrg);
                    //查询排产计划方案定义
                    DynamicObjectCollection pfcs_prodschedulplandef = QueryServiceHelper.query("pfcs_prodschedulplandef", "number,id,ctrlstrategy,createorg,createorg.number", new QFilter[]{qFilter_org, qFilter_number});
                    for (DynamicObject dynamicObject : pfcs_prodschedulplandef) {
                        if ("5".equals(dynamicObject.getString("ctrlstrategy"))) {//特殊控制
                            sb.append(dynamicObject.getString("number")).append("、");
                        } else {//普通
                            sb1.append(dynamicObject.getString("number")).append("、");
                        }
                    }
                    String mess = ResManager.loadKDString("当前组织下“排产计划方案定义”存在编码为“%1$s”且控制策略与初始化不同的数据，无法初始化操作。", "MPSInitDataList_19", "mmc-mps-formplugin",
                            new Object[0]);
                    getTipMessage(sb, calcMsg, mess);
                    mess = ResManager.loadKDString("当前组织下“排产计划方案定义”存在编码为“%1$s”的私有数据，是否重新生成？", "MPSInitDataList_20", "mmc-mps-formplugin",
                            new Object[0]);
                    getTipMessage(sb1, calcMsg, mess);
                    //判断是否存在重名的优先级类型定义的数据状态类型为"控制策略"与"初始化操作"相同的数据，如果存在则不予初始化操作
                    tipMessage = new HashMap<>(16);
                    tipMessage_public = new HashMap<>(16);
                    numberList.clear();
                    numberList.add("FCS_ReqPriority");
                    //查询排程需求优先级类型
                    DynamicObjectCollection mrp_priority_type = QueryServiceHelper.query("mrp_priority_type", "number,id,ctrlstrategy,createorg,createorg.number", new QFilter[]{qFilter_number});
                    for (DynamicObject dynamicObject : mrp_priority_type) {
                        // A ctrlstrategy of "7" records the code under its creating org's number
                        // in tipMessage. Otherwise the code goes to sb when the use org created
                        // it, or to tipMessage_public when another org did.
                        if ("7".equals(dynamicObject.getString("ctrlstrategy"))) {//共享
                            putMessToMap(dynamicObject, tipMessage);
                        } else {//不共享
                            Long createorg = dynamicObject.getLong("createorg");
                            if (createorg.equals(useOrgId)) {//当前组织下的数据
                                sb.append(dynamicObject.getString("number")).append("、");
                            } else {
                                putMessToMap(dynamicObject, tipMessage_public);
                            }
                        }
                    }

                    String beginMess = ResManager.loadKDString("当前组织“需求优先级类型定义”中存在编码为“%1$s”的全局共享数据，是否重新生成？", "PFCSInitDataList_3",
                            "mmc-pfcs-formplugin",
                            new Object[0]);
                    // These messages go into msg rather than calcMsg, so they never affect calcId.
                    getTipMessage(sb, msg, beginMess);
                    beginMess = ResManager.loadKDString("组织“%1$s”在“需求优先级类型定义”中存在编码为“%2$s”，且控制策略与初始化不同的数据，无法初始化操作。", "PFCSInitDataList_4",
                            "mmc-pfcs-formplugin",
                            new Object[0]);
                    // Emits one line per org in tipMessage, giving the org number and the codes
                    // joined for that org.
                    appendMessage(tipMessage, msg, beginMess);
                    beginMess = ResManager.loadKDString("组织“%1$s”下“需求优先级类型定义”存在编码为“%2$s”的全局共享数据，是否重新生成？", "PFCSInitDataList_5", "mmc-pfcs-formplugin",
                            new Object[0]);
                    appendMessage(tipMessage_public, msg, beginMess);

                    //判断是否存在重名的优先级模型配置的数据状态类型为"控制策略"与"初始化操作"相同的数据，如果存在则不予初始化操作
                    tipMessage = new HashMap<>(16);
                    tipMessage_public = new HashMap<>(16);
                    numberList.clear();
                    numberList.add("FCS_ReqPriority");
                    // Repeats the priority-type check for priority models with the same code,
                    // across all orgs. Fresh maps keep the two entities' messages apart.
                    DynamicObjectCollection msplan_priority_model = QueryServiceHelper.query("msplan_priority_model", "number,id,ctrlstrategy,createorg,createorg.number", new QFilter[]{qFilter_number});
                    for (DynamicObject dynamicObject : msplan_priority_model) {
                        if ("7".equals(dynamicObject.getString("ctrlstrategy"))) {//共享
                            putMessToMap(dynamicObject, tipMessage);
                        } else {//不共享
                            Long createorg = dynamicObject.getLong("createorg");
                            if (createorg.equals(useOrgId)) {//当前组织下的数据
                                sb.append(dynamicObject.getString("number")).append("、");
                            } else {
                                putMessToMap(dynamicObject, tipMessage_public);
                            }
                        }
                    }
                    beginMess = ResManager.loadKDString("当前组织“需求优先级模型配置”中存在编码为“%1$s”的全局共享数据，是否重新生成？", "PFCSInitDataList_6",
                            "mmc-pfcs-formplugin",
                            new Object[0]);
                    getTipMessage(sb, msg, beginMess);
                    beginMess = ResManager.loadKDString("组织“%1$s”在“需求优先级模型配置”中存在编码为“%2$s”，且控制策略与初始化不同的数据，无法初始化操作。", "PFCSInitDataList_7",
                            "mmc-pfcs-formplugin",
                            new Object[0]);
                    appendMessage(tipMessage, msg, beginMess);
                    beginMess = ResManager.loadKDString("组织“%1$s”下“需求优先级模型配置”存在编码为“%2$s”的全局共享数据，是否重新生成？", "PFCSInitDataList_8",
                            "mmc-pfcs-formplugin",
                            new Object[0]);
                    appendMessage(tipMessage_public, msg, beginMess);
                }
            }
            //计划方案id
            this.getPageCache().put(CALC_PLAN_ID, calcId.toString());
            //选中行id
            this.getPageCache().put(INIT_IDS, SerializationUtils.toJsonString(ids));

            // When any message exists, the combined text is shown with Yes/No buttons. The
            // operation key is the callback id, and the operation is cancelled. Without messages,
            // the operation goes ahead and afterDoOperation starts initialization.
            if (msg.length() > 0 || calcMsg.length() > 0) {
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(key, this);
                confirmCallBack.setView(this.getView());

                StringBuilder tip = new StringBuilder();
                // calcMsg text comes before msg text, and each block ends with a CRLF.
                if (calcMsg.length() > 0) {
                    tip.append(calcMsg).append("\r\n");
                }
                if (msg.length() > 0) {
                    tip.append(msg).append("\r\n");
                }

                this.getView().showConfirm(tip.toString(), MessageBoxOptions.YesNo, confirmCallBack);
                args.setCancel(true);
                return;
            }


        }
    }

    /**
     * Appends one formatted line per map entry. The entry key fills the first placeholder and the
     * joined codes fill the second. An empty map adds nothing.
     */
    private void appendMessage(Map<String, String> tipMessage, StringBuilder calcMsg, String beginMess) {
        if (tipMessage.size() != 0) {
            for (Map.Entry<String, String> mapEntry : tipMessage.entrySet()) {
                String orgNumber = mapEntry.getKey();
                String value = mapEntry.getValue();
                calcMsg.append(String.format(beginMess, orgNumber, value)).append("\r\n");
            }
        }
    }

    /**
     * Groups codes by creating org number. For example, codes A then B from org "X" leave "X"
     * mapped to "A、B".
     */
    private void putMessToMap(DynamicObject dynamicObject, Map<String, String> tipMessage) {
        String orgNumber = dynamicObject.getString("createorg.number");
        if (tipMessage.containsKey(orgNumber)) {
            String s = tipMessage.get(orgNumber);
            s += "、" + dynamicObject.getString("number");
            tipMessage.put(orgNumber, s);
        } else {
            tipMessage.put(orgNumber, dynamicObject.getString("number"));
        }
    }

    /**
     * Drops the trailing "、" separator, formats the message with the remaining list, and empties
     * sb so the next entity starts fresh. For example, "A、B、" becomes "A、B". Nothing is added when
     * sb is empty.
     */
    private void getTipMessage(StringBuilder sb, StringBuilder calcMsg, String mess) {
        if (sb.length() != 0) {
            String substring = sb.substring(0, sb.length() - 1);
            //清空sb
            sb.setLength(0);
            String format = String.format(mess, substring);
            calcMsg.append(format).append("\r\n");
        }
    }

    /**
     * Passes only when exactly one main org is selected. With none or several, it shows a tip and
     * cancels the operation.
     */
    private boolean checkUseOrg(List<Long> selectedMainOrgIds, BeforeDoOperationEventArgs args) {
        if (selectedMainOrgIds.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择“生产组织”。", "MPSInitDataList_7", "mmc-mps-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }


    /**
     * 获取选中行id
     *
     * @param selectedRows {@link ListSelectedRowCollection} 选中行
     * @return 主键id集合
     */
    private List<Long> getPkValues(ListSelectedRowCollection selectedRows) {
        // Keeps the selection order and casts each primary key to Long, so the list matches the
        // ids the load query and the page cache expect.
        List<Long> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long id = (Long) row.getPrimaryKeyValue();
            ids.add(id);
        }
        return ids;
    }

    /**
     * Starts the matching initialization only when the operation succeeded. An "init" operation
     * cancelled for confirmation does not get here as a success; it continues through
     * confirmCallBack instead.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (StringUtils.equalsIgnoreCase(key, INIT_CONFIG) && e.getOperationResult().isSuccess()) {
            invokeInitConfigOp();
        } else if (StringUtils.equalsIgnoreCase(key, INIT) && e.getOperationResult().isSuccess()) {
            invokeInitOp();
        }
    }

    /**
     * 初始化基础数据
     */
    private void invokeInitConfigOp() {
        // Generates base configuration data for the first selected main org, then refreshes. With
        // no org selected, it returns without refreshing.
        IListView listView = (IListView) this.getView();
        //使用组织
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        if (selectedMainOrgIds.isEmpty()) {
            return;
        }
        //生成初始化配置数据
        PFCSInitHelper.initConfigData(selectedMainOrgIds.get(0));
        //刷新数据
        this.getView().invokeOperation(REFRESH);
    }

    /**
     * 初始化业务数据
     */
    private void invokeInitOp() {
        // Reads the calculation-plan id and the row ids stored by beforeDoOperation. A missing or
        // blank plan id becomes 0. With no stored ids, it returns without refreshing or notifying.
        IListView listView = (IListView) this.getView();
        //使用组织
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        List<Long> ids = null;
        // When no main org is selected, the helper is skipped, but the list is still refreshed and
        // the success notice is still shown.
        if (!selectedMainOrgIds.isEmpty()) {
            Long useOrgId = selectedMainOrgIds.get(0);
            String calcStr = this.getPageCache().get(CALC_PLAN_ID);
            long calcId = 0L;
            if (StringUtils.isNotBlank(calcStr)) {
                calcId = Long.parseLong(calcStr);
            }
            String jsonStr = this.getPageCache().get(INIT_IDS);
            if (StringUtils.isNotBlank(jsonStr)) {
                ids = SerializationUtils.fromJsonStringToList(jsonStr, Long.class);
            }

            if (ids == null || ids.isEmpty()) {
                return;
            }

            //生成业务配置数据
            PFCSInitHelper.initMpsData(useOrgId, ids, calcId, getView().getFormShowParameter().getAppId());
        }
        //刷新列表数据
        this.getView().invokeOperation(REFRESH);
        this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "MPSInitDataList_8", "mmc-mps-formplugin",
                new Object[0]));
    }

    /**
     * Continues initialization when the user answers Yes to the confirmation. The callback id must
     * equal INIT exactly, while beforeDoOperation matched the key ignoring case. A No answer
     * leaves the cancelled operation as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes && INIT.equals(e.getCallBackId())) {
            invokeInitOp();
        }
    }
}
