/*
 * The state of one write-back of schedule plans to their unscheduled orders (pfcs_unscheduledorders):
 * the plans, the orders they came from (by source order id, or by a shared merge key), the models
 * the helper groups the plans into, and the orders changed, saved together at the end.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

/**
 * A caller sets the plans, then calls setOrderInfo before building models, because the helper
 * reads orders from getOrderMap. Orders changed during write-back go into getSaveOrderList and are
 * written once by saveChangeOrder.
 */
public class PlanWriteBackOrderContext {
    /**
     * An empty array, not null, so setOrderInfo and the helper's loops work before setPlanInfo is
     * called.
     */
    private DynamicObject[] plans = new DynamicObject[0];
    /**
     * Keyed by order id; it is filled by setOrderInfo and read by PlanWriteBackOrderHelper for
     * both the model order lists and the demand-date sort.
     */
    private final Map<Long, DynamicObject> orderMap = new HashMap<>(16);
    private final List<PlanWriteBackOrderModel> writeBackModelList = new ArrayList<>();
    private final List<DynamicObject> saveOrderList = new ArrayList<>();

    /**
     * 回写上下文；订单按计划本身（来源订单、合并号）查找，运算参数与订单上下文不参与
     */
    public PlanWriteBackOrderContext(long paramId, long ctxId) {
    }

    public void setPlanInfo(DynamicObject[] plans) {
        this.plans = plans;
    }

    public DynamicObject[] getPlans() {
        return plans;
    }

    /**
     * 加载计划的来源订单：来源订单id，或合并号相同的订单
     */
    public void setOrderInfo() {
        Set<Long> orderIds = Arrays.stream(plans).map(p -> p.getLong("sourceorderid")).filter(id -> id != 0).collect(Collectors.toSet());
        Set<String> mergeKeys = Arrays.stream(plans).map(p -> p.getString("mergekey")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // Source order ids of 0 and blank merge keys are dropped first, so a plan with neither
        // adds no condition.
        QFilter filter = new QFilter("id", "in", orderIds);
        if (!mergeKeys.isEmpty()) {
            // OR-ing the merge keys also brings in orders that no plan names directly, which the
            // auto models need because they write back to every order of a merge key.
            filter.or("mergekey", "in", mergeKeys);
        }
        for (DynamicObject order : BusinessDataServiceHelper.loadFromCache("pfcs_unscheduledorders", new QFilter[]{filter}).values()) {
            orderMap.put(order.getLong("id"), order);
        }
    }

    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }

    public List<PlanWriteBackOrderModel> getWriteBackModelList() {
        return writeBackModelList;
    }

    public List<DynamicObject> getSaveOrderList() {
        return saveOrderList;
    }

    /**
     * 保存回写后的订单，同一订单只保存一次
     */
    public void saveChangeOrder() {
        Map<Object, DynamicObject> orders = new LinkedHashMap<>();
        // One order can be added several times. LinkedHashMap keeps the first position of each
        // primary key but the last instance added, so each order is saved once, in first-added
        // order.
        saveOrderList.forEach(order -> orders.put(order.getPkValue(), order));
        if (!orders.isEmpty()) {
            SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
        }
    }
}
