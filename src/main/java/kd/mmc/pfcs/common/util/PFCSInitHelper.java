/*
 * Generates the configuration data of production scheduling for an org. initConfigData makes the
 * org's initialization records, one per InitContextEnum type. initMpsData makes, for each chosen
 * record, the configuration records of its type that PFCS_InitDataList checks before it runs: the
 * calculation and business plans, the field mappings and the unscheduled-order model, the demand
 * priorities and the org's schedule plan scheme. A record of the same number that the org shares
 * ("5"; for the priorities "7", in any org) stays and none is made; the org's other records of that
 * number are made again.
 */
package kd.mmc.pfcs.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.enums.InitContextEnum;

/**
 * <p>
 *  生产计划编制初始化
 * </p>
 */
public class PFCSInitHelper {

    private static final String PFCS_INITDATA = "pfcs_initdata";
    private static final String UNSCHEDULED_ORDERS = "pfcs_unscheduledorders";
    /**
     * Number used for both the priority type and the priority model records.
     */
    private static final String REQ_PRIORITY = "FCS_ReqPriority";
    /**
     * 未初始化
     */
    private static final String STATUS_NOT_INIT = "A";
    /**
     * 已初始化
     */
    private static final String STATUS_DONE = "B";
    /**
     * 组织共享的控制策略：计划配置为“5”，需求优先级为“7”
     */
    private static final String CTRL_SHARED = "5";
    private static final String CTRL_PRIORITY_SHARED = "7";
    /**
     * Strategy set on every record newRecord builds. It is neither "5" nor "7", so a later run
     * finds no shared record and deletes and rebuilds these records.
     */
    private static final String CTRL_NEW = "1";

    /**
     * 组织的排产计划方案编码
     */
    public static String getProdschedulplandefNumberByOrg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // The scheme number is "FCS_" followed by the org's number. When the org cannot be loaded,
        // the id itself is used, e.g. id 42 gives "FCS_42".
        return "FCS_" + (org == null ? String.valueOf(orgId) : org.getString("number"));
    }

    /**
     * 生成组织的初始化配置数据：每种初始化类型一条
     */
    public static void initConfigData(Long orgId) {
        List<DynamicObject> records = new ArrayList<>();
        // Runs one query per enum type. A type that already has a record for the org, in any
        // status, is skipped, so a repeated call adds only the missing types.
        for (InitContextEnum type : InitContextEnum.values()) {
            QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("inittype", "=", type.getName())};
            if (BusinessDataServiceHelper.load(PFCS_INITDATA, "id", filters).length == 0) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(PFCS_INITDATA);
                record.set("org", orgId);
                record.set("inittype", type.getName());
                record.set("initstatus", STATUS_NOT_INIT);
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            // All new records go out in one save call. When every type already exists, nothing is
            // saved.
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 生成组织的业务配置数据：按选中初始化数据的类型生成配置，并标记为已初始化
     *
     * @param calcId 用户确认重新生成计算方案的初始化数据id
     * @param appId  待排产订单模型所属应用
     */
    public static void initMpsData(Long orgId, List<Long> initDataIds, long calcId, String appId) {
        // Ids that match no record are ignored, and an id listed twice still loads one record.
        DynamicObject[] initDatas = BusinessDataServiceHelper.load(PFCS_INITDATA, "id,inittype,initstatus",
                new QFilter[]{new QFilter("id", "in", initDataIds)});
        List<DynamicObject> done = new ArrayList<>();
        // 资源模块先于计划与配置，排产计划方案引用其生成的订单模型
        Arrays.stream(initDatas).filter(data -> InitContextEnum.fromName(data.getLocaleString("inittype")) != null)
                .sorted(Comparator.comparing(data -> InitContextEnum.fromName(data.getLocaleString("inittype"))))
                .forEach(data -> {
                    // Records whose inittype maps to no enum constant were filtered out above and
                    // keep their status. The rest run in the enum's declaration order, because
                    // Enum ordering follows that order.
                    InitContextEnum type = InitContextEnum.fromName(data.getLocaleString("inittype"));
                    if (type == InitContextEnum.AlgoModule) {
                        initAlgoModule(orgId);
                    } else if (type == InitContextEnum.ResModule) {
                        initResModule(orgId, appId);
                    } else {
                        // Any known type other than the algorithm and resource modules is handled
                        // as the plan-and-configuration module.
                        initPlanConfigModule(orgId);
                    }
                    // The status changes only in memory and is written by the single save below.
                    // If a module call throws, the loop stops before that save, although earlier
                    // modules' data are already stored.
                    data.set("initstatus", STATUS_DONE);
                    done.add(data);
                });
        if (!done.isEmpty()) {
            SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 求解方案：计算方案配置、业务方案配置
     */
    private static void initAlgoModule(Long orgId) {
        // Each initRecord call either returns the org's shared record or deletes and builds a new
        // one. save then writes only the new ones.
        save(initRecord("mrp_calplanconfig", "JSFA_SCHEDULE_BRANCE", "排产分线计算方案", orgId),
                initRecord("mrp_calplanconfig", "JSFA_SCHEDULE_CAL", "排产计算方案", orgId),
                initRecord("mrp_calplanconfig", "JSFA_SCHEDULE_GETORDER", "排产取数计算方案", orgId));
        save(initRecord("mrp_businessplan", "SCHEDULE_CAL", "排产计算", orgId),
                initRecord("mrp_businessplan", "SCHEDULE_BRANCH", "排产分线", orgId),
                initRecord("mrp_businessplan", "SCHEDULE_GETORDER", "排产取数", orgId));
    }

    /**
     * 资源模块：实体字段映射、待排产订单资源注册模型
     */
    private static void initResModule(Long orgId, String appId) {
        // The two field mappings are saved together; a kept shared mapping is skipped by save.
        save(initRecord("mrp_billfieldtransfer", "SaleOrderToUnscheduledOrder", "销售订单-待排产订单", orgId),
                initRecord("mrp_billfieldtransfer", "PlanOrderToUnscheduledOrder", "计划订单-待排产订单", orgId));
        DynamicObject model = initRecord("mrp_resourceregister_cf", "UnscheduledOrder", "待排产订单", orgId);
        // An id of 0 marks a record just built by newRecord. A kept shared model keeps its own
        // entity and business type.
        if (model.getLong("id") == 0L) {
            model.set("businessentity", UNSCHEDULED_ORDERS);
            model.set("businesstype", appId);
        }
        save(model);
    }

    /**
     * 计划与配置：需求优先级类型、需求优先级模型、排产计划方案
     */
    private static void initPlanConfigModule(Long orgId) {
        // The priority type and model are saved before the scheme is built, so the scheme refers
        // to records already stored.
        DynamicObject priorityType = initPriority("mrp_priority_type", orgId);
        DynamicObject priorityModel = initPriority("msplan_priority_model", orgId);
        save(priorityType);
        save(priorityModel);
        DynamicObject scheme = initRecord("pfcs_prodschedulplandef", getProdschedulplandefNumberByOrg(orgId), "排产计划方案", orgId);
        if (scheme.getLong("id") == 0L) {
            // The unscheduled-order model is found by number and org. It therefore depends on the
            // resource module having run for this org, which the sort in initMpsData places first
            // when both are chosen.
            DynamicObject model = BusinessDataServiceHelper.loadSingle("mrp_resourceregister_cf",
                    new QFilter[]{new QFilter("number", "=", "UnscheduledOrder"), new QFilter("createorg", "=", orgId)});
            scheme.set("ordermodel", model);
            // Only a new scheme is linked to the order model and the priority type. A kept shared
            // scheme keeps its existing links.
            scheme.set("requirepriomodel", priorityType);
        }
        save(scheme);
    }

    /**
     * 需求优先级：任一组织共享（“7”）的数据保留，本组织的其他数据重新生成
     */
    private static DynamicObject initPriority(String entity, Long orgId) {
        // Unlike initRecord, the shared lookup has no org filter. A "7" record made by any org is
        // reused, and the first match is returned.
        QFilter number = new QFilter("number", "=", REQ_PRIORITY);
        DynamicObject[] shared = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{number, new QFilter("ctrlstrategy", "=", CTRL_PRIORITY_SHARED)});
        if (shared.length > 0) {
            return shared[0];
        }
        // Reached only when no "7" record exists anywhere. newRecord then removes this org's
        // records of the same number before building the new one.
        DynamicObject priority = newRecord(entity, REQ_PRIORITY, "排程需求优先级", orgId);
        priority.set("demandbill", UNSCHEDULED_ORDERS);
        return priority;
    }

    /**
     * 配置数据：本组织共享（“5”）的数据保留，本组织的其他数据重新生成
     */
    private static DynamicObject initRecord(String entity, String number, String name, Long orgId) {
        // Only a record of this number, created by this org and marked "5", counts as shared. When
        // several match, the first one is kept.
        DynamicObject[] shared = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("number", "=", number),
                new QFilter("createorg", "=", orgId), new QFilter("ctrlstrategy", "=", CTRL_SHARED)});
        return shared.length > 0 ? shared[0] : newRecord(entity, number, name, orgId);
    }

    /**
     * 删除本组织的同编码数据，新建一条
     */
    private static DynamicObject newRecord(String entity, String number, String name, Long orgId) {
        // Deletes all of this org's records of that number before the new one is saved. If the
        // later save fails, the old records are already gone.
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("number", "=", number), new QFilter("createorg", "=", orgId)});
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set("number", number);
        record.set("name", name);
        record.set("createorg", orgId);
        record.set("ctrlstrategy", CTRL_NEW);
        return record;
    }

    /**
     * 保存新建的数据，保留的数据不再保存
     */
    private static void save(DynamicObject... records) {
        // Null entries and loaded records (non-zero id) are dropped. For example, with one shared
        // and two new records, only the two new ones are saved.
        DynamicObject[] created = Arrays.stream(records).filter(Objects::nonNull).filter(record -> record.getLong("id") == 0L)
                .toArray(DynamicObject[]::new);
        if (created.length > 0) {
            SaveServiceHelper.save(created);
        }
    }
}
