/*
 * Edits the calculation parameters of a production-line schedule, in a form that is hosted inside
 * a parent view and updates that parent's page cache and tabs. When a new record is created, it
 * picks a producing organization and loads that organization's default plan scheme, copying the
 * scheme's columns into fields of the same name. It sets the plan date to today with no time part.
 * Field changes set the flags ischange, clearallpageid and clearadjustpageid. After a successful
 * save, those flags decide which parent cache entries are dropped, and then the saved id is handed
 * to the parent. Replacing one plan scheme with another asks for confirmation first, and
 * confirmCallBack acts on the answer by reading a JSON callback id that carries the old and new
 * scheme ids.
 */
package kd.mmc.pfcs.formplugin.proplan;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.ScheduleGranularityEnum;

/**
 * The model fields ischange, clearallpageid and clearadjustpageid serve as state shared between
 * propertyChanged and afterDoOperation. They are reset only after a save succeeds.
 */
public class CalParamTuneEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar tbmain is what makes beforeItemClick receive bar_save.
        addItemClickListeners("tbmain");
        BasedataEdit proplansch = this.getControl("proplansch");
        // Either control may be missing from the layout, so the listener is attached only to
        // controls that exist.
        if(proplansch != null){
            proplansch.addBeforeF7SelectListener(this);
        }
        BasedataEdit productline = this.getControl("productline");
        if(productline != null){
            productline.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        if(StringUtils.equals(key,"proplansch")){
            Object produceorg = this.getModel().getValue("produceorg_id");
            // The scheme list shows schemes whose ctrlstrategy is '5', plus schemes created by the
            // producing organization currently chosen.
            QFilter ctrl = new QFilter("ctrlstrategy", "=", '5');
            ctrl.or("createorg_id", "=", produceorg);
            listShowParameter.getListFilterParameter().getQFilters().add(ctrl);
        }else if(StringUtils.equals(key,"productline")){
            QFilter qFilter = new QFilter("product_type","in", new String[]{"A","B"});
            // This filter is not added to the list's own filters. It is serialized to Base64 and
            // passed as the custom parameter cusWorkCenterFilter.
            listShowParameter.setCustomParam("cusWorkCenterFilter",SerializationUtils.serializeToBase64(qFilter));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getModel().setValue("name", ResManager.loadKDString("排产计划方案快照数据。", "CalParamTuneEditPlugin_1", "mmc-pfcs-formplugin"));
        // The current request organization is used only if it is itself marked fisproduce.
        Long mainOrgId = RequestContext.get().getOrgId();
        QFilter qFilter = new QFilter("id","=",mainOrgId);
        qFilter.and("fisproduce","=",true);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org","id,fisproduce",new QFilter[]{qFilter});
        if(org != null){
            this.getModel().setValue("produceorg",mainOrgId);
        }else{
            // Otherwise the producing organization with the smallest id is used. If no
            // organization is producing, produceorg stays empty and no default scheme can be
            // found.
            QFilter qFilter1 = new QFilter("fisproduce","=",true);
            String orderBy = "id asc";
            DynamicObjectCollection bos_org = QueryServiceHelper.query("bos_org","id,fisproduce",new QFilter[]{qFilter1},orderBy);
            if(bos_org != null && bos_org.size() > 0){
                DynamicObject org1 = bos_org.get(0);
                this.getModel().setValue("produceorg",org1.get("id"));
            }
        }
        //默认排产计划方案
        setDefaultProplan();

        // granularity may just have been copied from the default scheme, so the parent's adjust
        // tab matches that scheme.
        showAdjustViewByGranularity((String)this.getModel().getValue("granularity"));
        //去掉时分秒，只保留日期
        Date date = parseDate(new Date());
        this.getModel().setValue("proplandate",date);
        DateTimeEdit proPlanDate = this.getControl("proplandate");
        proPlanDate.setMinDate(date);
    }

    /**
     * Formatting to yyyyMMdd and parsing back removes the time of day in the default time zone, so
     * 15:42 becomes 00:00 of the same day. The string comes from the same pattern, so a
     * ParseException is only rethrown as KDBizException.
     */
    private Date parseDate(Date date){
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd");
        String format = sd.format(date);
        try {
            date = sd.parse(format);
        } catch (ParseException ex) {
            throw new KDBizException(ex.getMessage());
        }
        return date;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The permission check applies only when this plugin runs on the form
        // pfcs_proplanparamset.
        String formId = this.getView().getFormShowParameter().getFormId();
        // 保存时检查权限
        if (StringUtils.equals(formId, "pfcs_proplanparamset")
                && StringUtils.equals(operateKey,"save")) {
            String appId = this.getView().getFormShowParameter().getAppId();
            // Permission is checked against pfcs_productlineschedule. A non-empty return value is
            // the error text, and it cancels the save.
            String ctrl = SchedulePlanHelper.checkPremission(operateKey,  "pfcs_productlineschedule", appId);
            if(StringUtils.isNotEmpty(ctrl)){
                args.setCancel(true);
                this.getView().showErrorNotification(ctrl);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        //关闭页面
        IFormView parentView = this.getView().getParentView();
        OperationResult operationResult = args.getOperationResult();
        if(StringUtils.equals(operateKey , "close_ext") && operationResult.isSuccess()){
            if(parentView != null){
                parentView.invokeOperation("close");
                // sendFormAction pushes the actions queued on the parent view to the client
                // together with this view's response.
                this.getView().sendFormAction(parentView);
            }
        }else if(StringUtils.equals(operateKey , "save") && operationResult.isSuccess()){//保存时，需要给父页面更新 参与计算参数标识
            if(parentView != null){
                // ischange is true once any field other than ischange or number has changed since
                // the last save.
                Boolean ischange = (Boolean) this.getModel().getValue("ischange");
                if(ischange){
                    // Only one record is saved, so the first success id is the record's primary
                    // key.
                    SchedulePlanHelper.deleteCaldenrData(true, Long.parseLong(operationResult.getSuccessPkIds().get(0).toString()));
                    // Setting ischange fires propertyChanged. That handler skips ischange itself,
                    // so this reset does not set the flag again.
                    this.getModel().setValue("ischange",false);

                    parentView.getPageCache().remove("init3");
                    parentView.getPageCache().remove("init2");
                }
                Boolean clearAllPage = getClearAllPage();
                Boolean clearAdjustPage = getClearAdjustPage();
                // A change of organization or scheme drops page2 to page5 and adjustpage. A change
                // of granularity, plan days or plan date drops only adjustpage.
                if(clearAllPage){
                    parentView.getPageCache().remove("page2");
                    parentView.getPageCache().remove("page3");
                    parentView.getPageCache().remove("page4");
                    parentView.getPageCache().remove("page5");
                    parentView.getPageCache().remove("adjustpage");

                    parentView.getPageCache().remove("adjustpage");
                }
                if(clearAdjustPage){
                    parentView.getPageCache().remove("adjustpage");
                }
                // Resetting the flags between beginInit and endInit keeps propertyChanged from
                // firing, so ischange is not set to true again.
                this.getModel().beginInit();
                this.getModel().setValue("clearallpageid",false);
                this.getModel().setValue("clearadjustpageid",false);
                this.getModel().endInit();

                // The parent receives the saved id under computparamid. Its adjust tab is
                // disabled, and showtab is run with fromParam set to "1".
                parentView.getPageCache().put("computparamid",operationResult.getSuccessPkIds().get(0).toString());
                parentView.setEnable(false, "adjusttab");
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("fromParam" , "1");
                parentView.invokeOperation("showtab" , operateOption);
                this.getView().sendFormAction(parentView);
            }
        }

    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check closes the form without an unsaved-changes prompt.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();//菜单的Key
        if(itemKey.equals("bar_save")){
            // When saving with no createorg set, createorg is filled from the createorg_id of the
            // selected scheme. If no scheme is selected, createorg stays empty.
            if(this.getModel().getValue("createorg") == null){
                DynamicObject proplansch = (DynamicObject)this.getModel().getValue("proplansch");
                Object createorg = this.getModel().getValue("createorg");
                if(proplansch != null && (createorg == null)){
                    this.getModel().setValue("createorg",proplansch.get("createorg_id"));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change-set row is read. That is enough for header fields, which have a
        // single row.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // ischange is excluded here so that setting it does not trigger itself. number is excluded
        // so that renumbering does not count as a parameter change.
        if(!StringUtils.equals(proName,"ischange") && !StringUtils.equals(proName,"number")){
            this.getModel().setValue("ischange",true);
        }
        if(StringUtils.equals(proName,"produceorg")){
            this.setClearAllPage();

            // The current scheme is replaced only if it belongs to a different organization. For
            // example, a scheme with createorg_id 100 and a new organization with id 200 triggers
            // a lookup of 200's default scheme. If 200 has no default scheme, proplansch is
            // cleared.
            if(newValue != null){
                DynamicObject produceorg = (DynamicObject) newValue;
                DynamicObject proplansch = (DynamicObject) this.getModel().getValue("proplansch");
                // -1 stands for no scheme selected. It never equals a real organization id, so the
                // default lookup always runs in that case.
                long createorg_id = proplansch == null ? -1 : proplansch.getLong("createorg_id");
                long id = produceorg.getLong("id");
                if(createorg_id != id){
                    boolean isSet = setDefaultProplan();
                    if(!isSet){
                        this.getModel().setValue("proplansch",null);
                    }
                }
            }
        }else if(StringUtils.equals(proName,"proplansch")){
            this.setClearAllPage();
            if(newValue != null) {
                DynamicObject newVal = (DynamicObject) newValue;
                // The new scheme is already in the model at this point. The callback JSON keeps
                // both ids so that confirmCallBack can either apply the new scheme or restore the
                // old one.
                if (oldValue != null) {
                    DynamicObject oldVal = (DynamicObject) oldValue;
                    JSONObject json = new JSONObject();
                    json.put("callBackId", "proplanschchange");
                    json.put("newValId", newVal.get("id"));
                    json.put("oldValId", oldVal.get("id"));
                    json.put("field", "proplansch");
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
                    this.getView().showConfirm(ResManager.loadKDString("切换排产计划方案将按照新选择的排产计划方案更新运算参数，请确认切换？", "CalParamTuneEditPlugin_0", "mmc-pfcs-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }else {
                    // The first scheme selection needs no confirmation and is applied at once.
                    setValueByPlanDef(newVal.get("id"));
                }
            }else {
                // Clearing the scheme empties the copied fields. plandays and planlockdays are set
                // inside beginInit/endInit so their change events do not fire, and updateView then
                // refreshes both on the client.
                List<String> fields = setFields();
                clearField(fields);
                this.getModel().beginInit();
                this.getModel().setValue("planlockdays" , null);
                this.getModel().setValue("plandays" , null);
                this.getModel().endInit();
                this.getView().updateView("planlockdays");
                this.getView().updateView("plandays");
            }
        }else if(StringUtils.equals(proName,"granularity")){
            // A granularity change affects only the adjust page. It also shows or hides the
            // parent's adjust tab.
            this.setClearAdjustPage();

            showAdjustViewByGranularity((String) newValue);
        }else if(StringUtils.equals(proName,"plandays")){
            this.setClearAdjustPage();
        }else if(StringUtils.equals(proName,"proplandate")){
            this.setClearAdjustPage();
        }

    }

    /**
     * The value is returned as a Boolean from the model, and afterDoOperation unboxes it.
     */
    private Boolean getClearAllPage() {
        return (Boolean)this.getModel().getValue("clearallpageid");
    }
    private Boolean getClearAdjustPage(){
        return (Boolean)this.getModel().getValue("clearadjustpageid");
    }
    private void setClearAllPage() {
        this.getModel().setValue("clearallpageid",true);
    }
    private void setClearAdjustPage(){
        this.getModel().setValue("clearadjustpageid",true);
    }

    /**
     * Batch granularity (ScheduleGranularityEnum.BAT) hides the parent's adjusttab, and any other
     * value shows it. sendFormAction delivers the change to the parent.
     */
    private void showAdjustViewByGranularity(String granularity) {
        if(StringUtils.equals(granularity,ScheduleGranularityEnum.BAT.getValue())){
            this.getView().getParentView().setVisible(false,"adjusttab");
        }else {
            this.getView().getParentView().setVisible(true,"adjusttab");
        }
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackStr = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        IDataModel dm = this.getModel();
        if (callBackStr != null) {
            // The callback id is the JSON string built in propertyChanged. Its callBackId key
            // tells which confirmation was answered.
            JSONObject obj = (JSONObject) JSONObject.parse(callBackStr);
            String optId = obj.getString("callBackId");
            if ("proplanschchange".equals(optId)) {
                if (MessageBoxResult.Yes.equals(result)) {
                    Object newValueID = obj.get("newValId");
                    if(newValueID != null) {
                        setValueByPlanDef(newValueID);
                    }else {
                        List<String> fields = setFields();
                        clearField(fields);
                        this.getModel().beginInit();
                        dm.setValue("planlockdays" , null);
                        dm.setValue("plandays" , null);
                        this.getModel().endInit();
                        this.getView().updateView("planlockdays");
                        this.getView().updateView("plandays");
                    }
                } else if (MessageBoxResult.No.equals(result)) {
                    // Restoring the old scheme inside beginInit/endInit means propertyChanged does
                    // not fire again, so the confirmation does not reopen.
                    Object oldValId = obj.get("oldValId");
                    if(oldValId != null) {
                        this.getModel().beginInit();
                        dm.setValue("proplansch", oldValId);
                        this.getModel().endInit();
                        this.getView().updateView("proplansch");
                    }
                }
            }
        }
    }

    /**
     * Loads the given scheme and copies every returned column except id into the model field of
     * the same name. Each setValue fires propertyChanged, so copying granularity toggles the
     * adjust tab and copying plandays sets the adjust-page flag.
     */
    private void setValueByPlanDef(Object planDefId) {
        DynamicObject dym = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "id,demandprolinerule,isautochangeline,isnocrosslinepro,isusebatchpro,isignorechangeloss,plandays,planlockdays,isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,ordermodel,requirepriomodel, granularity", new QFilter[]{new QFilter("id", "=", planDefId)});
        DataEntityPropertyCollection properties = dym.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (StringUtils.equals("id", name)) {
                continue;
            }
            this.getModel().setValue(name, dym.get(name));
        }
    }

    /**
     * These are the copied fields that are nulled when no scheme is chosen. plandays and
     * planlockdays are cleared separately, and granularity is not cleared at all.
     */
    private List<String> setFields() {
        List<String> fields = new ArrayList<>(10);
        fields.add("demandprolinerule");
        fields.add("isautochangeline");
        fields.add("isnocrosslinepro");
        fields.add("isusebatchpro");
        fields.add("isignorechangeloss");
        fields.add("isaddbybeat");
        fields.add("isallowlater");
        fields.add("isignoremaxtimes");
        fields.add("demandleadtime");
        fields.add("ordermodel");
        fields.add("requirepriomodel");
        return fields;
    }

    private void clearField(List<String> fields) {
        for (String field : fields) {
           this.getModel().setValue(field,null);
        }
    }

    /**
     * Looks up the producing organization's default scheme: isdefaultsche true, status 'C' and
     * enable "1". If found, it selects the scheme, copies its columns like setValueByPlanDef, and
     * returns true. It returns false when there is no organization or no matching scheme.
     */
    private boolean setDefaultProplan() {
        Object produceorg = this.getModel().getValue("produceorg");
        if(produceorg != null){
            DynamicObject proOrg = (DynamicObject)produceorg;
            long id = proOrg.getLong("id");
            QFilter qFilter1 = new QFilter("createorg_id","=",id);//生产组织为当前组织
            qFilter1.and("isdefaultsche" , "=" , true);
            qFilter1.and("status" , "=" , 'C');
            qFilter1.and("enable" , "=" , "1");
            DynamicObject proPlanSch = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "id,demandprolinerule,isautochangeline,isnocrosslinepro,isusebatchpro,isignorechangeloss,plandays,planlockdays,isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,ordermodel,requirepriomodel,granularity", new QFilter[]{qFilter1});
            if(proPlanSch != null){
                Object oldSch = this.getModel().getValue("proplansch");
                this.getModel().setValue("proplansch",proPlanSch.get("id"));
                // When a scheme was already selected, the columns are copied by confirmCallBack
                // only after the switch is confirmed.
                if(oldSch == null){
                    DataEntityPropertyCollection properties = proPlanSch.getDataEntityType().getProperties();
                    for (IDataEntityProperty property : properties) {
                        String name = property.getName();
                        if (StringUtils.equals("id", name)) {
                            continue;
                        }
                        this.getModel().setValue(name, proPlanSch.get(name));
                    }
                }
                // planlockdays is bounded from 0 to the scheme's plandays. For example, plandays
                // 30 limits planlockdays to at most 30.
                Map<String,Object> item = new HashMap<>(2);
                item.put("min",0);
                item.put("max",proPlanSch.get("plandays"));
                item.put("maxm","]");
                Map<String,Object> params = new HashMap<>(2);
                params.put("item",item);
                this.getView().updateControlMetadata("planlockdays",params);
                return true;
            }
        }
        return false;
    }
}
