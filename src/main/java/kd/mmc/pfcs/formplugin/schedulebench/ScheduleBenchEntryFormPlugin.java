/*
 * Backs the entry page of the production scheduling workbench, where a user picks an organization,
 * a scheduling plan scheme, the number of plan days, production lines and a start date before
 * opening the main workbench. Each user keeps one personal plan-definition record per organization
 * in pfcs_prodschedulplandef. The id of the record being edited is held in the page cache under
 * "paramId". Opening the page or switching organization loads the user's latest record into the
 * form. Later edits to the scheme, days, lines or start date save that record again through
 * autoSaveSnapshot. The schedule operation first checks for a scheme and a per-user organization
 * lock, then saves the record and opens the main workbench in a new tab.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchLockUtils;

/**
 * 排产工作台 - 排产计划填写页面插件
 */
public class ScheduleBenchEntryFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Operation key that both beforeDoOperation and afterDoOperation react to; no other operation
     * is handled.
     */
    private static final String OP_SCHEDULE = "schedule";

    /**
     * Field keys of the entry form; productorg is also read through its "productorg_id" form when
     * only the id is needed.
     */
    private static final String PRODUCTORG = "productorg";
    private static final String PLANSCHEME = "planscheme";
    private static final String PLANDAYS = "plandays";
    private static final String PRODUCTLINE = "productline";
    private static final String STARTDATE = "startdate";

    /**
     * Hooks this plugin into the product line F7 so beforeF7Select can narrow the lines offered;
     * the null check skips the hook when the form has no such control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit control = this.getControl(PRODUCTLINE);
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
    }


    /**
     * A new page starts on the organization of the current request context, then fills the
     * remaining defaults for that organization and the current user.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = RequestContext.get().getOrgId();
        //默认组织 我的组织
        this.getModel().beginInit();
        this.getModel().setItemValueByID(PRODUCTORG, orgId);
        this.getModel().endInit();

        setValueByOrgAndUser(orgId);

    }

    /**
     * 根据组织和用户设置排产计划方案和排产天数，并保存排产参数方案id到缓存
     *
     * @param orgId
     */
    private void setValueByOrgAndUser(long orgId) {
        // Picks the current user's most recently modified personal record for this organization,
        // since results are sorted by modifytime descending and limited to one row.
        long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("produceorg", QCP.equals, orgId);
        qFilter.and(new QFilter("user", QCP.equals, userId));
        DynamicObjectCollection results = QueryServiceHelper.query("pfcs_prodschedulplandef", "id", new QFilter[]{qFilter}, "modifytime desc", 1);
        // Clears any id cached for a previous organization, so an organization with no record
        // never reuses another organization's record.
        this.getPageCache().remove("paramId");
        if (!results.isEmpty()) {
            long paramId = results.get(0).getLong("id");
            DynamicObject paramDyn = BusinessDataServiceHelper.loadSingle(paramId,"pfcs_prodschedulplandef");
            // If the row found by the query cannot be loaded, the method returns with the cache
            // already cleared and the form fields untouched.
            if(paramDyn == null){
                return;
            }
            this.getPageCache().put("paramId",Long.toString(paramId));

            Long parentplanId = paramDyn.getLong("parentplan");
            //过滤掉失效和禁用的
            QFilter statusFilter = new QFilter("status", QCP.equals, "C");
            QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
            // The parent scheme is only filled if it is still in status C and enabled; otherwise
            // the scheme field keeps whatever value it had.
            if(parentplanId > 0){
                QFilter schemeFilter = new QFilter("id", QCP.equals, parentplanId);
                boolean exists = QueryServiceHelper.exists("pfcs_prodschedulplandef",new QFilter[]{schemeFilter,statusFilter,enableFilter});
                if(exists){
                    this.getModel().setValue(PLANSCHEME,parentplanId);
                }
            }
            this.getModel().setValue(PLANDAYS,paramDyn.getLong("plandays"));
            // The stored line collection is filtered in place: ids are taken from the
            // multi-basedata key fbasedataid_id and matched against enabled, status-C rows of
            // pfcs_prolineruledef.
            DynamicObjectCollection lineColl = paramDyn.getDynamicObjectCollection("productline");
            if(CollectionUtils.isNotEmpty(lineColl)){
                List<Long> lineIdList = lineColl.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
                QFilter lineFilter = new QFilter("prolinenum", QCP.in, lineIdList);
                DynamicObjectCollection enableLineColl = QueryServiceHelper.query("pfcs_prolineruledef","prolinenum",new QFilter[]{lineFilter, statusFilter, enableFilter});
                // Pruning runs only when the counts differ. For example, with three stored lines
                // of which two are still enabled, the third is removed before the collection is
                // written to the form.
                if(enableLineColl.size() != lineColl.size()){
                    Set<Long> enableLineIdSet = enableLineColl.stream().map(x -> x.getLong("prolinenum")).collect(Collectors.toSet());
                    lineColl.removeIf( dynamicObject -> !enableLineIdSet.contains(dynamicObject.getLong("fbasedataid_id")));
                }
            }
            this.getModel().setValue(PRODUCTLINE,lineColl);
        } else {
            //查找默认的排产计划方案
            long schemeId = getDefaultScheme(orgId);
            this.getModel().setItemValueByID(PLANSCHEME, schemeId);
        }
    }

    // 获取默认的排产计划方案
    private long getDefaultScheme(long orgId) {
        QFilter qFilter = new QFilter("createorg_id", QCP.equals, (Object) orgId);
        qFilter.and("isdefaultsche", QCP.equals, Boolean.TRUE);
        qFilter.and("status", QCP.equals, Character.valueOf('C'));
        qFilter.and("enable", QCP.equals, "1");
        DynamicObject proPlanSch = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "id", new QFilter[]{qFilter});
        if (proPlanSch != null) {
            return proPlanSch.getLong("id");
        }
        return 0;
    }


    /**
     * Routes field changes: a new organization reloads the defaults, a new scheme re-resolves the
     * cached record before saving, and days, lines or start date only save.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (StringUtils.equals(propName, PRODUCTORG)) {
            //切换组织
            DynamicObject orgDyn = (DynamicObject) this.getModel().getValue(PRODUCTORG);
            if (orgDyn != null) {
                // The primary key is cast to Long, so this branch assumes organization keys are
                // Long values.
                setValueByOrgAndUser((Long) orgDyn.getPkValue());
            }
            // This runs after the reload, so any lines filled from the personal record are cleared
            // again; the user must choose lines for the new organization.
            this.getModel().setValue(PRODUCTLINE,null);
        } else if(StringUtils.equals(propName, PLANSCHEME)){
            updateParamIdByPlanScheme();

            // Runs after updateParamIdByPlanScheme so the save targets the record that already
            // belongs to the new scheme, or creates one when none exists.
            autoSaveSnapshot();
        } else if(StringUtils.equals(propName, PLANDAYS)
                || StringUtils.equals(propName,PRODUCTLINE)
                || StringUtils.equals(propName,STARTDATE)){
            autoSaveSnapshot();
        }
    }

    /**
     * Points the cache at the user's record for the current organization and selected scheme. On
     * any early return the cache stays empty, so the next save creates a new record.
     */
    private void updateParamIdByPlanScheme() {
        this.getPageCache().remove("paramId");
        long orgId = (long) this.getModel().getValue("productorg_id");
        if(orgId == 0){
            return;
        }
        DynamicObject schemeDyn = (DynamicObject) this.getModel().getValue(PLANSCHEME);
        if(schemeDyn == null){
            return ;
        }
        long schemeId = (long) schemeDyn.getPkValue();
        if(schemeId == 0){
            return ;
        }
        long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("produceorg", QCP.equals, orgId);
        qFilter.and(new QFilter("user", QCP.equals, userId));
        qFilter.and(new QFilter("parentplan",QCP.equals,schemeId));

        // Matches on organization, user and parentplan together, so each scheme gets its own
        // personal record per user and organization.
        DynamicObject paramDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef","id",new QFilter[]{qFilter});
        if(paramDyn != null){
            this.getPageCache().put("paramId",paramDyn.getString("id"));
        }
    }

    /**
     * Guards the schedule operation. With no organization it does not cancel and lets the
     * operation continue; a missing scheme or an organization already locked for this user cancels
     * with a tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        if (StringUtils.equals(key, OP_SCHEDULE)) {
            // 排产 - 判断组织是否被占用
            DynamicObject planscheme = (DynamicObject) this.getModel().getValue("planscheme");
            if(planscheme == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择排产计划方案。", "ScheduleBenchEntryFormPlugin_2", "mmc-pfcs-plugin"));
                args.setCancel(true);
                return;
            }
            long orgId = (long) this.getModel().getValue("productorg_id");
            if (orgId == 0) {
                return;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            // The lock is checked per user and organization through ScheduleBenchLockUtils, so the
            // same user cannot open a second workbench on one organization.
            boolean isLock = ScheduleBenchLockUtils.judgeIsLock(currUserId,orgId);
            if(isLock){
                this.getView().showTipNotification(ResManager.loadKDString("已打开过该组织排产工作台，请切换组织。", "ScheduleBenchEntryFormPlugin_0", "mmc-pfcs-plugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * After a successful schedule, writes the form's choices into the personal record, saves it,
     * and only then opens the main workbench.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (StringUtils.equals(args.getOperateKey(), OP_SCHEDULE) && args.getOperationResult().isSuccess()) {
            // The cached id decides between updating the existing record and creating a new one
            // owned by the form's organization and the current user.
            String paramId =  this.getPageCache().get("paramId");
            DynamicObject paramDyn = null;
            if(StringUtils.isNotBlank(paramId)){
                paramDyn = BusinessDataServiceHelper.loadSingle(paramId,"pfcs_prodschedulplandef");
            }
            if(paramDyn == null){
                paramDyn = BusinessDataServiceHelper.newDynamicObject("pfcs_prodschedulplandef",true,null);
                DynamicObject orgDyn = (DynamicObject) this.getModel().getValue(PRODUCTORG);
                paramDyn.set("produceorg",orgDyn);
                paramDyn.set("createorg",orgDyn);
                paramDyn.set("user", RequestContext.get().getCurrUserId());
            }
            // The old parent scheme is read before it is overwritten; comparing it with the new
            // one decides whether the scheme-derived defaults must be rebuilt.
            long orginId = paramDyn.getLong("parentplan");
            DynamicObject planscheme = (DynamicObject) this.getModel().getValue(PLANSCHEME);
            paramDyn.set("parentplan", planscheme.getPkValue());
            long newId = paramDyn.getLong("parentplan");
            // Defaults are rebuilt for a brand-new record or when the scheme changed. Otherwise
            // the record keeps its own settings and only gets the form values and the steps after
            // this block.
            if(StringUtils.isBlank(paramId) || orginId != newId ){
                if(newId != 0){
                    // Copies the scheme's number and name first, so the user suffix added below is
                    // appended to the scheme's values.
                    setValueByPlanDef(paramDyn,newId);
                }
                paramDyn.set("parentplan", newId != 0 ? newId : null);
                paramDyn.set("isstale",false);

                //手动设置颜色属性默认值
                if(CollectionUtils.isEmpty(paramDyn.getDynamicObjectCollection("colorentity"))){
                    DynamicObject colorDyn = paramDyn.getDynamicObjectCollection("colorentity").addNew();
                    colorDyn.set("thresholdtype","A");
                    colorDyn.set("forewarnbetween",new BigDecimal(80));
                    colorDyn.set("normalthreshold","<=" + new BigDecimal(80));
                    colorDyn.set("symbol","-");
                    colorDyn.set("forewarnto",new BigDecimal(100));
                    colorDyn.set("warnthreshold",">" + new BigDecimal(100));


                }

                setAnalysisEntryDefaultVal(paramDyn);

                paramDyn.set("calcstrategy","1");

                // 设置编码和名称，格式为：建议排产计划方案编码_用户编码、排产计划方案名称_用户名称。
                long currUserId = RequestContext.get().getCurrUserId();
                DynamicObject userInfo = UserServiceHelper.getUserInfoByID(currUserId, "id,number,name");
                if(userInfo != null) {
                    String userNumber = userInfo.getString("number");
                    String userName = userInfo.getString("name");
                    String originalNumber = paramDyn.getString("number");
                    String originalName = paramDyn.getString("name");
                    // Builds "<scheme number>_<user number>", for example "S01" and "U9" give
                    // "S01_U9", and cuts the result to its first 150 characters. The name gets the
                    // same suffix without a length cut.
                    String newNumber = (originalNumber != null ? originalNumber : "") + "_" + userNumber;
                    if (newNumber.length() > 150) {
                        newNumber = newNumber.substring(0, 150);
                    }
                    paramDyn.set("number", newNumber);
                    paramDyn.set("name", (originalName != null ? originalName : "") + "_" + userName);
                }

            }
            // 设置默认值
            String tag = "{\"filterRow\":[{\"id\":\"5CRWWU4G9HNE\",\"leftBracket\":\"\",\"compareType\":\"106\",\"fieldName\":\"schedustatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5S2EY53GH7F+\",\"value\":\"D\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"}],\"forList\":false}";
            // The preset filter text is written only when the record has no saved filter, so a
            // filter the user already saved is kept.
            String currentFilterTag = paramDyn.getString("filtersave_tag");
            if (StringUtils.isBlank(currentFilterTag)) {
                paramDyn.set("filtersave_tag", tag);
            }

            if (paramDyn.getLong("schedulebusinessplan_id") == 0L) {
                paramDyn.set("schedulebusinessplan_id", 2475691030507404288L);
            }
            
            if (paramDyn.getLong("orderbusinessplan_id") == 0L) {
                paramDyn.set("orderbusinessplan_id", 2475690551299783680L);
            }

            // Days, lines and start date are always taken from the form, whether or not the
            // defaults were rebuilt.
            paramDyn.set("plandays",this.getModel().getValue("plandays"));    
            paramDyn.set("productline",this.getModel().getValue("productline"));

            paramDyn.set("proplandate",this.getModel().getValue(STARTDATE));

            // If the save fails, the result is shown and the workbench is not opened, so this page
            // stays open.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save","pfcs_prodschedulplandef", new DynamicObject[]{paramDyn});
            if(!operationResult.isSuccess()){
                this.getView().showOperationResult(operationResult);
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pfcs_schedulebench_main");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Each opening gets a freshly generated userOptId, passed with the saved record's id
            // to the main workbench form; this entry page then closes itself.
            long userOptId = IDService.get().genLongId();
            showParameter.setCustomParam("userOptId", Long.toString(userOptId));
            showParameter.setCustomParam("paramId",paramDyn.getString("id"));
            showParameter.setCaption(ResManager.loadKDString("排产工作台", "ScheduleBenchEntryFormPlugin_1", "mmc-pfcs-plugin"));
            this.getView().showForm(showParameter);
            this.getView().close();
        }
    }

    /**
     * Adds one analysis row per option of the analysisitem combo field, as declared in the entity
     * metadata. It does this only when the property is a combo and the record has no rows yet.
     * Option values missing from the proportion map get a null proportion.
     */
    private void setAnalysisEntryDefaultVal(DynamicObject paramDyn) {
        // 手动设置排产方案审核规则默认值
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pfcs_prodschedulplandef");
        IDataEntityProperty property = dataEntityType.findProperty("analysisitem");
        DynamicObjectCollection analysisEntry = paramDyn.getDynamicObjectCollection("analysisentry");
        if(property instanceof  ComboProp && analysisEntry.isEmpty()){
            ComboProp comboProp = (ComboProp) property;
            Map<String, Integer> proportyionValMap = getAnalysisProportyionValMap();
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            for(ValueMapItem item : comboItems){
                DynamicObject analysisEntryDyn = analysisEntry.addNew();
                String itemValue = item.getValue();
                analysisEntryDyn.set("analysisitem",itemValue);
                analysisEntryDyn.set("proportion",proportyionValMap.get(itemValue));
            }
        }
    }

    /**
     * Default proportions by analysis option value: 40 + 20 + 5 + 25 + 5 + 5 add up to 100.
     */
    private Map<String, Integer> getAnalysisProportyionValMap() {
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
     * Copies every property of the queried row into the personal record by name. Only the selected
     * fields are copied, which include number and name, so any field added to the select list is
     * copied too.
     */
    private void setValueByPlanDef(DynamicObject paramDyn, long planDefId) {
        DynamicObject dym = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "number,name,demandprolinerule,isautochangeline,isnocrosslinepro,isusebatchpro,isignorechangeloss,plandays,planlockdays,isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,newordermodel,requirepriomodel, granularity", new QFilter[]{new QFilter("id", "=", planDefId)});
        DataEntityPropertyCollection properties = dym.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            paramDyn.set(name, dym.get(name));
        }
        
    }

    /**
     * Saves the form's current choices into the personal record, the same way as the schedule
     * operation. It creates the record when the cached id is blank or no longer loads, and leaves
     * it unsaved when there is no organization or no scheme.
     */
    private void autoSaveSnapshot() {
        long orgId = (long) this.getModel().getValue("productorg_id");
        if (orgId == 0) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        String paramId =  this.getPageCache().get("paramId");
        DynamicObject paramDyn = null;
        if(StringUtils.isNotBlank(paramId)){
            paramDyn = BusinessDataServiceHelper.loadSingle(paramId,"pfcs_prodschedulplandef");
        }
        if(paramDyn == null){
            paramDyn = BusinessDataServiceHelper.newDynamicObject("pfcs_prodschedulplandef",true,null);
            DynamicObject orgDyn = (DynamicObject) this.getModel().getValue(PRODUCTORG);
            paramDyn.set("produceorg",orgDyn);
            paramDyn.set("createorg",orgDyn);
            paramDyn.set("user", userId);
        }

        // The stored parent is read before the form's scheme overwrites it; defaults and the user
        // suffix are rebuilt only when the two differ, so repeated saves under one scheme do not
        // append the suffix again.
        long orginId = paramDyn.getLong("parentplan");
        DynamicObject planscheme = (DynamicObject) this.getModel().getValue(PLANSCHEME);
        if(planscheme == null){
            return;
        }
        long newId = (long) planscheme.getPkValue();
        paramDyn.set("parentplan", newId);
        if(orginId != newId ){
            if(newId != 0){
                setValueByPlanDef(paramDyn,newId);
            }
            paramDyn.set("parentplan", newId != 0 ? newId : null);
            paramDyn.set("isstale",false);

            //手动设置颜色属性默认值
            if(CollectionUtils.isEmpty(paramDyn.getDynamicObjectCollection("colorentity"))){
                DynamicObject colorDyn = paramDyn.getDynamicObjectCollection("colorentity").addNew();
                colorDyn.set("thresholdtype","A");
                colorDyn.set("forewarnbetween",new BigDecimal(80));
                colorDyn.set("normalthreshold","<=" + new BigDecimal(80));
                colorDyn.set("symbol","-");
                colorDyn.set("forewarnto",new BigDecimal(100));
                colorDyn.set("warnthreshold",">" + new BigDecimal(100));
            }

            setAnalysisEntryDefaultVal(paramDyn);

            paramDyn.set("calcstrategy","1");
            // 设置编码和名称，格式为：建议排产计划方案编码_用户编码、排产计划方案名称_用户名称。
            DynamicObject userInfo = UserServiceHelper.getUserInfoByID(userId, "id,number,name");
            if(userInfo != null) {
                String userNumber = userInfo.getString("number");
                String userName = userInfo.getString("name");
                String originalNumber = paramDyn.getString("number");
                String originalName = paramDyn.getString("name");
                String newNumber = (originalNumber != null ? originalNumber : "") + "_" + userNumber;
                if (newNumber.length() > 150) {
                    newNumber = newNumber.substring(0, 150);
                }
                paramDyn.set("number", newNumber);
                paramDyn.set("name", (originalName != null ? originalName : "") + "_" + userName);
            }
        }

        paramDyn.set("plandays",this.getModel().getValue("plandays"));
        paramDyn.set("productline",this.getModel().getValue("productline"));
        paramDyn.set("proplandate",this.getModel().getValue(STARTDATE));

        // Caching the saved id on success makes later field changes update this same record
        // instead of creating another one.
        OperationResult result = OperationServiceHelper.executeOperate("save", "pfcs_prodschedulplandef", new DynamicObject[]{paramDyn});
        if (result.isSuccess()) {
            this.getPageCache().put("paramId", paramDyn.getString("id"));
        }
    }


    /**
     * For the product line F7, when an organization is chosen, keeps only lines that have a rule
     * in pfcs_prolineruledef matching that organization. It also passes a product_type A/B filter
     * to the list form as a Base64-serialized custom parameter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, PRODUCTLINE)) {
            Long produceOrgId = (Long) this.getModel().getValue("productorg_id");
            if (produceOrgId != 0) {
                event.addCustomQFilter(getProductLineF7Filter(produceOrgId));
            }
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter qFilter = new QFilter("product_type", QCP.in, new String[]{"A", "B"});
            listShowParameter.setCustomParam("cusWorkCenterFilter", SerializationUtils.serializeToBase64(qFilter));
        }
    }

    /**
     * 获取产线信息
     * @param produceOrgId 组织
     * @return QFilter
     */
    private QFilter getProductLineF7Filter(Long produceOrgId) {
        // The empty lists leave the helper's line filter driven by the organization alone; an
        // empty id set yields an "in" filter with no ids.
        QFilter lineFilter = ScheduleBenchHelper.getLineFilter(produceOrgId, Collections.emptyList(),Collections.emptyList());
        DynamicObjectCollection capacityColl = QueryServiceHelper.query("pfcs_prolineruledef", "prolinenum", new QFilter[]{lineFilter});
        Set<Long> workCenterIds = capacityColl.stream().map(x -> x.getLong("prolinenum")).collect(Collectors.toSet());
        return new QFilter("id", QCP.in, workCenterIds);
    }
}
