/*
 * The extension point (PFCS_SCHEDULEWORKBENCH_EXT) of manual scheduling: the order rows, filters and
 * extra columns of the adjust page, the extra header groups of its calendar, and how a quantity typed
 * into a calendar cell becomes a plan of the adjust page's selected order row.
 */
package kd.mmc.pfcs.mservice.plan;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;

public interface ScheduleWorkbenchService {

    /**
     * 订单表格额外显示的字段
     */
    List<String> getOrderDetailExtFields();

    /**
     * 按下达数量变化更新订单表格合并号行的日期数量及下达数量
     */
    void updateScheduleQty(IFormView view, Map<String, String> variables);

    /**
     * 订单表格行生成后的处理
     */
    void setDataEntity(DynamicObjectCollection entryRows);

    /**
     * 订单附加过滤条件
     */
    List<QFilter> setOrderQfilter(IFormView view);

    /**
     * 非工作日列的扩展表头分组
     */
    List<EntryFieldGroupAp> addNonWorkingDayGroups(String key);

    /**
     * 工作日班次列的扩展表头分组
     */
    List<EntryFieldGroupAp> addHandleWeekDimension(String key);

    /**
     * 生产顺序列的扩展表头分组
     */
    List<EntryFieldGroupAp> addHandleNormalDimension();

    /**
     * 单元格新增计划前的校验，通过时为空
     */
    String validatepropertyChanged(IFormView view, PropertyChangedArgs e);

    /**
     * 订单表格选中行的合并号
     */
    String getSelectMergeKey(IFormView view);

    /**
     * 合并号对应的订单表格行
     */
    DynamicObject getOrderDyn(IFormView view, String mergeKey);

    /**
     * 订单行的物料
     */
    DynamicObject getOrderMaterial(IFormView view, DynamicObject orderDyn);

    /**
     * 订单行的物料信息写入暂存明细
     */
    void setTempPlanMatInfo(IFormView view, DynamicObject orderDyn, DynamicObject tempEntryDyn);

    /**
     * 订单行的物料信息写入单元格明细
     */
    void setDetailModelMatInfo(IFormView view, DynamicObject orderDyn, ManualScheduleDetailModel detailModel);

    /**
     * 单元格输入的排产数量、备注及自定义值
     */
    Map<String, Object> getScheduleInfo(IFormView view, PropertyChangedArgs args);
}
