/*
 * Drives the schedule plan page. It narrows three lookup fields (production line, unit, resource)
 * to values valid for the chosen material and production org, and keeps the schedule date, start
 * time and end time consistent: the start and end must not fall before the schedule date, and the
 * end must not fall before the start. It blocks schedule quantities above the order quantity
 * unless a setting allows it. The "drop" and "dropset" operations are handed to a
 * ProPlanDropFormPlugin bound to this view and to the drop settings form; the drop-entity name for
 * both comes from SchedulePlanHelper, based on the production org. The dialog callback
 * "fetchsamplecallback" is routed back to ProPlanDropFormPlugin. On close, the change flags of
 * system-maintained fields are cleared.
 */
package kd.mmc.pfcs.formplugin.schedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.ScheduleDateValidateTypeEnum;
import kd.mmc.pfcs.formplugin.proplan.ProPlanDropFormPlugin;

/**
 * 排产计划
 */
public class SchedulePlanBillPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is checked for null, so the same plugin also works on pages that lack some
        // of these fields; beforeF7Select then tells them apart by property name.
        BasedataEdit lineEdit = this.getControl("scheduleline");
        if (lineEdit!=null) {
            lineEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit unitEdit = this.getControl("unit");
        if (unitEdit!=null) {
            unitEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit resource = this.getControl("resource");
        if (resource!=null) {
            resource.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only runs after a successful operation. The drop helper is bound to this view so its
        // dialogs and callbacks act on this page, and it gets the current plan id and the drop
        // entity chosen for the plan's production org.
        if(StringUtils.equals(args.getOperateKey(), "drop") && args.getOperationResult().isSuccess()){
            ProPlanDropFormPlugin dropFormPlugin=new ProPlanDropFormPlugin();
            dropFormPlugin.setView(this.getView());
            List<Long> planIdList=new ArrayList<>();
            planIdList.add((Long) getModel().getDataEntity().getPkValue());
            DynamicObject orgDyn = (DynamicObject) this.getModel().getDataEntity().get("productorg");
            String entity= SchedulePlanHelper.getDropEntity(orgDyn.getLong("id"));
            dropFormPlugin.drop(entity,planIdList,this.getPluginName());
        }else if(StringUtils.equals(args.getOperateKey(), "dropset") && args.getOperationResult().isSuccess()){
            showDropSetForm();
        }
    }

    private void showDropSetForm(){
        // 创建打开页面参数对象
        FormShowParameter fsp = new FormShowParameter();
        // 设置需要打开的单据编码
        fsp.setFormId("pfcs_dropsetting");
        // 以模态窗口方式打开
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        //设置自定义参数
        Map<String, Object> params = new HashMap<>(2);
        // The modal settings form receives the drop entity resolved for the org, plus the org
        // primary key as a string.
        DynamicObject orgDyn=(DynamicObject)getModel().getDataEntity().get("productorg");
        String entity= SchedulePlanHelper.getDropEntity((Long) orgDyn.getPkValue());
        params.put("entity", entity);
        params.put("org", orgDyn.getPkValue().toString());
        fsp.setCustomParams(params);

        this.getView().showForm(fsp);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Under the FORCE validation type, the schedule date cannot be set before today; the date
        // is passed through getShortData first. The start and end limits are then refreshed from
        // the loaded schedule date.
        String scheduleDateValidateType = SchedulePlanHelper.getScheduleDateValidateType();
        if (StringUtils.equals(scheduleDateValidateType, ScheduleDateValidateTypeEnum.FORCE.getValue())) {
            DateEdit control = this.getControl("scheduledate");
            control.setMinDate(SchedulePlanHelper.getShortData(new Date()));
        }
        this.setTimeMinValue();
    }

    /**
     * 设置开工时间和完工时间最小值
     */
    private void setTimeMinValue() {
        // Both start and end take the schedule date as their lower bound. Nothing is changed while
        // the schedule date is empty.
        Date scheduleDate = (Date) this.getModel().getValue("scheduledate");
        if (scheduleDate != null) {
            DateTimeEdit startTime = this.getControl("starttime");
            startTime.setMinDate(scheduleDate);

            DateTimeEdit endTime = this.getControl("endtime");
            endTime.setMinDate(scheduleDate);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "scheduledate")) {
            Date scheduleDate = (Date) this.getModel().getValue("scheduledate");
            Date startTime = (Date) this.getModel().getValue("starttime");
            // Moving the schedule date forward clears any start or end time that now falls before
            // it, rather than keeping an invalid value; the limits are then reset.
            if (startTime != null && scheduleDate != null && startTime.compareTo(scheduleDate) < 0) {
                this.getModel().setValue("starttime", null);
            }
            Date endTime = (Date) this.getModel().getValue("endtime");
            if (endTime != null && scheduleDate != null && endTime.compareTo(scheduleDate) < 0) {
                this.getModel().setValue("endtime", null);
            }

            this.setTimeMinValue();
        } else if (StringUtils.equals(name, "scheduleqty")) {
            BigDecimal orderQty = (BigDecimal) this.getModel().getValue("orderqty");
            BigDecimal scheduleQty = (BigDecimal) this.getModel().getValue("scheduleqty");
            // The check is skipped when the order quantity is empty or zero. Example: with order
            // 100 and schedule 120, and over-limit not allowed, a tip is shown and the old value
            // is restored.
            if (orderQty != null && orderQty.compareTo(BigDecimal.ZERO) != 0) {
                if (scheduleQty != null && scheduleQty.compareTo(orderQty) > 0 && !SchedulePlanHelper.getAllowScheduleQtyOverLimit()) {
                    this.getView().showTipNotification(ResManager.loadKDString("排产数量不允许超过订单数量。", "SchedulePlanBillPlugin_0", "mmc-pfcs-formplugin"));
                    // The restore runs between beginInit and endInit, so the rollback does not
                    // raise propertyChanged again and re-enter this check.
                    this.getModel().beginInit();
                    this.getModel().setValue("scheduleqty", e.getChangeSet()[0].getOldValue());
                    this.getModel().endInit();
                }
            }
        }else if (StringUtils.equals(name, "materiel")) {
            // Production line and unit are filtered by material in beforeF7Select, so both are
            // cleared when the material changes.
            this.getModel().setValue("scheduleline",null);
            this.getModel().setValue("unit",null);
        }

        // This is a separate if rather than part of the chain above, so the end-time limit follows
        // every start-time change. Clearing the start time leaves the earlier limit in place.
        if (StringUtils.equals(name, "starttime")) {
            Date startTime = (Date) this.getModel().getValue("starttime");
            if (startTime != null) {
                DateTimeEdit endTime = this.getControl("endtime");
                endTime.setMinDate(startTime);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "fetchsamplecallback")) {
            ProPlanDropFormPlugin dropFormPlugin=new ProPlanDropFormPlugin();
            dropFormPlugin.setView(this.getView());
            dropFormPlugin.closedCallBack(e);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The default close handling runs first. The listed system-maintained fields then lose
        // their business-changed flag, so changes to them alone do not count as user edits when
        // the page closes.
        super.beforeClosed(e);

        // 关闭时清除锁定业务字段的更改状态
        setBizChanged(getModel().getDataEntity(true), false, "modifier", "modifytime", "locker", "locktime", "pusher", "droptime", "biztype", "lock");
    }

    /**
     * 设置字段的更改状态
     *
     * @param dataEntity  单据数据包
     * @param isChanged   设置更改状态
     * @param propKeys    字段KEY，可变参数
     */
    private void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {
        // Sets the flag on each named property by its ordinal in the entity's state. Names not
        // found in the entity type are skipped.
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();

        for (String propKey : propKeys) {
            IDataEntityProperty property = properties.get(propKey);
            if (property != null) {
                dataEntityState.setBizChanged(property.getOrdinal(), isChanged);

                // A basedata field also has an "_id" companion property, and its flag is set the
                // same way when that property exists.
                if (property instanceof BasedataProp) {
                    property = properties.get(propKey + "_id");
                    Optional.ofNullable(property).ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), isChanged));
                }
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // The production line lookup stays unfiltered until both the material and the production
        // org are set.
        if (StringUtils.equals(name, "scheduleline")) { //工作中心过滤条件
            DynamicObject matDyn = (DynamicObject) this.getModel().getValue("materiel");
            DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("productorg");
            if(matDyn==null || orgDyn==null){
                return;
            }
            // Step one collects the ids of work centres with status "C" and enable "1" that the
            // org can use. Step two keeps the production line rule definitions whose line is among
            // those ids and that list this material as a bd_material entry, under the org's
            // base-data visibility.
            QFilter filter = new QFilter("status", "=", "C");
            filter.and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData("mpdm_workcentre",orgDyn.getLong("id"),filter, "id");
            Set<Long> lineid = collection.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());

            filter = new QFilter("prolinenum.id", "in", lineid);
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(new QFilter("m_entryentity.pronum.id", "=",matDyn.getPkValue()));
            filter.and(new QFilter("m_entryentity.protype", "=", "bd_material"));
            filter.and(BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef",Long.valueOf(orgDyn.getLong("id"))));
            DynamicObjectCollection proLineRuleDef = QueryServiceHelper.query("pfcs_prolineruledef","prolinenum.id", filter.toArray());
            Set<Long> ids = proLineRuleDef.stream().map(t -> t.getLong("prolinenum.id")).collect(Collectors.toSet());

            // The lookup is limited to the line ids found; an empty set leaves no selectable
            // lines.
            event.getCustomQFilters().add(new QFilter("id", "in", ids));
			 ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            // A further filter on product_type A or B is serialized to Base64 and passed as the
            // custom parameter "cusWorkCenterFilter" to the lookup list.
            QFilter qFilter = new QFilter("product_type", "in", new String[] { "A", "B" });
            listShowParameter.setCustomParam("cusWorkCenterFilter", SerializationUtils.serializeToBase64(qFilter));
        } else if (StringUtils.equals(name, "unit")) { //单位只显示物料对应的有效转换计量单位
            DynamicObject matDyn = (DynamicObject) this.getModel().getValue("materiel");
            if(matDyn==null){
                return;
            }
            // Allowed units come from getAssistMUListResult, called with the material id, the
            // material's base unit id, "1" and FALSE.
            long bid=matDyn.getLong("baseunit.id");
            List<Long> fixconunitlist =BaseDataServiceHelper.getAssistMUListResult(matDyn.getLong("id"),bid,"1",Boolean.FALSE);
            event.getCustomQFilters().add(new QFilter("id", "in",fixconunitlist));
        }else if (StringUtils.equals(name, "resource")) { //资源过滤条件
            // The helper builds the resource filter from the material, org and line ids. Any of
            // these is 0 when the field is empty.
            Long materielid = (Long) this.getModel().getValue("materiel_id");
            Long orgid = (Long) this.getModel().getValue("productorg_id");
            Long lineid = (Long) this.getModel().getValue("scheduleline_id");
            QFilter filter = ScheduleBenchHelper.getSchedulePlanResoucerceF7QFilterByMaterialID(materielid, orgid, lineid);
            event.getCustomQFilters().add(filter);

            //资源组
            DynamicObjectCollection resources = QueryServiceHelper.query("pfcs_scheduleresource", "group", new QFilter[]{filter});
            // The same filter is run against pfcs_scheduleresource to collect the resource groups
            // it touches.
            Set<Long> groupids = resources.stream().map(x -> x.getLong("group")).collect(Collectors.toSet());
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            // The group tree in the lookup is limited to the groups that hold a matching resource,
            // so the tree and the list stay in step.
            listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("id","in",groupids));
        }
    }
}
