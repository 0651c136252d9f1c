/*
 * Drives a dialog for adding or editing one manually placed schedule plan on the schedule bench.
 * On open, afterCreateNewData reads the caller's custom parameters and caches the line, order,
 * class id, sequence, page id and date key in the page cache. It then fills the material,
 * resource, quantity, unit and time fields, either from a serialized edit model or from the
 * selected material and line, and falls back to default shift times. F7 pickers for material, unit
 * and resource are narrowed by org, line and line capacity rules. On OK, click builds a
 * ScheduleTableInteractModelEXT from the form values and cached keys, validates its quantity
 * against the parent bench view, stores the model in the app cache and returns it to the parent
 * before closing.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.common.enums.ScheduleOperationEnum;
import kd.mmc.pfcs.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.pfcs.common.model.ManualScheduleEditModel;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModelEXT;
import kd.mmc.pfcs.common.model.po.ProductionCalendar;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.po.ProductionShift;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.controller.model.selectmes.SelectMesDTO;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;

/**
 * 排程计划下达标签插件
 */
public class ManualScheduleSetFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used to record ids, time strings or dates that fail to parse, just before a tip notification
     * is shown to the user.
     */
    private static final Log log = LogFactory.getLog(ManualScheduleSetFormPlugin.class);

    /**
     * Key of the OK button; it is registered as a click target in registerListener and matched in
     * click.
     */
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Registers the OK click and this plugin as the F7 listener for the three basedata fields.
        // The null checks let the form omit any of these controls without failing. beforeF7Select
        // tells the fields apart by property name.
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK});
        BasedataEdit matEdit = getControl("materiel");
        if (matEdit != null) {
            matEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit unitEdit = getControl("unit");
        if (unitEdit != null) {
            unitEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit resourceEdit = getControl("resource");
        if (resourceEdit != null) {
            resourceEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Everything later steps need is copied from the show parameters into the page cache here,
        // because click and beforeF7Select read these keys back from the cache rather than from
        // the parameters.
        super.afterCreateNewData(e);
        String editPlanId = (String) getView().getFormShowParameter().getCustomParam("editPlanId");
        String headId = (String) getView().getFormShowParameter().getCustomParam("headId");
        // headId is used as a date string in yyyy-MM-dd form; setDefaultShiftTime and the model
        // builder both parse it with that pattern.
        getPageCache().put("headId", headId);

        String cid = (String) getView().getFormShowParameter().getCustomParam("cid");
        getPageCache().put("cid", cid);
        Integer seq = (Integer) getView().getFormShowParameter().getCustomParam("seq");
        // The page cache stores strings, so the sequence is cached as text and parsed back with
        // Integer.parseInt when the model is built.
        getPageCache().put("seq", String.valueOf(seq));
        String pageId = (String) getView().getFormShowParameter().getCustomParam("pageId");
        getPageCache().put("pageId", pageId);

        String selectMesStr = (String) getView().getFormShowParameter().getCustomParam("selectMes");
        String selectMid = "";
        String selectUnit = "";
        String lineId = "";
        String orderId = "";
        if (StringUtils.isNotEmpty(selectMesStr)) {
            // selectMes is JSON for a SelectMesDTO that carries the material id, the tree (line)
            // id and the order id of the current selection.
            SelectMesDTO selectMesDTO = SerializationUtils.fromJsonString(selectMesStr, SelectMesDTO.class);
            if (selectMesDTO != null) {
                // 物料ID
                selectMid = selectMesDTO.getMId();
                if (StringUtils.isNotEmpty(selectMid)) {
                    try {
                        // The material's base unit is looked up so the unit field can be preset.
                        // unit and mid are cached only when the material exists and has a base
                        // unit. Otherwise selectUnit stays empty, and the new-plan branch below
                        // skips presetting.
                        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,baseunit",
                            new QFilter[]{new QFilter("id", "=", Long.parseLong(selectMid))});
                        if (material != null && material.get("baseunit") != null) {
                            selectUnit = String.valueOf(material.getLong("baseunit"));
                            getPageCache().put("unit", selectUnit);
                            getPageCache().put("mid", selectMid);
                        }
                    } catch (NumberFormatException ex) {
                        // A non-numeric material id is logged and shown as a tip. selectUnit then
                        // stays empty, so the form opens without a preset material.
                        log.error("解析物料ID失败: " + selectMid);
                        getView().showTipNotification(
                                ResManager.loadKDString("解析物料ID失败。详情请查看日志", "ManualScheduleSetFormPlugin_0", "mmc-pfcs-plugin"));
                    }
                }
                // 产线ID
                lineId = selectMesDTO.getTreeId();
                // The line and order ids are cached exactly as the DTO holds them. Later steps
                // parse the line id as a long.
                getPageCache().put("lineId", lineId);
                // 订单ID
                orderId = selectMesDTO.getOrderId();
                getPageCache().put("orderId", orderId);
            }
        }
        // 判断是否为编辑数据
        boolean isEdit = StringUtils.isNotBlank(editPlanId);
        if (isEdit) {
            String editScheduleStr = (String) getView().getFormShowParameter().getCustomParam("editScheduleStr");
            ManualScheduleEditModel editSchedule = SerializationUtils.fromJsonString(editScheduleStr, ManualScheduleEditModel.class);
            if (editSchedule == null) {
                // If the edit JSON is missing or deserializes to null, the fields stay empty and
                // setDefaultShiftTime is also skipped.
                return;
            }
            getPageCache().put("orderId", String.valueOf(editSchedule.getOrderId()));
            getModel().setItemValueByID("materiel", editSchedule.getMaterialId());
            getModel().setItemValueByID("resource", editSchedule.getResourceId());
            getModel().setValue("scheduleqty", editSchedule.getScheduleQty());
            getModel().setValue("unit", editSchedule.getUnitId());
            // getTimeValue turns the stored begin and end Dates into seconds since midnight. The
            // time fields hold this seconds form everywhere in the dialog.
            getModel().setValue("starttime", getTimeValue(editSchedule.getBeginDate()));
            getModel().setValue("endtime", getTimeValue(editSchedule.getEndDate()));
            getModel().setValue("remark", editSchedule.getRemark());
            getPageCache().put("orderId", String.valueOf(editSchedule.getOrderId()));
            // A nonzero order id marks a plan tied to an order. Material and unit are then locked,
            // and the plan's data source is cached.
            if (editSchedule.getOrderId() != 0) {
                getPageCache().put("datasource", editSchedule.getDataSource());
                getView().setEnable(false, "unit");
                getView().setEnable(false, "materiel");
            }
            // Any biz type other than "A" locks every editable field, so OK sends back the loaded
            // values unchanged.
            if (!editSchedule.getBizType().equals("A")) {
                // 锁定部分可编辑项，不支持修改
                getView().setEnable(false, "materiel");
                getView().setEnable(false, "resource");
                getView().setEnable(false, "scheduleqty");
                getView().setEnable(false, "unit");
                getView().setEnable(false, "remark");
                getView().setEnable(false, "starttime");
                getView().setEnable(false, "endtime");
            }
        } else {
            // 非编辑数据,解析物料、单位、产线信息并设置
            if (StringUtils.isNotEmpty(selectMid) && StringUtils.isNotEmpty(selectUnit) && StringUtils.isNotEmpty(lineId)) {
                getPageCache().put("datasource", SchedulePlanDataSourceEnum.SYSTEM.getValue());
                try {
                    getModel().setItemValueByID("materiel", Long.parseLong(selectMid));
                    getModel().setValue("unit", Long.parseLong(selectUnit));
                    DynamicObjectCollection lineCols = getLineColByMaterial(Long.parseLong(selectMid), Long.valueOf(lineId),
                            Long.parseLong(selectUnit));
                    // The resource is preset only when exactly one capacity-rule row matches. With
                    // zero or several rows, the user picks it through the filtered resource F7.
                    if (lineCols != null && lineCols.size() == 1) {
                        long kitresource_id = lineCols.get(0).getLong("kitresource");
                        getModel().setItemValueByID("resource", kitresource_id);
                    }
                    // 锁定部分可编辑项，不支持修改
                    getView().setEnable(false, "unit");
                    getView().setEnable(false, "materiel");
                } catch (NumberFormatException ex) {
                    log.error("解析物料或产线ID失败: selectMid=" + selectMid + ", lineId=" + lineId);
                    getView().showTipNotification(
                            ResManager.loadKDString("解析物料或产线ID失败。详情请查看日志", "ManualScheduleSetFormPlugin_1", "mmc-pfcs-plugin"));
                }
            }
            // 设置默认的班次时间
            setDefaultShiftTime(lineId, headId);
        }
    }

    /**
     * 设置默认的班次时间
     */
    private void setDefaultShiftTime(String lineIdStr, String scheduleDateStr) {
        // 从表单的自定义参数中获取 starttime(上班时间) endtime(下班时间)
        String starttimeStr = (String) getView().getFormShowParameter().getCustomParam("starttime");
        String endtimeStr = (String) getView().getFormShowParameter().getCustomParam("endtime");
        // 如果开始时间和结束时间有值
        if (!StringUtils.isEmpty(starttimeStr) && !StringUtils.isEmpty(endtimeStr)) {
            long starttime = parseTimeStringToSeconds(starttimeStr, "00:00:00");
            long endtime = parseTimeStringToSeconds(endtimeStr, "23:59:59");
            getModel().setValue("starttime", starttime);
            getModel().setValue("endtime", endtime);
        } else {
            // 开始时间和结束时间没值,需要从日历里面获取
            // 1.获取产能调整对象
            CapacityAdjustService adjustService = new CapacityAdjustService();
            // The capacity rule is built from the bench parameters. Only its calendar list is
            // used, to find the shifts of the current line and day.
            ProductionCapacityRule capacityAdjust = adjustService.getCapacityAdjustDealClass(getScheduleBaseParamModel());
            // 2.拿到日历列表,通过当前产线和日期获取日历,然后从日历获取班次,取班次中最早的一个的上班时间,最晚的一个的下班时间
            if (StringUtils.isNotEmpty(lineIdStr) && StringUtils.isNotEmpty(scheduleDateStr)) {
                // Without both a line id and a date, nothing is set and the time fields keep their
                // defaults.
                long lineId = Long.parseLong(lineIdStr);
                Date scheduleDate = DateUtils.parseDate(scheduleDateStr, "yyyy-MM-dd");
                // 遍历日历列表
                for (ProductionCalendar calendar : capacityAdjust.getCalendarList()) {
                    // 判断日历是否匹配当前产线和日期
                    if (calendar.getCalendarproductline() == lineId && calendar.getDate().compareTo(scheduleDate) == 0) {
                        // 初始化最早上班时间和最晚下班时间
                        int minStartTime = Integer.MAX_VALUE;
                        // Starting at Integer.MAX_VALUE and 0 lets the first shift set both
                        // bounds. For example, shifts 28800–43200 and 46800–64800 give start 28800
                        // and end 64800. If the shift list is empty, the time fields keep their
                        // defaults.
                        int maxEndTime = 0;
                        // 遍历班次列表
                        for (ProductionShift productionShift : calendar.getShiftList()) {
                            // 更新最早上班时间
                            minStartTime = Math.min(minStartTime, productionShift.getWorkStartTime());
                            // 更新最晚下班时间
                            maxEndTime = Math.max(maxEndTime, productionShift.getWorkEndTime());
                        }
                        // 设置开始时间和结束时间
                        if (minStartTime != Integer.MAX_VALUE) {
                            getModel().setValue("starttime", minStartTime);
                            getModel().setValue("endtime", maxEndTime);
                        }
                        // The first calendar that matches ends the search, so later entries for
                        // the same line and date are ignored.
                        return;
                    }
                }
            }
        }
    }

    protected ScheduleBaseParamModel getScheduleBaseParamModel() {
        // The bench parameters are read from the grandparent of this dialog's view. This assumes
        // the dialog is opened two view levels below the schedule bench.
        return ScheduleBenchHelper.getScheduleBaseParamModel(this.getView().getParentView().getParentView());
    }

    /**
     * 解析时间字符串并转换为秒数
     */
    private long parseTimeStringToSeconds(String timeStr, String defaultTime) {
        // Null or empty input is replaced by the default before parsing, so the caller's fallback
        // applies to both missing and malformed text.
        if (StringUtils.isEmpty(timeStr)) {
            timeStr = defaultTime;
        }
        try {
            LocalTime localTime = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm:ss"));
            return localTime.toSecondOfDay();
        } catch (DateTimeParseException e) {
            log.error("解析时间字符串失败: " + timeStr + ", 使用默认时间: " + defaultTime);
            getView().showTipNotification(
                    ResManager.loadKDString("解析时间字符串失败。详情请查看日志", "ManualScheduleSetFormPlugin_2", "mmc-pfcs-plugin"));
            // The default is parsed again without a guard. Both callers pass fixed HH:mm:ss
            // constants, so this second parse succeeds.
            LocalTime defaultLocalTime = LocalTime.parse(defaultTime, DateTimeFormatter.ofPattern("HH:mm:ss"));
            return defaultLocalTime.toSecondOfDay();
        }
    }

    /**
     * 根据物料，产线，基本单位，获取资源
     */
    private DynamicObjectCollection getLineColByMaterial(Long materialId, Long productLineId, Long baseunitId) {
        // 获取组织id
        String orgIdStr = (String) getView().getFormShowParameter().getCustomParam("orgIdStr");
        // 生产线QFilter
        QFilter lineFilter = ScheduleBenchHelper.getLineFilter(Long.parseLong(orgIdStr),
                Collections.singletonList(productLineId), null);
        // On top of the org and line filter, rule entries must name this material and base unit,
        // and the rule header must have status C and enable 1. Each matching entry row comes back
        // as one result with pronum and kitresource. orgIdStr must be a numeric parameter, since
        // it is parsed here.
        lineFilter.and(new QFilter("m_entryentity.pronum", "=", materialId));
        lineFilter.and(new QFilter("m_entryentity.baseunit", "=", baseunitId));
        lineFilter.and(new QFilter("status", "=", "C"));
        lineFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection lineRuleDefCols = QueryServiceHelper.query("pfcs_prolineruledef",
                "m_entryentity.pronum.id pronum,m_entryentity.kitresource kitresource",
                new QFilter[]{lineFilter});
        // The result may hold several rows. The new-plan branch uses a resource only when there is
        // exactly one row, while the resource F7 collects every row.
        return lineRuleDefCols;
    }

    /**
     * F7选择前过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String paramIdStr = (String) getView().getFormShowParameter().getCustomParam("paramIdStr");
        String orgIdStr = (String) getView().getFormShowParameter().getCustomParam("orgIdStr");
        // Every branch parses orgIdStr as a long, so the caller must always pass it when any of
        // these pickers is used.
        if (StringUtils.equals(beforeF7SelectEvent.getProperty().getName(), "materiel")) {
            // 生产线物料产能标准QFilter
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef", Long.parseLong(orgIdStr));
            // 生产线
            String productLineIdStr = getPageCache().get("lineId");
            // Without a cached line, materials are taken from capacity rules of every line visible
            // to the org.
            if (StringUtils.isNotEmpty(productLineIdStr)) {
                orgFilter.and("prolinenum", "=", Long.parseLong(productLineIdStr));
            }
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection query = QueryServiceHelper.query("pfcs_prolineruledef",
                    "m_entryentity.pronum.id pronum", new QFilter[]{orgFilter, statusFilter, enableFilter});
            // Material ids are collected into a set, so duplicates across rule entries collapse.
            // If no rule matches, the "in" filter receives an empty set.
            Set<Long> matIdList = query.stream().map(x -> x.getLong("pronum")).collect(Collectors.toSet());
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", matIdList));
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", Long.parseLong(orgIdStr));
            // The org's material base-data filter is added alongside the id list. Both
            // restrictions then sit in the event's custom filter list.
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        } else if (StringUtils.equals(beforeF7SelectEvent.getProperty().getName(), "unit")) {
            // 获取组织下的单位
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_measureunits", Long.parseLong(orgIdStr));
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            // 从物料获取单位
            DynamicObject matDyn = (DynamicObject) getModel().getValue("materiel");
            // With no material chosen, only the org filter is added, so the picker offers the
            // org's units unrestricted by material.
            if (matDyn != null) {
                // 物料基本单位
                long bid = matDyn.getLong("baseunit.id");
                // 获取辅助单位列表
                List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(matDyn.getLong("id"), bid, "1",
                        Boolean.FALSE);
                // The units come from getAssistMUListResult for the chosen material and its base
                // unit, and limit the picker to those ids.
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", fixconunitlist));
            }
        } else if (StringUtils.equals(beforeF7SelectEvent.getProperty().getName(), "resource")) {
            // 获取组织下的资源
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(
                    ((BasedataProp) beforeF7SelectEvent.getProperty()).getBaseEntityId(), Long.parseLong(orgIdStr));
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            // The resource id filter is added even when the set is empty. Without a material or a
            // cached line, it therefore lists no ids.
            Set<Long> resourceIdList = new HashSet<>();
            Object matObj = getModel().getValue("materiel");
            String lineId = getPageCache().get("lineId");
            if (matObj != null && StringUtils.isNotEmpty(lineId)) {
                // 根据物料和产线获取资源
                DynamicObject matDyn = (DynamicObject) matObj;
                // 物料及其基本单位
                long materialId = matDyn.getLong("id");
                long baseunit_id = matDyn.getLong("baseunit.id");
                DynamicObjectCollection lineCols = getLineColByMaterial(materialId, Long.valueOf(lineId), baseunit_id);
                if (lineCols.size() > 0) {
                    // kitresource values from all matching rule rows are gathered into a set, so a
                    // resource shared by several entries appears once.
                    resourceIdList
                            .addAll(lineCols.stream().map(x -> x.getLong("kitresource")).collect(Collectors.toSet()));
                }
            }
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", resourceIdList));
        }
    }

    /**
     * 将Date对象转换为当天的秒数。
     */
    public long getTimeValue(Date date) {
        // 获取日期部分，即将时间部分设置为0
        Date shortDate = DateUtils.getShortDate(date);
        // 计算时间部分的秒数
        long seconds = (date.getTime() - shortDate.getTime()) / 1000;
        // Seconds are the millisecond gap between the Date and its start-of-day value, divided by
        // 1000. For example, 09:15:30 gives 9*3600+15*60+30 = 33330.
        return seconds;
    }

    @Override
    public void click(EventObject evt) {
        // Only the OK button is handled. Any other control that routes its click here falls
        // through without effect.
        super.click(evt);
        Control btn = (Control) evt.getSource();
        if (StringUtils.equals(btn.getKey(), BTNOK)) {
            // 回调参数，返回新建的排程计划
            String returnPlanId = (String) getView().getFormShowParameter().getCustomParam("editPlanId");
            // 总数
            BigDecimal scheduleQty = (BigDecimal) getModel().getValue("scheduleqty");
            // 资源
            long resourceId = (Long) getModel().getValue("resource_id");
            // An empty msg means validation passed. A non-blank one comes back from the bench view
            // service.
            String msg = "";
            ScheduleTableInteractModelEXT scheduleTableNoSourceAddModel = null;
            // A blank editPlanId means a new plan with a freshly generated id under ADD. Otherwise
            // the existing id is parsed and validated under UPDATE. A new plan's generated id is
            // what the parent receives as returnPlanId.
            if (StringUtils.isBlank(returnPlanId)) {
                // 编辑ID为空则为新增
                long planId = ID.genLongId();
                returnPlanId = String.valueOf(planId);
                scheduleTableNoSourceAddModel = getScheduleTableNoSourceAddModel(
                        ScheduleOperationEnum.ADD.getValue(), scheduleQty, planId, resourceId);
                msg = judgeScheduleQty(scheduleTableNoSourceAddModel);
            } else {
                scheduleTableNoSourceAddModel = getScheduleTableNoSourceAddModel(
                        ScheduleOperationEnum.UPDATE.getValue(), scheduleQty, Long.valueOf(returnPlanId), resourceId);
                msg = judgeScheduleQty(scheduleTableNoSourceAddModel);
            }
            // Any validation message keeps the dialog open and returns nothing to the parent. In
            // that case judgeScheduleQty has not written to the app cache either.
            if (StringUtils.isNotBlank(msg)) {
                getView().showTipNotification(msg);
                return;
            }

            // The parent receives the plan id, class id and page id as strings, plus the built
            // model under "model".
            Map<String, Object> returnMap = new HashMap<>(8);
            returnMap.put("returnPlanId", returnPlanId);
            returnMap.put("cid", getPageCache().get("cid"));
            returnMap.put("pageId", getPageCache().get("pageId"));
            // 把模型返回
            returnMap.put("model", scheduleTableNoSourceAddModel);
            // Data is handed to the parent before close, so the parent's callback sees this map.
            getView().returnDataToParent(returnMap);
            getView().close();
        }
    }

    /**
     * 构建排程交互模型
     */
    private ScheduleTableInteractModelEXT getScheduleTableNoSourceAddModel(String opKey, BigDecimal planQty,
                                                                           Long planId, Long resourceId) {
        ScheduleTableInteractModelEXT interactModel = new ScheduleTableInteractModelEXT();
        // Assembles the model purely from the form fields and the keys cached in
        // afterCreateNewData. lineId, cid, seq and headId must all be present and parseable.
        interactModel.setOpKey(opKey);
        // 需求数量
        interactModel.setScheduleQty(new BigDecimal(String.valueOf(planQty)));
        interactModel.setLineId(Long.parseLong(getPageCache().get("lineId")));
        // 计划ID
        interactModel.setPlanId(planId);

        String orderId = getPageCache().get("orderId");
        // An edit of a zero-order plan caches orderId as "0" through String.valueOf, and that is
        // treated like an empty value. Plans with an order carry only the order id. Material, base
        // unit, schedule unit and org are filled in only when there is no order.
        if (StringUtils.isNotEmpty(orderId) && !"0".equals(orderId)) {
            // orderId不为空
            interactModel.setOrderId(Long.parseLong(orderId));
        } else {
            interactModel.setOrderId(0L);
            // 物料
            Object material = getModel().getValue("materiel");
            // The instanceof checks leave the material and unit ids unset when a field is empty,
            // rather than failing.
            if (material instanceof DynamicObject) {
                interactModel.setMaterialId(((DynamicObject) material).getLong("id"));
                interactModel.setBaseUnitId(((DynamicObject) material).getLong("baseunit.id"));
            }
            //排程单位
            Object unit = getModel().getValue("unit");
            if (unit instanceof DynamicObject) {
                interactModel.setUnitId(((DynamicObject) unit).getLong("id"));
            }
            String orgIdStr = (String) getView().getFormShowParameter().getCustomParam("orgIdStr");
            interactModel.setOrgId(Long.parseLong(orgIdStr));
        }
        // headId serves as both the plan date and the date part of the start and end times, so one
        // date key drives all three.
        interactModel.setDate(DateUtils.parseDate(getPageCache().get("headId"), "yyyy-MM-dd"));
        interactModel.setClassId(Long.parseLong(getPageCache().get("cid")));
        interactModel.setResourceId(resourceId);
        // 计划序号
        interactModel.setScheduleSeq(Integer.parseInt(getPageCache().get("seq")));
        // 获取开始时间和结束时间
        Object starttime = getModel().getValue("starttime");
        Object endtime = getModel().getValue("endtime");
        // 计划开始时间
        Date planstarttime = parseCompleteData(getPageCache().get("headId"), (Integer) starttime);
        interactModel.setPlanstarttime(planstarttime);
        // 计划结束时间
        Date planendtime = parseCompleteData(getPageCache().get("headId"), (Integer) endtime);
        interactModel.setPlanendtime(planendtime);
        return interactModel;
    }

    private String judgeScheduleQty(ScheduleTableInteractModelEXT interactModel) {
        // The validation path is chosen from the model's op key, so the model must be built before
        // this call.
        ScheduleBenchViewService viewService = new ScheduleBenchViewService();
        String pageId = getPageCache().get("pageId");
        String msg = "";
        if (interactModel.getOpKey().equals(ScheduleOperationEnum.ADD.getValue())) {
            // The parent bench view is looked up in the current session by the cached pageId and
            // passed to the quantity validation.
            msg = viewService.addValidateQtyWithMsg(SessionManager.getCurrent().getView(pageId), interactModel);
        } else if (interactModel.getOpKey().equals(ScheduleOperationEnum.UPDATE.getValue())) {
            msg = viewService.updateValidateQtyWithMsg(SessionManager.getCurrent().getView(pageId), interactModel, null);
        }
        // The model is stored under pageId plus "_save" only when validation returns no message.
        // String.valueOf turns a null pageId into the text "null" in the key.
        if (StringUtils.isBlank(msg)) {
            // 保存到缓存中
            AppCache.get("pfcs").put(String.valueOf(pageId).concat("_save"), interactModel);
        }
        return msg;
    }

    /**
     * 将日期字符串和秒数合并转换为完整的日期时间对象。
     */
    private Date parseCompleteData(String dateString, int secondsOfDay) {
        // Returns null when the date string is null, the seconds are negative, or parsing fails.
        // LocalDate.parse expects the ISO yyyy-MM-dd form.
        Date fullDate = null;
        // 检查输入的日期字符串和秒数是否合法
        if (dateString != null && secondsOfDay >= 0) {
            try {
                // 将日期字符串转换为 LocalDate 对象
                LocalDate date = LocalDate.parse(dateString);
                // 将秒数转换为 LocalTime 对象
                LocalTime time = LocalTime.ofSecondOfDay(secondsOfDay);
                // 合并日期和时间生成 LocalDateTime 对象
                LocalDateTime dateTime = LocalDateTime.of(date, time);

                // 将 LocalDateTime 对象转换为 Instant 对象，并获取默认时区
                Instant instant = dateTime.atZone(ZoneId.systemDefault()).toInstant();
                // 将 Instant 对象转换为 Date 对象
                fullDate = Date.from(instant);
            } catch (DateTimeParseException | ArithmeticException e) {
                // The failure is logged with both inputs and shown as a tip. The caller then
                // receives null for this time.
                log.error("转换时间字符串失败: " + dateString + ", 对应的秒数: " + secondsOfDay);
                getView().showTipNotification(
                        ResManager.loadKDString("转换时间字符串失败。详情请查看日志", "ManualScheduleSetFormPlugin_3", "mmc-pfcs-plugin"));
            }
        }
        // The date and time are converted through the JVM's default time zone, so the same inputs
        // can give different instants on servers set to different zones.
        return fullDate;
    }

}
