/*
 * Adds behaviour to the capacity-adjust form opened from a schedule workbench. It narrows the F7
 * lookups for product unit and work-centre lines. It also keeps the production period no shorter
 * than the beat/batch time, comparing the two after converting each through its own unit factor.
 * Saving is linked to the parent workbench: if the workbench reports unsaved data, the save is
 * held and the user is asked whether to save the workbench first. A page-cache flag then lets the
 * repeated save skip that question. Once this form saves, the parent is refreshed.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mmc.pfcs.business.helper.prolineschedule.ProdScheduleHelper;
import kd.mmc.pfcs.common.enums.schedule.WorkHourUnitEnum;

/** 
 * 排产工作台调整产能单据插件
 *
 */
public class ScheduleCapacityAdjustFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each control may be missing from the layout, so each listener is only attached when its
        // control exists.
        BasedataEdit prounit = (BasedataEdit)this.getControl("prounit");
        if (prounit != null) {
            prounit.addBeforeF7SelectListener(this);
        }

        BasedataEdit ruleproline = (BasedataEdit)this.getControl("ruleproline");
        if (ruleproline != null) {
            ruleproline.addBeforeF7SelectListener(this);
        }

        BasedataEdit calendarproductline = (BasedataEdit)this.getControl("calendarproductline");
        if (calendarproductline != null) {
            calendarproductline.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        int row = evt.getRow();
        if ("prounit".equals(name)) {
            // The unit choices are filtered by the pronum_id of the rule-entry row that is being
            // edited.
            DynamicObject entity = this.getModel().getEntryRowEntity("ruleentity", row);
            QFilter unitQFilter = ProdScheduleHelper.getUnitQFilter(entity.getLong("pronum_id"));
            evt.getCustomQFilters().add(unitQFilter);
        } else if ("ruleproline".equals(name) || "calendarproductline".equals(name)) {
            //按产品类型过滤工作中心
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // The filter is not added to the lookup directly. It is serialized to Base64 and
            // passed as the cusWorkCenterFilter custom parameter, for the opened list to read.
            QFilter qFilter = new QFilter("product_type", "in", new String[] {"A", "B"});
            listShowParameter.setCustomParam("cusWorkCenterFilter", SerializationUtils.serializeToBase64(qFilter));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        int rowIndex = changeSet.getRowIndex();

        // A value change and a unit change lead to the same check. Each branch pairs the changed
        // field with its partner (beattime with timeunit, productperiod with periodunit), and it
        // stops if either one is null.
        if (StringUtils.equals(name, "beattime")) {
            BigDecimal beatTime = (BigDecimal)newValue;
            String timeUnit = (String)this.getModel().getValue("timeunit", rowIndex);

            if (beatTime == null || timeUnit == null) {
                return;
            }

            dealBeatTime(beatTime, timeUnit, rowIndex);

        } else if (StringUtils.equals(name, "productperiod")) {

            BigDecimal proPeriod = (BigDecimal)newValue;
            String cycleUnit = (String)this.getModel().getValue("periodunit", rowIndex);

            if (proPeriod == null || cycleUnit == null) {
                return;
            }

            dealProPeriod(proPeriod, cycleUnit, rowIndex);

        } else if (StringUtils.equals(name, "timeunit")) {
            BigDecimal beatTime = (BigDecimal)this.getModel().getValue("beattime", rowIndex);
            String timeUnit = (String)newValue;
            if (beatTime == null || timeUnit == null) {
                return;
            }

            dealBeatTime(beatTime, timeUnit, rowIndex);

        } else if (StringUtils.equals(name, "periodunit")) {
            BigDecimal proPeriod = (BigDecimal)this.getModel().getValue("productperiod", rowIndex);
            String cycleUnit = (String)newValue;

            if (proPeriod == null || cycleUnit == null) {
                return;
            }

            dealProPeriod(proPeriod, cycleUnit, rowIndex);
        }
    }

    /** 处理节拍/生产时长 */
    private void dealBeatTime(BigDecimal beatTime, String timeUnit, int rowIndex) {

        // After conversion the beat time is compared with the production period, which is
        // converted by its own unit. If the period is empty, not positive or without a unit, nothing
        // is compared.
        beatTime = calTimeVal(beatTime, timeUnit);
        BigDecimal proPeriod = (BigDecimal)this.getModel().getValue("productperiod", rowIndex);
        if (proPeriod == null || proPeriod.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        String cycleUnit = (String)this.getModel().getValue("periodunit", rowIndex);
        if (cycleUnit == null) {
            return;
        }
        proPeriod = calTimeVal(proPeriod, cycleUnit);

        // When the beat time is longer, the period is cleared silently. Clearing it inside
        // beginInit/endInit stops the change from re-entering propertyChanged, and updateView is
        // then needed to show the empty cell.
        if (beatTime.compareTo(proPeriod) > 0) {
            this.getModel().beginInit();
            this.getModel().setValue("productperiod", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("productperiod", rowIndex);
        }
    }

    /** 处理生产周期 */
    private void dealProPeriod(BigDecimal proPeriod, String cycleUnit, int rowIndex) {

        // This mirrors dealBeatTime but starts from a change to the period, and it tells the user
        // why the value was cleared. For example, if both units have a factor of 1, a beat time of
        // 5 and a period of 3 give 5 > 3, so a tip is shown and the period is cleared.
        proPeriod = calTimeVal(proPeriod, cycleUnit);
        BigDecimal beatTime = (BigDecimal)this.getModel().getValue("beattime", rowIndex);
        if (beatTime == null || beatTime.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        String timeUnit = (String)this.getModel().getValue("timeunit", rowIndex);
        if (timeUnit == null) {
            return;
        }
        beatTime = calTimeVal(beatTime, timeUnit);

        // A period of zero or less is left as it is and gives no message, because it fails the
        // second test.
        if (beatTime.compareTo(proPeriod) > 0 && proPeriod.compareTo(BigDecimal.ZERO) > 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("”生产周期“需大于等于”节拍/批量时长“，请重新输入。",
                    "ScheduleCapacityAdjustFormPlugin_0", "mmc-pfcs-plugin", new Object[0]));

            this.getModel().beginInit();
            this.getModel().setValue("productperiod", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("productperiod", rowIndex);
        }

    }

    /** 按照单位换算时间数 */
    private BigDecimal calTimeVal(BigDecimal time, String unit) {
        // The unit code is looked up in WorkHourUnitEnum. Its getTime() factor multiplies the
        // value, so values in different units can be compared.
        BigDecimal unitTime = WorkHourUnitEnum.get(unit).getTime();
        time = time.multiply(unitTime);
        return time;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.isCancel()) {
            return;
        }

        FormOperate operate = (FormOperate)args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "save")) {

            Object dataIsModifyParam = this.getView().getFormShowParameter().getCustomParam("dataIsModify");

            // dataIsModify may arrive as a Boolean or in some other form. Anything else goes
            // through its string form, so a missing parameter (the text "null") counts as false.
            boolean dataIsModify = (dataIsModifyParam instanceof Boolean)
                ? ((Boolean)dataIsModifyParam).booleanValue() : Boolean.parseBoolean(String.valueOf(dataIsModifyParam));

            String noSaveValidate = this.getPageCache().get("nosavevalidate");

            // The first save is cancelled and a Yes/No question is shown instead. confirmCallBack
            // then sets nosavevalidate and runs save again, which gets past this check.
            if (dataIsModify && StringUtils.isBlank(noSaveValidate)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("saveConfirm", this);
                this.getView().showConfirm(
                    ResManager.loadKDString("工作台内存在未保存的数据，是否同步保存？", "ScheduleCapacityAdjustFormPlugin_1",
                        "mmc-pfcs-plugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()
            && StringUtils.equals(args.getOperateKey(), "save")) {

            this.getView().showTipNotification(ResManager.loadKDString(
                "保存成功。", "ScheduleCapacityAdjustFormPlugin_2", "mmc-pfcs-plugin", new Object[0]));

            // 保存之后触发父页面的刷新操作
            if (this.getView().getParentView() != null) {
                // 刷新父页面
                this.getView().getParentView().invokeOperation("refresh");
                // 向父页面返回数据
                this.getView().returnDataToParent("saved");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        if (StringUtils.equals(callBackId, "saveConfirm")) {
            // On Yes, the workbench's own save runs first. If it fails, its result is shown and
            // this form's save is dropped. On No, or when there is no parent, this form is still
            // saved.
            if (MessageBoxResult.Yes.equals(result)) {
                //执行工作台保存
                if (this.getView().getParentView() != null) {

                    this.getView().getParentView().getPageCache().remove("saveFailed");
                    OperationResult operationResult = this.getView().getParentView().invokeOperation("save");
                    if (!operationResult.isSuccess()) {
                        this.getView().showOperationResult(operationResult);
                        return;
                    }
                    if (this.getView().getParentView().getPageCache().get("saveFailed") != null) {
                        return;
                    }

                }
            }

            // The flag must be set before the nested save, so that beforeDoOperation lets it
            // through. It is removed afterwards, so a later save asks again.
            this.getPageCache().put("nosavevalidate", "true");
            this.getView().invokeOperation("save");
            this.getPageCache().remove("nosavevalidate");
        }
    }
}
