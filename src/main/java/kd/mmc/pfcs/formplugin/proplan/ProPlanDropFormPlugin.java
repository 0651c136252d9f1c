/*
 * Validates the chosen schedule plans, groups the valid ones by their source plan order, and
 * starts a background drop task that creates target orders. It then refreshes those orders from
 * the plans and writes the drop results back to the plans and plan orders. drop feeds doDrop,
 * which calls checkOrderForm and setOrderDropParams to build the task parameters, and
 * triggerFetchSampleTask runs the task. The page cache is shared state: drop and doDrop store the
 * target entity, row count and error text, and showDropMes reads them when the task's close
 * callback arrives. After that, refreshOrderData, afterDrop and upDateDropOrder save orders, plans
 * and plan-order lock and push quantities.
 */
package kd.mmc.pfcs.formplugin.proplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;
import kd.mmc.pfcs.common.schedule.TaskTrigger;
import kd.mmc.pfcs.common.schedule.task.ProPlanDropTask;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 排产计划投放插件
 */
public class ProPlanDropFormPlugin extends AbstractFormPlugin {
    /**
     * 投放服务
     *
     * @param targetEntity    落单单据
     * @param planIdList      计划id列表
     * @param fetchSampleTask 回调插件名
     */
    public void drop(String targetEntity, List<Long> planIdList, String fetchSampleTask) {
        // An empty or null id list stops here, so no page cache keys are written and no task is
        // started.
        if (planIdList == null || planIdList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无有效的排产计划数据", "ProPlanDropFormPlugin_0", "mmc-pfcs-formplugin"));
            return;
        }

        // The cached "entity" and "rows" values are read again after the task ends, in
        // setOrderDropData, showDropMes, refreshOrderData and afterDrop. "rows" becomes the total
        // count in the final summary message.
        this.getPageCache().put("entity", targetEntity);
        this.getPageCache().put("rows", String.valueOf(planIdList.size()));
        // Ids with no matching plan are left out of the query, but they still count in "rows".
        // After the task they are therefore reported as failed.
        QFilter idQF = new QFilter("id", "in", planIdList);
        DynamicObjectCollection planCols = QueryServiceHelper.query("pfcs_schedulplan_s",
                "id,biztype,billno,sourcebillid,schedulebaseqty,sourcebilltype.number", new QFilter[]{idQF});
        doDrop(planCols, targetEntity, fetchSampleTask);
    }

    /**
     * Sorts each plan into one of three groups: rejected, with a message appended to errStr;
     * plan-order-sourced, keyed by source order id; or other, listed by bill number. Only the
     * first two groups reach the task parameters.
     */
    private void doDrop(DynamicObjectCollection planCols, String targetEntity, String fetchSampleTask) {
        StringBuilder errStr = new StringBuilder();
        // 分组出计划订单对应的生产计划
        Map<String, List<DynamicObject>> orderIdToPlanObj = new HashMap<>(planCols.size());
        // Bill numbers of plans not sourced from a plan order. They are joined into the
        // "proplannums" parameter and also cached as scheduleNumJson.
        List<String> scheduleNums = new ArrayList<>(planCols.size());
        // Takes every non-null plan's bill number, including rejected ones, and is cached as
        // billNosJson.
        List<String> billNos = new ArrayList<>(planCols.size());
        for (DynamicObject entryentity : planCols) {
            if (entryentity == null) {
                continue;
            }
            String bizType = entryentity.getString("biztype");
            String planBillNo = entryentity.getString("billno");
            String billno = entryentity.getString("billno");
            billNos.add(billno);
            // Only plans whose business status is "B" may be dropped. Any other status adds an
            // error and skips the plan.
            if (!StringUtils.equals(bizType, "B")) {
                String msg = ResManager.loadKDString("排产计划（编号：{0}）：业务状态等于已锁定时，才允许投放。",
                        "ProPlanDropSetFormShowPlugin_6", "mmc-pfcs-formplugin", planBillNo);
                errStr.append(msg).append("\r\n");
                continue;
            }

            // A zero or negative schedule quantity rejects the plan. For example, 0 fails and 5
            // passes.
            BigDecimal schedulebaseqty = entryentity.getBigDecimal("schedulebaseqty");
            if (schedulebaseqty.compareTo(BigDecimal.ZERO) <= 0) {
                String msg = ResManager.loadKDString("排产计划（编号：{0}）：排产基本数量大于0时，才允许投放。",
                        "ProPlanDropSetFormShowPlugin_7", "mmc-pfcs-formplugin", planBillNo);
                errStr.append(msg).append("\r\n");
                continue;
            }

            String billTypeNum = entryentity.getString("sourcebilltype.number");
            long sourceBillId = entryentity.getLong("sourcebillid");
            // A plan is grouped under its source order only when the source bill type is
            // mrp_planorder and the source id is positive. Several plans can share one order id
            // key.
            if (StringUtils.equals("mrp_planorder", billTypeNum) && sourceBillId > 0) {
                List<DynamicObject> planObjList = orderIdToPlanObj.computeIfAbsent(String.valueOf(sourceBillId), k -> new ArrayList<>());
                planObjList.add(entryentity);
            } else {
                // 非计划订单来源的排产计划
                scheduleNums.add(billno);
            }
        }

        // The keys are strings because they were built with String.valueOf. They are parsed back
        // to longs for the plan order query.
        Set<String> orderIds = orderIdToPlanObj.keySet();
        Set<Long> orderLongIds = new HashSet<>(orderIds.size());
        for (String orderId : orderIds) {
            orderLongIds.add(Long.parseLong(orderId));
        }

        QFilter qFilter = new QFilter("id", "in", orderLongIds);
        DynamicObjectCollection planOrderCol = QueryServiceHelper.query("mrp_planorder",
                "id,billno,ordertype,proorpurorg,billstatus,surplusdropqty,orderqty", new QFilter[]{qFilter});
        List<Long> orderValIds = new ArrayList<>(planOrderCol.size());
        Map<String, Object> stringObjectMap = new HashMap<>(16);
        // When no plan order was found, the returned map stays empty. ordertype is then null,
        // which later makes setOrderDropParams return null.
        if (planOrderCol.size() > 0) {
            stringObjectMap = checkOrderForm(planOrderCol, orderIdToPlanObj, errStr, orderValIds);
        }
        String ordertype = (String) stringObjectMap.get("ordertype");
        Long proorpurorg=(Long)stringObjectMap.get("proorpurorg");
        // Nothing is droppable on either path, so the error text alone is shown. The task is not
        // started.
        if (orderValIds.size() == 0 && scheduleNums.size() == 0) {
            // Each appended message ends with "。" and then a line break. One message therefore
            // splits into 2 pieces and is shown as a notification. Two messages split into 3
            // pieces and open the message dialog.
            String[] split = errStr.toString().split("。");
            if (split.length > 2) {
                this.getView().showMessage(ResManager.loadKDString("投放失败。", "ProPlanDropSetFormShowPlugin_8",
                        "mmc-pfcs-formplugin"), errStr.toString(), MessageTypes.Default);
            } else {
                this.getView().showErrorNotification(errStr.toString());
            }
            return;
        }

        // Produces "P1;P2;" for plan numbers P1 and P2. The trailing separator is left in place.
        StringBuilder proplannums = new StringBuilder();
        for (Object o : scheduleNums) {
            proplannums.append(o);
            proplannums.append(";");
        }

        // Collects the task parameters that ProPlanDropTask receives through TaskTrigger.run.
        Map<String, Object> params = new HashMap<>(16);
        params.put("proplannums", proplannums.toString());
        params.put("entity", targetEntity);
        StringBuilder planorderIds = new StringBuilder();
        for (Long orderObj : orderValIds) {
            planorderIds.append(orderObj);
            planorderIds.append(";");
        }

        // orderValIds gets one entry per accepted plan. An order with two valid plans therefore
        // appears twice, for example "101;101;".
        params.put("planorderIds", planorderIds);
        params.put("entityNumber", "mrp_planorder");
        //根据订单类型，查找对应的转换规则并生成对应的订单投放参数
        List<Map<String, Object>> dropParamstMapList = setOrderDropParams(orderValIds, ordertype, proorpurorg, orderIdToPlanObj, errStr);
        // Every group built by setOrderDropData carries the same rule id and drop config id.
        // Reading them from the first group is enough.
        if (dropParamstMapList != null && dropParamstMapList.size() > 0) {
            Map<String, Object> objectMap = dropParamstMapList.get(0);
            Object billtoconfig = objectMap.get("billtoconfig");
            Object dropconf = objectMap.get("dropconf");
            params.put("billtoconfig", billtoconfig);
            params.put("dropconf", dropconf);
            // Encodes the groups as "id,qty,planbillno;" items, with "%" closing each group. For
            // example, order 101 with plans P1 (qty 5) and P2 (qty 2), plus order 102 with P3 (qty
            // 3), give "101,5,P1;102,3,P3;%101,2,P2;%".
            StringBuilder planOrderIdToQtyToBillNo = new StringBuilder();
            for (Map<String, Object> dropParamstMap : dropParamstMapList) {
                Object alldropstatusselect = dropParamstMap.get("alldropstatusselect");
                if (alldropstatusselect instanceof List) {
                    List<Map<String, Object>> dropIdAndQtyMaps = (List<Map<String, Object>>) alldropstatusselect;
                    for (Map<String, Object> dropIdAndQtyMap : dropIdAndQtyMaps) {
                        Long id = Long.valueOf(dropIdAndQtyMap.get("id").toString());
                        Object qty = dropIdAndQtyMap.get("qty");
                        Object billno = dropIdAndQtyMap.get("planbillno");
                        planOrderIdToQtyToBillNo.append(id);
                        planOrderIdToQtyToBillNo.append(",");
                        planOrderIdToQtyToBillNo.append(qty);
                        planOrderIdToQtyToBillNo.append(",");
                        planOrderIdToQtyToBillNo.append(billno);
                        planOrderIdToQtyToBillNo.append(";");
                    }
                }
                planOrderIdToQtyToBillNo.append("%");
            }
            params.put("alldropstatusselect", planOrderIdToQtyToBillNo);
        }

        // The task starts when there are non-plan-order plans to drop or at least one plan-order
        // group. Otherwise only the collected errors are shown.
        if ((proplannums != null && proplannums.length() > 0) || (dropParamstMapList != null && dropParamstMapList.size() > 0)) {
            String scheduleNumJson = SerializationUtils.toJsonString(scheduleNums);
            this.getPageCache().put("scheduleNumJson", scheduleNumJson);
            String billNosJson = SerializationUtils.toJsonString(billNos);
            this.getPageCache().put("billNosJson", billNosJson);
            // These cached messages are shown again in the final summary, ahead of the errors the
            // task returns.
            this.getPageCache().put("errStr", errStr.toString());
            triggerFetchSampleTask(params, fetchSampleTask);
        } else {
            this.getView().showErrorNotification(errStr.toString());
        }
    }

    /**
     * Checks each found plan order against every plan that references it. Accepted order ids go
     * into orderValIds, and the single order type and supply org are returned for rule lookup.
     */
    private Map<String, Object> checkOrderForm(DynamicObjectCollection planOrderCol, Map<String, List<DynamicObject>> orderIdToPlanObj, StringBuilder errStr, List<Long> orderValIds) {
        String ordertype = "";
        Long proorpurorg = 0L;
        Map<String, Object> res = new HashMap<>(16);
        // Only orders returned by the query are visited, and each one was a key of
        // orderIdToPlanObj. The list lookup below therefore finds a list.
        orders:
        for (DynamicObject planOrder : planOrderCol) {
            long id = planOrder.getLong("id");
            String status = planOrder.getString("billstatus");
            List<DynamicObject> planObjList = orderIdToPlanObj.get(String.valueOf(id));
            for (DynamicObject planObj : new ArrayList<>(planObjList)) {
                String sourceBillNo = planOrder.getString("billno");
                // The plan order must have status "C". Otherwise each of its plans adds the same
                // error and is skipped.
                if (!StringUtils.equals("C", status)) {
                    String msg = ResManager.loadKDString("计划订单（编号：{0}）单据状态不为已审核。",
                            "ProPlanDropSetFormShowPlugin_11", "mmc-pfcs-formplugin",
                            sourceBillNo);
                    errStr.append(msg).append("\r\n");
                    continue;
                }

                BigDecimal schedulebaseqty = planObj.getBigDecimal("schedulebaseqty");
                BigDecimal surplusdropqty = planOrder.getBigDecimal("surplusdropqty");
                BigDecimal orderqty = planOrder.getBigDecimal("orderqty");
                String type = planOrder.getString("ordertype");
                long orgId = planOrder.getLong("proorpurorg");
                // Rejects the plan when both remaining and order quantities are zero, or when the
                // schedule quantity exceeds the remaining drop quantity (or the order quantity
                // when remaining is zero). For example: remaining 30 and scheduled 40 fails;
                // remaining 0, ordered 100 and scheduled 120 fails; remaining 0, ordered 100 and
                // scheduled 80 passes.
                if ((surplusdropqty.compareTo(BigDecimal.ZERO) == 0
                        && orderqty.compareTo(BigDecimal.ZERO) == 0)
                        || (surplusdropqty.compareTo(BigDecimal.ZERO) != 0
                        && schedulebaseqty.compareTo(surplusdropqty) > 0)
                        || (surplusdropqty.compareTo(BigDecimal.ZERO) == 0
                        && schedulebaseqty.compareTo(orderqty) > 0)) {

                    String msg = ResManager.loadKDString("排产基本数量超过计划订单（编号：{0}）的剩余待投放数量。",
                            "ProPlanDropSetFormShowPlugin_12", "mmc-pfcs-formplugin",
                            sourceBillNo);
                    errStr.append(msg).append("\r\n");
                    planObjList.remove(planObj);
                    continue;
                }
                // The first accepted plan fixes the order type. A later plan whose order has a
                // different type clears every id collected so far and leaves all remaining plans
                // and orders unchecked.
                if (!StringUtils.equals("", ordertype) && !StringUtils.equals(ordertype, type)) {
                    String msg = ResManager.loadKDString("只能同时投放订单类型相同的计划订单。",
                            "ProPlanDropSetFormShowPlugin_13", "mmc-pfcs-formplugin");
                    errStr.append(msg).append("\r\n");
                    orderValIds.clear();
                    break orders;
                } else {
                    ordertype = type;
                }
                // The supply org is taken from the first accepted plan. A value of 0 means none
                // has been fixed yet.
                if (proorpurorg == 0) {
                    proorpurorg = orgId;
                }
                // The id is added before the org check. A mismatch then clears the list, including
                // this id.
                orderValIds.add(id);
                if (proorpurorg != 0 && proorpurorg != orgId) {

                    String msg = ResManager.loadKDString("请选择供应组织相同的数据。",
                            "ProPlanDropSetFormShowPlugin_14", "mmc-pfcs-formplugin");
                    errStr.append(msg).append("\r\n");
                    orderValIds.clear();
                    break orders;
                }
            }
        }
        // This covers the case where every plan order check failed. doDrop then relies on
        // scheduleNums to decide whether anything can still be dropped.
        if (orderValIds.size() == 0) {
            String msg = ResManager.loadKDString("无有效的计划订单数据。",
                    "ProPlanDropSetFormShowPlugin_23",
                    "mmc-pfcs-formplugin");
            errStr.append(msg).append("\r\n");
        }
        res.put("ordertype", ordertype);
        res.put("proorpurorg", proorpurorg);
        return res;
    }


    /**
     * 组装落单需要的参数
     */
    private List<Map<String, Object>> setOrderDropParams(List<Long> orderIds, String ordertype, Long purorg, Map<String,
            List<DynamicObject>> orderIdToPlanObj, StringBuilder errStr) {
        // Returns null when no plan order passed the checks or no order type was set. doDrop then
        // sends only the non-plan-order plan numbers.
        if (orderIds.size() <= 0 || StringUtils.isEmpty(ordertype)) {
            return null;
        }
        // Called for its page cache side effect. It stores the map from rule id to drop
        // configuration id that setOrderDropData reads.
        getOrderDropRule(ordertype, purorg);
        List<Map<String, Object>> stringObjectMap = setOrderDropData(ordertype, orderIds, orderIdToPlanObj, errStr);
        if (stringObjectMap != null) {
            return stringObjectMap;
        }
        return null;
    }


    /**
     * 查询投放配置中，订单类型对应的转单规则集合
     *
     * @param orderType  订单类型
     * @param purorg     供应组织
     */
    private List<Map<String, Object>> getOrderDropRule(String orderType, Long purorg) {
        // Lists the conversion rules from mrp_planorder to each target bill whose drop
        // configuration entry matches the order type. The rules come from the supply org's drop
        // configurations.
        List<Map<String, Object>> list = new ArrayList<>();
        // 过滤出组织中的投放配置
        Map<Object, DynamicObject> dropConfigures = PlanOrderHelper.getDropConfigures(purorg);
        String entityNumber = "mrp_planorder";
        Map<String, String> ruleByDropConfigureMap = new HashMap<>(dropConfigures.size());
        // 过滤出包含对应的订单类型的转单规则
        for (DynamicObject dropConfigure : dropConfigures.values()) {
            // Each configuration entry pairs an order type with a target bill. Only entries for
            // the requested order type give rules.
            DynamicObjectCollection entrys = dropConfigure.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                String dataorderType = entry.getString("ordertype");
                if (dataorderType.equals(orderType)) {
                    String targetEntity = entry.getDynamicObject("targetbill").getPkValue().toString();
                    List<ConvertRuleElement> loadRules = BOTPHelper.getRules(entityNumber, targetEntity);
                    // Rules that do not apply to this order type are removed before they are
                    // recorded.
                    loadRules = BOTPHelper.excludeConvertRuleByOrdertype(loadRules, orderType);
                    if (loadRules != null && !loadRules.isEmpty()) {
                        for (ConvertRuleElement rule : loadRules) {
                            Map<String, Object> map = new HashMap<>();
                            String id = rule.getId();
                            // When the same rule appears under several configurations, the last
                            // configuration visited wins.
                            ruleByDropConfigureMap.put(id, dropConfigure.getPkValue().toString());
                            String name = rule.getName().getLocaleValue();
                            map.put("id", id);
                            map.put("name", name);
                            list.add(map);
                        }
                    }
                }
            }
        }
        // Each rule id becomes its own page cache key, with the configuration id as its value.
        // setOrderDropData looks these up by rule id.
        getPageCache().put(ruleByDropConfigureMap);
        return list;
    }

    /**
     * Splits the accepted orders' plans into groups so that no group holds the same plan order
     * twice. The result is one parameter map per group for the drop task.
     */
    private List<Map<String, Object>> setOrderDropData(String ordertype, List<Long> orderIds,
                                                       Map<String, List<DynamicObject>> orderIdToPlanObj,
                                                       StringBuilder errStr) {
        // The orders are queried again by the accepted ids. Duplicate ids in the list still return
        // one row per order.
        DynamicObjectCollection orderObjs = QueryServiceHelper.query("mrp_planorder",
                "id,billno,ordertype,proorpurorg,billstatus,surplusdropqty,orderqty",
                new QFilter[]{new QFilter("id", "in", orderIds)});
        // Returns null when none of the accepted orders exist any more, so doDrop adds no
        // plan-order parameters.
        if (orderObjs.size() == 0) {
            return null;
        }

        // The largest number of plans referencing one order sets how many groups there are. The
        // map is not empty here, because the caller passes at least one accepted order id.
        int maxSize = orderIdToPlanObj.values().stream().mapToInt(List::size).max().getAsInt();
        List<List<Map<String, Object>>> planordersGroup = new ArrayList<>(maxSize);
        for (int i = 0; i < maxSize; i++) {
            planordersGroup.add(new ArrayList<>(10));
        }
        for (DynamicObject orderObj : orderObjs) {
            Object id = orderObj.get("id");
            Object billno = orderObj.get("billno");
            List<DynamicObject> planObjList = orderIdToPlanObj.get(String.valueOf(id));
            // The i-th plan of each order goes to group i. With order A holding P1 and P2 and
            // order B holding P3, group 0 is [A/P1, B/P3] and group 1 is [A/P2].
            int i = 0;
            for (DynamicObject planObj : planObjList) {
                List<Map<String, Object>> planorders = planordersGroup.get(i);
                Map<String, Object> planorder = new HashMap<>(2);
                planorder.put("id", id);
                planorder.put("billno", billno);
                planorder.put("planbillno", planObj.get("billno"));
                Object schedulebaseqty = planObj.get("schedulebaseqty");
                planorder.put("qty", schedulebaseqty);
                planorders.add(planorder);
                i++;
            }
        }
        // Uses the target entity cached by drop.
        String entity = getPageCache().get("entity");

        String entityNumber = "mrp_planorder";
        // If no rule from mrp_planorder to the target entity remains after the order-type filter,
        // the error below is added and null is returned.
        List<ConvertRuleElement> loadRules = BOTPHelper.getRules(entityNumber, entity);
        loadRules = BOTPHelper.excludeConvertRuleByOrdertype(loadRules, ordertype);
        if (loadRules != null && loadRules.size() > 0) {
            String ruleId = "";
            // Only pom_mftorder and prop_mftorder have a fixed rule id. Any other target entity
            // gets null and no plan-order parameters.
            if (StringUtils.equals(entity, "pom_mftorder")) {
                ruleId = "934042180635546624";
            } else if (StringUtils.equals(entity, "prop_mftorder")) {
                ruleId = "2169112075798902784";
            }else {
                return null;
            }
            // Reads the drop configuration id that getOrderDropRule cached under this rule id. It
            // is null if that rule was not found for the supply org.
            String dropConfId = getPageCache().get(ruleId);
            String status = "B";
            List<Map<String, Object>> resultList = new ArrayList<>(10);
            // Every non-empty group gets the same status "B", rule id and configuration id. Only
            // its list of order and plan entries differs.
            for (List<Map<String, Object>> planorders : planordersGroup) {
                if (planorders != null && planorders.size() > 0) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("alldropstatusselect", planorders);
                    customParams.put("dropstatus", status);
                    customParams.put("billtoconfig", ruleId);
                    customParams.put("dropconf", dropConfId);
                    customParams.put("entitynumber", "mrp_planorder");
                    resultList.add(customParams);
                }
            }
            return resultList;
        } else {
            // 不存在计划订单与所选目标单相应的转换规则，请重新选择转换规则。
            errStr.append(ResManager.loadKDString("不存在计划订单与所选目标单相应的转换规则，请重新选择转换规则。", "ProPlanDropSetFormShowPlugin_15", "mmc-mps-formplugin")).append("\r\n");
            return null;
        }
    }

    /**
     * 触发投放任务
     *
     * @param params          任务参数
     * @param fetchSampleTask 回调插件名
     */
    private void triggerFetchSampleTask(Map<String, Object> params, String fetchSampleTask) {
        // Runs ProPlanDropTask from this view with the given parameters.
        TaskTrigger trigger = new TaskTrigger(ProPlanDropTask.class, this.getView(),
                ResManager.loadKDString("排产计划投放", "ProPlanDropSetFormShowPlugin_24",
                        "mmc-pfcs-formplugin"));
        // When the task window closes, the named plugin receives the "fetchsamplecallback" action.
        // The returned data comes back through closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(fetchSampleTask, "fetchsamplecallback");
        trigger.setCloseCallBack(closeCallBack);
        trigger.run(params);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the drop task's action id is handled. Other callbacks do nothing here.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringUtils.equals(actionId, "fetchsamplecallback")) {
            showDropMes(returnData);
        }
    }

    /**
     * Parses the task result, updates target orders and plans, and shows a summary. The total
     * comes from the cached "rows" value, and success counts from the returned id lists.
     */
    private void showDropMes(Object returnData) {
        // The pre-task validation errors cached by doDrop. They are placed in front of the task's
        // own errors.
        String errStr = this.getPageCache().get("errStr");
        String entity = this.getPageCache().get("entity");
        Set<Object> succesId = new HashSet<>(16);
        List<Long> planOrderIds = new ArrayList<>(10);
        Map<String, Long> planToMftOrderMap = new HashMap<>(16);
        Object proPlanTargetErrors="";
        Object planOrderTargetErrors="";
        Object planToMftOrderMapStr="";
        // A missing result or a missing "taskinfo" key leaves all collections empty. The summary
        // then reports every row as failed.
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (result != null && result.containsKey("taskinfo")) {
            String taskInfoStr = (String) result.get("taskinfo");
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

            if (taskInfo != null) {
                String data = taskInfo.getData();
                if (data != null) {
                    // The task's data is a JSON map. Its id lists are strings separated by ";",
                    // and planToMftOrderMap is a list of "billno,orderId" pairs.
                    Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                   Object proPlanTargetIds = dataMap.get("proPlanTargetIds");
                    proPlanTargetErrors = dataMap.get("proPlanTargetErrors");
                    Object planOrderSuccessIds = dataMap.get("planOrderSuccessIds");
                    planOrderTargetErrors = dataMap.get("planOrderTargetErrors");
                    planToMftOrderMapStr=dataMap.get("planToMftOrderMap");
                    // A non-empty "failed" message is shown as a tip, and nothing is refreshed or
                    // written back.
                    String failed = (String) dataMap.get("failed");
                    if (failed != null && StringUtils.isNotEmpty(failed)) {
                        this.getView().showTipNotification(failed);
                        return;
                    }
                    // Target order ids for plans not sourced from plan orders. For example,
                    // "11;12;" gives {11, 12}, and empty pieces are skipped.
                    if (proPlanTargetIds instanceof String) {
                        String[] split = ((String) proPlanTargetIds).split(";");
                        for (String s : split) {
                            if (StringUtils.isNotEmpty(s)) {
                                succesId.add(Long.parseLong(s));
                            }
                        }
                    }

                    // Ids for the plan-order path, used only to count successes.
                    if (planOrderSuccessIds instanceof String) {
                        String[] split =((String) planOrderSuccessIds).split(";");
                        for (String s : split) {
                            if (StringUtils.isNotEmpty(s)) {
                                planOrderIds.add(Long.parseLong(s));
                            }
                        }
                    }

                    // For example, "P1,900;P2,901;" maps plan P1 to order 900 and P2 to order 901.
                    if(planToMftOrderMapStr instanceof String){
                        String[] rows = ((String) planToMftOrderMapStr).split(";");
                        for (String row : rows) {
                            if (StringUtils.isNotEmpty(row)) {
                                String[] rowMes = row.split(",");
                                String planBillNo = rowMes[0];
                                String mftOrderId = rowMes[1];
                                planToMftOrderMap.put(planBillNo, Long.valueOf(mftOrderId));
                            }
                        }
                    }
                }
            }
        }

        //刷新订单的工作中心、计划开始时间、结束时间、准备时间
        refreshOrderData(planToMftOrderMap);
        // 查询单据体上的值更新生产计划上的落单数量
        afterDrop(succesId, entity);
        // The message text is the cached errors, then the task's plan errors, then its plan order
        // errors. A missing task key prints as "null".
        String errorMes = errStr + proPlanTargetErrors + planOrderTargetErrors;
        // For example, 5 requested rows with 2 plan successes and 1 plan order success gives 3
        // succeeded and 2 failed.
        int selectRows = Integer.parseInt(this.getPageCache().get("rows"));
        int succesRows = succesId.size()+planOrderIds.size();
        int failRows = selectRows - succesRows;
        this.getView().showMessage(ResManager.loadKDString("共投放{0}条数据，成功{1}条，失败{2}条。",
                "ProPlanDropSetFormShowPlugin_22", "mmc-pfcs-formplugin", selectRows, succesRows, failRows),
                errorMes, MessageTypes.Default);
    }


    /**
     * Copies work center or production line, planned start and end, and a preparation time from
     * each dropped plan to every tree entry line of its target order. The orders are then saved
     * and the plans are written back.
     */
    private void refreshOrderData(Map<String, Long> planToMftOrderMap) {
        List<Object> materiels = new ArrayList<>(planToMftOrderMap.size());
        // With no plan-to-order pairs, nothing is loaded, saved or written back.
        if (planToMftOrderMap.size() == 0) {
            return;
        }
        String entity = this.getPageCache().get("entity");
        // Loads the plans by bill number and the target orders by id, from the cached target
        // entity.
        Map<Object, DynamicObject> planDymMap = BusinessDataServiceHelper.loadFromCache("pfcs_schedulplan_s",
                new QFilter[]{new QFilter("billno", "in", planToMftOrderMap.keySet())});
        Map<Object, DynamicObject> mftDymMap = BusinessDataServiceHelper.loadFromCache(entity,
                new QFilter[]{new QFilter("id", "in", planToMftOrderMap.values())});
        List<Long> planDymWorkCenterIds=new ArrayList<>(planToMftOrderMap.size());
        for (Map.Entry<Object, DynamicObject> planDymEntry : planDymMap.entrySet()) {
            DynamicObject entryentity = planDymEntry.getValue();
            String billTypeNum = entryentity.getString("sourcebilltype.number");
            // Only plan-order-sourced plans supply materials and work centers for the lookups. The
            // update loop below still visits every loaded plan.
            if (StringUtils.equals("mrp_planorder", billTypeNum)) {
                Long materiel = entryentity.getLong("materiel_id");
                Long scheduleline=entryentity.getLong("scheduleline_id");
                materiels.add(materiel);
                planDymWorkCenterIds.add(scheduleline);
            }
        }
        // 查询工作中心
        Map<Object,DynamicObject> workCenterMap=BusinessDataServiceHelper.loadFromCache("mpdm_workcentre_f7_list",
                new QFilter[]{new QFilter("id", "in", planDymWorkCenterIds)});
        // Material plan records are matched on masterid. Only those with status "C" and enable "1"
        // are returned by queryHelper.
        Map<Object, DynamicObject> materialPlan = queryHelper("masterid", "mpdm_materialplan", materiels);
        // Plans whose target order was not loaded are skipped. They still reach the write-back in
        // reWriteDataToProPlan.
        for (Map.Entry<Object, DynamicObject> planDymEntry : planDymMap.entrySet()) {
            DynamicObject planDym=planDymEntry.getValue();
            String planBillNo=planDym.getString("billno");
            Long mftId=planToMftOrderMap.get(planBillNo);
            DynamicObject mftDym=mftDymMap.get(mftId);
            if(mftDym!=null){
                DynamicObjectCollection treeentryentity = mftDym.getDynamicObjectCollection("treeentryentity");
                Long productorg = planDym.getLong("productorg_id");
                Long materiel = planDym.getLong("materiel_id");
                Long scheduleline=planDym.getLong("scheduleline_id");
                Date starttime = planDym.getDate("starttime");
                Date endtime = planDym.getDate("endtime");
                Long calendarId = CalendarHelper.getProductCalendarIdByWorkCenterId(scheduleline);
                // The preparation time defaults to the plan start. It is moved back only when a
                // material plan and a positive production calendar exist.
                Date recentlyWorkDate = starttime;
                DynamicObject matPlanDym = getMatDym(materialPlan, materiel, productorg, "material.createorg_id", "masterid.id", "createtime");
                if (matPlanDym != null && calendarId != null && calendarId > 0) {
                    Object preprocessingtime = matPlanDym.get("preprocessingtime");
                    // Moves back from the start time by the material's preprocessing days, using
                    // the work center's calendar. For example, 2 days gives the working date 2
                    // days earlier.
                    int preDays = (int) preprocessingtime;
                    recentlyWorkDate = CalendarHelper.getRecentlyWorkDate(scheduleline,"C", "A", calendarId, starttime, -preDays);
                }
                for (DynamicObject dynamicObject : treeentryentity) {
                    // prop_mftorder lines store the schedule line's work center in "productline",
                    // and pom_mftorder lines store it in "workcenter". Other entities get only the
                    // time fields.
                    if(StringUtils.equals("prop_mftorder",entity)){
                        dynamicObject.set("productline",workCenterMap.get(scheduleline));
                    }else if(StringUtils.equals("pom_mftorder",entity)){
                        dynamicObject.set("workcenter",workCenterMap.get(scheduleline));
                    }
                    dynamicObject.set("planbegintime", starttime);
                    dynamicObject.set("planendtime", endtime);
                    dynamicObject.set("planpreparetime", recentlyWorkDate);
                }
            }
        }
        // Every loaded target order is saved, including ones whose plan had no match.
        SaveServiceHelper.save(mftDymMap.values().toArray(new DynamicObject[0]));
        // The plans are marked as dropped only after the orders are saved.
        reWriteDataToProPlan(planDymMap, mftDymMap, entity, planToMftOrderMap);
    }

    /**
     * 投放后回写生产计划相关信息
     */

    private void reWriteDataToProPlan(Map<Object, DynamicObject> planDymMap, Map<Object,
            DynamicObject> mftDymMap, String entity, Map<String, Long> planToMftOrderMap) {
        // All plans in one write-back share one timestamp and the current user as pusher.
        Date date = new Date();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        for (Map.Entry<Object, DynamicObject> prodSchPlanDef : planDymMap.entrySet()) {
            DynamicObject prodSchPlanDym = prodSchPlanDef.getValue();
            String billNo = prodSchPlanDym.getString("billno");
            Long targetId = planToMftOrderMap.get(billNo);
            DynamicObject mftDym = mftDymMap.get(targetId);
            // Each plan stores the bill number, id and entity name of the order created from it.
            // Its pushed quantity is set to its full schedule quantity, and its status becomes
            // 'C'.
            prodSchPlanDym.set("targetbillno", mftDym.get("billno"));
            prodSchPlanDym.set("targetbillid", mftDym.get("id"));
            prodSchPlanDym.set("targetbillentity", mftDym.getDataEntityType().getName());
            prodSchPlanDym.set("pushqty", prodSchPlanDym.get("schedulebaseqty"));
            prodSchPlanDym.set("biztype", 'C');
            prodSchPlanDym.set("pusher", currentUserId);
            prodSchPlanDym.set("droptime", date);
        }
        // The array is both saved and passed on to the plan order write-back. Both therefore see
        // the same updated objects.
        DynamicObject[] schPlanArrays = planDymMap.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.save(schPlanArrays);
        // ctxid comes from the parent view's page cache. It defaults to "0" so that Long.parseLong
        // in upDateDropOrder gets a number.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String ctxid = pageCache.get("ctxid");
        if(StringUtils.isBlank(ctxid)){
            ctxid="0";
        }
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        upDateDropOrder(schPlanArrays, String.valueOf(paramId), ctxid);
    }

    /**
     * 根据物料Id 与 组织ID,取创建时间最早的物料计划参数
     */
    private DynamicObject getMatDym(Map<Object, DynamicObject> materialMftInfos, Long materiel,
                                    Long productorg, String org, String masterid, String createtime) {
        // Picks the earliest-created material plan for this material within the plan's production
        // org. If none exists, it falls back to the earliest one for the material in any org, and
        // returns null when there is still none.
        Collection<DynamicObject> values = materialMftInfos.values();
        List<DynamicObject> collect = values.stream().filter(
                obj -> (obj.getLong(org) == productorg)
                        && (obj.getLong(masterid) == materiel)
        ).sorted(Comparator.comparing(d -> d.getDate(createtime))).collect(Collectors.toList());
        DynamicObject matMftInfosDym = null;
        if (collect.size() > 0) {
            matMftInfosDym = collect.get(0);
        } else {
            // 根据物料获取时间最小的计划参数
            collect = values.stream().filter(
                    obj -> (obj.getLong(masterid) == materiel)
            ).sorted(Comparator.comparing(d -> d.getDate(createtime))).collect(Collectors.toList());
            if (collect.size() > 0) {
                return collect.get(0);
            }
        }
        return matMftInfosDym;
    }

    private Map<Object, DynamicObject> queryHelper(String materiel, String formId, List<Object> materiels) {
        // The first argument is the field that must match one of the given ids. Only records with
        // status "C" and enable "1" are returned.
        QFilter qFilter = new QFilter(materiel, "in", materiels);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        Map<Object, DynamicObject> obj = BusinessDataServiceHelper.loadFromCache(formId, new QFilter[]{qFilter});
        return obj;
    }

    /**
     * Marks the dropped plans that were not sourced from plan orders. The plans are found through
     * the target orders' sourcebillnumber, and the same write-back as reWriteDataToProPlan
     * follows.
     */
    private void afterDrop(Set<Object> succesId, String entity) {
        // 查询成功的数据的sourcebillnumber
        if (succesId == null || this.getPageCache().get("entity") == null) {
            return;
        }
        // One row comes back per tree entry line, so an order with several lines yields several
        // rows.
        DynamicObjectCollection number = QueryServiceHelper.query(entity,
                "id,billno,treeentryentity.sourcebillnumber,treeentryentity.qty,billtype",
                new QFilter[]{new QFilter("id", "in", succesId)});
        // Each source plan bill number is mapped to its target order row. When several rows share
        // a bill number, the first one is kept.
        if (number.size() > 0) {

            // 返回对象的map对照
            Map<String, DynamicObject> result = number.stream().collect(Collectors.
                    toMap(o -> (String) o.get(("treeentryentity.sourcebillnumber")), o -> o, (existingValue, newValue) -> existingValue));
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pfcs_schedulplan_s",
                    new QFilter[]{new QFilter("billno", "in", result.keySet())});
            Date date = new Date();
            long currentUserId = UserServiceHelper.getCurrentUserId();
            // Each plan found by bill number gets the target order's number and id, its full
            // schedule quantity as pushed quantity, status 'C', and the pusher and drop time.
            for (DynamicObject value : objectDynamicObjectMap.values()) {
                String billno = value.getString("billno");
                DynamicObject targetDyn = result.get(billno);
                value.set("targetbillno", targetDyn.getString("billno"));
                value.set("pushqty", value.get("schedulebaseqty"));
                value.set("biztype", 'C');
                value.set("targetbillid", targetDyn.getLong("id"));
                value.set("targetbillentity", entity);
                value.set("pusher", currentUserId);
                value.set("droptime", date);
            }
            Collection<DynamicObject> values = objectDynamicObjectMap.values();
            DynamicObject[] dysarr = values.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(dysarr);
            // ctxid falls back to "0" when blank, as in reWriteDataToProPlan.
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            String ctxid = pageCache.get("ctxid");
            if (StringUtils.isBlank(ctxid)) {
                ctxid = "0";
            }
            long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());

            upDateDropOrder(dysarr, String.valueOf(paramId), ctxid);
        }
    }

    /**
     * 将落单信息回写到计划订单
     *
     * @param schedulePlanDy 需要落单回写的排产计划
     * @param paramIdStr     工作台参数id
     * @param ctxIdStr       上下文id
     */

    private void upDateDropOrder(final DynamicObject[] schedulePlanDy, String paramIdStr, String ctxIdStr) {
        // Both strings are parsed as longs, so each must be numeric.
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr), Long.parseLong(ctxIdStr));
        boolean fromWorkBench = StringUtils.isNotBlank(paramIdStr);
        // The data-source filter decides which plans take part. When none remain, no plan order is
        // changed.
        DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanDy, fromWorkBench);
        if (filteredPlans.length == 0) {
            return;
        }
        // Plan info must be set before order info, and both before the write-back models are
        // added, because the helpers read them from the context.
        context.setPlanInfo(filteredPlans);
        context.setOrderInfo();
        // 填充自动排产计划的回写模型
        PlanWriteBackOrderHelper.addAutoPlanWriteBackModel(context);
        // 填充手动排产计划的回写模型
        PlanWriteBackOrderHelper.addManualPlanWriteBackModel(context);

        // Maps bill number to plan over all passed plans, not only the filtered ones. The first
        // plan wins when a bill number repeats.
        HashMap<String, DynamicObject> planMap = Arrays.stream(schedulePlanDy)
                .collect(Collectors.toMap(planDyn -> planDyn.getString("billno"),
                        planDyn -> planDyn,
                        (existing, replacement) -> existing,
                        () -> new HashMap<>(16)
                ));
        // Every model changes its orders only in memory. Nothing is stored until saveChangeOrder
        // runs once at the end.
        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            dropDataWriteBack(context, writeBackModel, planMap);
        }
        context.saveChangeOrder();
    }


    /**
     * 只修改模型中的字段和保存集合，保存不在这个方法进行。
     * @param context 回写上下文
     * @param writeBackModel 回写模型
     * @param planDyMap 参与回写的排产计划表
     */
    private static void dropDataWriteBack(PlanWriteBackOrderContext context,
                                          PlanWriteBackOrderModel writeBackModel, Map<String, DynamicObject> planDyMap) {
        // Moves the model's schedule quantity from lock quantity to pushed quantity on the
        // matching lines of its orders, in sorted order. Each order visited is recorded in the
        // detail list and the save list.
        List<Long> orderIds = PlanWriteBackOrderHelper.getSortOrderIdByModel(context, writeBackModel);
        // 原始排程基本数量
        BigDecimal needWriteQty = writeBackModel.getScheduleQty();
        // 需要回写数量的编号集合
        List<String> planNoList = writeBackModel.getPlanNoList();

        // 遍历排序后的订单
        for (Long orderId : orderIds) {
            // Orders missing from the context are skipped. The loop stops once the whole quantity
            // has been written back.
            DynamicObject orderDyn = context.getOrderMap().get(orderId);
            if ( orderDyn == null ) {
                continue;
            }
            if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            // 遍历单据下的行
            DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
            // Sums pushnum over all lines before any change, as the "before" figure for this
            // order's detail record.
            BigDecimal beforePushNum=BigDecimal.ZERO;
            for (DynamicObject entryDy:entryColl) {
                beforePushNum=beforePushNum.add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDy, "pushnum"));
            }
            BigDecimal afterPushedNum = BigDecimal.ZERO;
            for (DynamicObject entryDyn : entryColl) {
                // 可能锁定行与排产行不是一个
                // 判断单据上的行是否与计划排产的行一致，如果不一致就不回写
                long appiontLienId = entryDyn.getLong("appointline.id");
                long calcLineId = entryDyn.getLong("calcline.id");
                if ( appiontLienId != writeBackModel.getScheduleLineId()
                        && calcLineId != writeBackModel.getScheduleLineId() ) {
                    continue;
                }
                // Plan numbers not among the plans passed to upDateDropOrder are skipped.
                for (String planNo : planNoList) {
                    // 二次保证所有计划中需要单据中包含
                    if ( !planDyMap.containsKey(planNo) ) {
                        continue;
                    }

                    BigDecimal lockNum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "locknum");
                    // 回写数量不超过该行的锁定数量
                    BigDecimal writeBackQty = needWriteQty;
                    // The write-back is capped by the line's lock quantity. With 50 needed and 30
                    // locked, 30 is written and 20 remains; on a later line with 40 locked, 20 is
                    // written and 0 remains.
                    if ( writeBackQty.compareTo(lockNum) > 0 ) {
                        needWriteQty = needWriteQty.subtract(lockNum);
                        writeBackQty = lockNum;
                    } else {
                        // 剩余数量已全部回写
                        needWriteQty = BigDecimal.ZERO;
                    }
                    // 更新订单的回写数量，后面会批量处理。
                    afterPushedNum= handlerOrderData(entryDyn, writeBackQty, orderDyn);
                }
            }
            // The order is recorded and queued for saving even when none of its lines matched.
            writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), beforePushNum, afterPushedNum));
            context.getSaveOrderList().add(orderDyn);
        }
    }

    /**
     * Adds the quantity to the line's pushnum and takes it from locknum, then sums pushnum over
     * all of the order's lines. That total is returned and sets the order's schedule status.
     */
    private static BigDecimal handlerOrderData(DynamicObject entryDyn, BigDecimal writeBackQty, DynamicObject orderDy){
        BigDecimal pushedNum = BigDecimal.ZERO;
        if (entryDyn != null) {
            BigDecimal pushnum = entryDyn.getBigDecimal("pushnum");
            BigDecimal newPushnum = pushnum.add(writeBackQty);
            entryDyn.set("pushnum", newPushnum);
            BigDecimal lockNum = entryDyn.getBigDecimal("locknum");
            entryDyn.set("locknum", lockNum.subtract(writeBackQty));
            // The total covers every line of the order, not only the changed one.
            DynamicObjectCollection entryentity = orderDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                pushedNum=pushedNum.add(object.getBigDecimal("pushnum"));
            }
            BigDecimal orderqty = orderDy.getBigDecimal("orderqty");
            // A total equal to or above the order quantity sets "G", and any other positive total
            // sets "F". For example, with order quantity 100, a total of 100 or 120 gives "G" and
            // 40 gives "F". A total of 0 leaves the status unchanged.
            if(pushedNum.compareTo(orderqty)==0){
                orderDy.set("schedustatus", "G");
            }else if(pushedNum.compareTo(orderqty)>0){
                orderDy.set("schedustatus", "G");
            }else if(pushedNum.compareTo(BigDecimal.ZERO)>0){
                orderDy.set("schedustatus", "F");
            }
        }
        // Returns 0 when entryDyn is null, because then nothing was changed.
        return pushedNum;
    }
}
