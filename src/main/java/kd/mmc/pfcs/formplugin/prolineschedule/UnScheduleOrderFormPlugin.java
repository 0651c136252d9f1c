/*
 * Backs a grid of unscheduled orders on a child form of a production-line scheduling page. Rows
 * are read from the unscheduled-orders entity, one grid row per stored entry. Users can edit, add,
 * delete and clear rows, and can start three background calculations: fetch, line split and
 * scheduling. Each calculation returns a log id, which is polled until it reports status "A"
 * before the grid or the parent view is refreshed. The static filedRelation map links query fields
 * to grid fields and drives every reload. Each row carries an "ismodify" flag: it is set on edit,
 * cleared after a successful save, and any flagged selected row blocks split and scheduling. The
 * "ctxid" page-cache entry written by the fetch is what the split reload later filters on.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.consts.MpsPlanErrors;
import kd.mmc.pfcs.common.enums.ManualOriginStatusEnum;
import kd.mmc.pfcs.common.util.MPSCalculateServiceUtils;
import kd.mmc.pfcs.common.util.MPSScheduleUtils;
import kd.mmc.pfcs.common.util.MpsPlanCalculationRequest;

/**
 * 待排产订单表单插件
 */
public class UnScheduleOrderFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	
	/**
	 * Receives the timing figures and calculation ids written by getOrders, afterDoOperation and
	 * toShowPlanData.
	 */
	private static final Log log = LogFactory.getLog(UnScheduleOrderFormPlugin.class);
	
	/**
	 * Key of the grid entry that every model, view and grid call in this class works on.
	 */
	private static final String upEntryKey="orderentry";
	
	/**
	 * Keys are query fields of the unscheduled-orders entity, with entry fields prefixed
	 * "entryentity."; values are the matching grid field names. Reloads use "key value" pairs as
	 * select aliases, so each column comes back under its grid name. The values also decide which
	 * edits flag a row as modified.
	 */
	private static final Map<String, String> filedRelation = new HashMap<>(16);
	
	private static final String searchFileds = "id,billno,productorg,demandorg,sourcebilltype,sourcebillno,"
			+ "sourcebillid,sourceseq,sourcebillentryid,materiel,auxiliary,configure,"
			+ "tracknumber,orderqty,sourceunit,orderbaseqty,schedustatus,demanddate,"
			+ "datasource,"
			+ "entryentity.unscheduledqty,"
			+ "entryentity.id,entryentity.locknum,"
			+ "entryentity.pushnum,entryentity.appointschedudate,"
			+ "entryentity.appointline,entryentity.calcline,"
			+ "entryentity.peopleappointline,entryentity.appointsceduseq,"
			+ "entryentity.describe,entryentity.calcno,"
			+ "entryentity.assaginedqty,entryentity.exception,materiel.baseunit,"
			+ "entryentity.scheduledunlockqty";
	
	
	static {
		//页面字段与查询字段的对应关系
		filedRelation.put("productorg", "productorg");
		filedRelation.put("demandorg", "demandorg");
		filedRelation.put("billno", "billno");
		filedRelation.put("sourcebilltype", "sourcebilltype");
		filedRelation.put("sourcebillno", "sourcebillno");
		filedRelation.put("sourcebillid", "sourcebillid");
		filedRelation.put("sourceseq", "sourceseq");
		filedRelation.put("sourcebillentryid", "sourcebillentryid");
		filedRelation.put("materiel", "materiel");
		filedRelation.put("auxiliary", "auxiliary"); 
		filedRelation.put("configure", "configure");
		filedRelation.put("tracknumber", "tracknumber");
		filedRelation.put("orderqty", "orderqty");
		filedRelation.put("sourceunit", "sourceunit");
		filedRelation.put("orderbaseqty", "orderbaseqty");
		filedRelation.put("schedustatus", "schedustatus");
		filedRelation.put("demanddate", "demanddate");
		filedRelation.put("datasource", "datasource");
		// Keys containing a dot go into the entry part of the select list; the others go into the
		// header part.
		filedRelation.put("entryentity.unscheduledqty", "unscheduledqty");
		// The stored entry id is shown as "entryid". Together with "dataid" below, it forms the
		// "dataid_entryid" key that updataNumber and deleteEntryRow use to match grid rows to
		// stored entries. A value of 0 marks a row added in the grid and not yet saved.
		filedRelation.put("entryentity.id", "entryid");
		filedRelation.put("entryentity.locknum", "locknum");
		filedRelation.put("entryentity.pushnum", "pushnum");
		filedRelation.put("entryentity.appointschedudate", "appointschedudate");
		filedRelation.put("entryentity.appointline", "appointline");
		filedRelation.put("entryentity.calcline", "calcline");
		filedRelation.put("entryentity.peopleappointline", "peopleappointline");
		filedRelation.put("entryentity.appointsceduseq", "appointsceduseq");
		filedRelation.put("entryentity.describe", "describe");
		filedRelation.put("entryentity.calcno", "calcno");
		filedRelation.put("entryentity.assaginedqty", "assaginedqty");
		filedRelation.put("entryentity.scheduledunlockqty", "scheduledunlockqty");
		// The header id is shown as "dataid". Several grid rows share it when one order has
		// several entries.
		filedRelation.put("id", "dataid");
		filedRelation.put("entryentity.exception", "exception");
		// Pulls the material's base unit through the material reference so the grid can show it
		// without a separate lookup.
		filedRelation.put("materiel.baseunit", "baseunit");
		
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit bde = this.getControl("appointline");
		if(bde!=null) {
			bde.addBeforeF7SelectListener(this);
		}
		
	}
	
	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		// Puts the context variable on the model while the new data is being created, before any
		// rows are loaded.
		this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT",Boolean.TRUE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		 // Only the first change of the set is read, so its row index is the row that is flagged
		 // or reverted.
		 ChangeData changeSet = e.getChangeSet()[0];
	     String name = e.getProperty().getName();
	     // Any edit to a mapped field flags the row for toSave. Fields outside the map, including
	     // "ismodify" itself, never set the flag here.
	     if(filedRelation.values().contains(name)) {
	    	 this.getModel().setValue("ismodify", true,changeSet.getRowIndex());
	     }
	     if("assaginedqty".equals(name)) {
	    	 // The helper checks the assigned quantity of the changed row against the whole grid
	    	 // and returns an empty string when it is acceptable. Otherwise the old value is
	    	 // written back and the message is shown as a tip.
	    	 String s = SchedulePlanHelper.judgeUnScheduledqty(this.getModel().getEntryEntity(upEntryKey), changeSet.getRowIndex());
	    	 if(s.length()>0) {
	    		 this.getModel().setValue("assaginedqty", changeSet.getOldValue(), changeSet.getRowIndex());
	    		 this.getView().showTipNotification(s);
	    	 }
	     }
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        String msg = SchedulePlanHelper.checkPremission(operateKey, "pfcs_productlineschedule", appId);
        if(msg.length()>0) {
        	args.setCancel(true);
        	this.getView().showErrorNotification(msg);
        	return;
        }
        // Saving is cancelled when isNeedCancle collects any message; all messages are shown after
        // one "save failed" title.
        if("tosave".equals(operateKey)) {
        	 StringBuilder sb = isNeedCancle();
        	 if(sb.length()>0) {
        		 args.setCancel(true);
                 String title = ResManager.loadKDString("保存失败：", "UnScheduleOrderFormPlugin_8","mmc-pfcs-formplugin", new Object[0]);
                 this.getView().showErrorNotification(title + sb);
        	 }
        }else if("updatanumber".equals(operateKey)) {
        	updataNumber(source.getOption());
        }
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		OperationResult operationResult = evt.getOperationResult();
		if(operationResult!=null&&!operationResult.isSuccess()) {
			return;
		}
		FormOperate source ;
		switch (operateKey) {
		case "getorder":
			// Times the whole fetch for the log. The finer timings are logged inside getOrders.
			long s = System.currentTimeMillis();
			//查询待排产订单   重新获取list数据 
			getOrders();
			long e = System.currentTimeMillis();
			log.info("获取待排产订单耗时："+(e-s));
			//达成页面刷新
			this.getView().getParentView().invokeOperation("showadjust");
			this.getView().sendFormAction(this.getView().getParentView());
			break;
		case "splitline":
			source = (FormOperate) evt.getSource();
			// checkSplitLine passes at once when the option carries isSure "1", which is how
			// confirmCallBack re-runs the split.
			boolean b = checkSplitLine(source);
			if(b) {
				//分线
				Long branch = branch();
				//拿到最终结果 刷新列表
				updateDataBranch(branch);
			}
			break;
		case "producted":
			b = checkProducted();
			if(b) {
				//排产
				Long calno = calPlan();
				toShowPlanData(calno);
			}
			break;
		case "tosave":
			toSave();
			break;
		case "closepage":
			// The close request is forwarded to the parent view, which owns this embedded form.
			IFormView parentView = this.getView().getParentView();
	        if(parentView!=null) {
	        	parentView.invokeOperation("close");
	        	this.getView().sendFormAction(parentView);
	        }
			break;
		case "addentryrow":
			addEntryRow();
			break;
		case "deleterow":
			deleteEntryRow();
			break;
		case "clearline":
			 clearLine();
			break;
		case "tofresh":
			source = (FormOperate) evt.getSource();
			toFresh(source);
			break;
		default:
			break;
		}
	}
	
	//显示基础资料的 只显示生产线
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Only the appointline picker is narrowed. Other F7 fields fall through unchanged.
		String name = evt.getProperty().getName();
		if("appointline".equals(name)) {
			//根据选中行的物料对应的条件过滤生产线
			long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
			// Without a saved compute parameter, no rule filter is added and only the work-centre
			// filter below applies.
			DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
			if(dynamicObject!=null) {
				Object materiel_id = this.getModel().getValue("materiel_id",evt.getRow());
				//查询规则 获取生产线id
				Set<Long> set = new HashSet<>(2);
				// materiel_id is read as a Long from the row being edited. getLineIds maps that
				// material to the line ids allowed by rule definitions. A material with no rule
				// gets an empty set, so the "in" filter matches no line id.
				set.add((Long) materiel_id);
				Map<Long, Set<Long>> ids = getLineIds(set,dynamicObject);
				evt.getCustomQFilters().add(new QFilter("id", "in", ids.getOrDefault(materiel_id, new HashSet<>(2))));
			}
			//工作中心只显示生产类型为A、B的数据
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();    
            // The filter limiting product_type to A or B is sent to the list form as a
            // Base64-serialized QFilter, under the custom parameter "cusWorkCenterFilter".
            QFilter qFilter = new QFilter("product_type","in",new String [] {"A","B"});    
            listShowParameter.setCustomParam("cusWorkCenterFilter", SerializationUtils.serializeToBase64(qFilter));	
		}
		
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turning off the data-change check lets the form close without a prompt about unsaved
		// edits. toFresh does its own check through the "ismodify" flags.
		e.setCheckDataChange(false);
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		MessageBoxResult result = evt.getResult();
	    String callBackId = evt.getCallBackId();
	    // "splitLine" with Yes re-invokes splitline with isSure "1", so checkSplitLine lets it
	    // through without repeating its checks.
	    if ("splitLine".equals(callBackId)   && MessageBoxResult.Yes.equals(result)) {
	      // 确认操作，继续先前的点击确认的后续业务操作
	      OperateOption operateOption = OperateOption.create();
	      operateOption.setVariableValue("isSure", "1");
	      this.getView().invokeOperation("splitline",operateOption);
	    }else if("fresh".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
	    	// "fresh" is the callback id from toFresh's confirm. Yes reloads the grid and drops
	    	// the unsaved edits.
	    	doFresh();
	    }
	}
	
	 // 查询所有的 可以分线的生产线
    private Map<Long,Set<Long>> getLineIds(Set<Long> materiel_ids,DynamicObject dynamicObject){
    	QFilter filter = new QFilter("status","=","C");
    	filter.and(new QFilter("enable","=","1"));
    	DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData("mpdm_workcentre", dynamicObject.getLong("produceorg.id"), filter,"id");
    	Set<Long> lineid = collection.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
    	filter = new QFilter("prolinenum.id","in",lineid);
        filter.and(new QFilter("status","=","C"));//已审核
        filter.and(new QFilter("enable","=","1"));//已启用
        filter.and(new QFilter("m_entryentity.pronum.id","in",materiel_ids));
        filter.and(new QFilter("m_entryentity.protype","=","bd_material"));//物料
        // Skips rule entries whose material reference is empty.
        filter.and(new QFilter("m_entryentity.pronum.id",">",0L));//物料
        //按生产组织过滤
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef",Long.valueOf(dynamicObject.getLong("produceorg.id"))));
        DynamicObjectCollection proLineRuleDef = QueryServiceHelper.query("pfcs_prolineruledef","prolinenum.id,m_entryentity.pronum.id", filter.toArray());  
        Map<Long,Set<Long>> m = proLineRuleDef.stream().collect(Collectors.groupingBy(t -> t.getLong("m_entryentity.pronum.id"),
        				Collectors.mapping(t -> t.getLong("prolinenum.id"), Collectors.toSet())));
        return m;
    }

	private void toFresh(FormOperate source) {
		OperateOption option = source.getOption();
		// A fromParam of "1" reloads at once without looking for unsaved edits.
		String fromParam = option.getVariableValue("fromParam","");
		if("1".equals(fromParam)) {
			doFresh();
		}else {
			// With flagged rows, the user is asked first; the answer returns through
			// confirmCallBack under id "fresh".
			boolean b = SchedulePlanHelper.checkEntryUnSaveData(this.getModel(), upEntryKey, "ismodify");
			if(b) {
				this.getView().showConfirm(ResManager.loadKDString("存在修改没有保存，刷新会丢失这次修改内容，是否继续？", "UnScheduleOrderFormPlugin_24", "mmc-pfcs-formplugin", new Object[] {}),
			              MessageBoxOptions.YesNo,new ConfirmCallBackListener("fresh", this));
			         
			}else {
				doFresh();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void doFresh() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		// The set removes repeats, since all rows of one order share the same dataid.
		Set<Long> dataid = entryEntity.stream().map(t->t.getLong("dataid")).collect(Collectors.toSet());
		QFilter filter = new QFilter("id","in",dataid);
			
		StringJoiner headFiledSJ = new StringJoiner(",");
	    // Header and entry fields are joined as "key alias" pairs, so each query column is named
	    // after its grid field.
	    filedRelation.entrySet().stream().filter(entry -> !entry.getKey().contains("."))
				.forEach(t->headFiledSJ.add(t.getKey()+" "+t.getValue()));
		StringJoiner entryFiledSJ = new StringJoiner(",");
		filedRelation.entrySet().stream().filter(entry -> entry.getKey().contains("."))
				.forEach(t->entryFiledSJ.add(t.getKey()+" "+t.getValue()));
		String sf = headFiledSJ+","+entryFiledSJ;
		DynamicObjectCollection query = QueryServiceHelper.query("pfcs_unscheduledorders", sf , new QFilter[] {filter},"sourcebilltype,sourceseq,demanddate");
		// The grid is cleared before the empty check, so an empty result leaves an empty grid
		// rather than stale rows.
		this.getModel().deleteEntryData(upEntryKey);
		if(query.size()==0) {
			return;
		}
		// The same array defines the setter columns and the order each row's values are read in,
		// so columns and values always line up.
		String[] strings = filedRelation.values().toArray(new String[] {});
		TableValueSetter tvs = new TableValueSetter(strings);
		for(DynamicObject obj : query) {
			Object [] arr = new Object[strings.length];
			int i = 0;
			for(String k : strings) {
				arr[i++] = obj.get(k);
			}
			tvs.addRow(arr);
		}
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		// All rows are created in one batch between beginInit and endInit. The grid is then
		// redrawn once with updateView.
		model.beginInit();
    	model.batchCreateNewEntryRow(upEntryKey, tvs);
    	model.endInit();
    	this.getView().updateView(upEntryKey);
    	//回到第一页
    	EntryGrid eg = this.getControl(upEntryKey);
    	if(eg!=null) {
    		// Returns the paged grid to its first page, since the row count may have changed.
    		eg.setPageIndex(0);
    	}
	}
	
 
	
	/**
	 * Gate for scheduling: at least one selected row, no unsaved edits among them, and no failure
	 * from the helper. Every failure shows its own message and returns false.
	 */
	private boolean checkProducted() {
		EntryGrid eg = this.getControl(upEntryKey);
		int[] selectRows = eg.getSelectRows();
		if(selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "UnScheduleOrderFormPlugin_18", "mmc-pfcs-formplugin", new Object[] {}));
			 return false;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		boolean b = SchedulePlanHelper.checkCollectionModify(entryEntity, selectRows);
		if(b) {
			//修改 未保存
			this.getView().showErrorNotification(ResManager.loadKDString("选中数据存在未保存的修改，请先保存。", "UnScheduleOrderFormPlugin_20", "mmc-pfcs-formplugin", new Object[] {}));
	         return false;
		}
		//校验选中的数据是否存在 计算日志中
		StringJoiner sj = new StringJoiner(",");
		// The returned bill numbers mark selected rows whose stored data changed since loading.
		// The joiner passed in collects orders whose production line is missing; it is only
		// checked when the first string is empty.
		String str = SchedulePlanHelper.checkUnOrderExsit(entryEntity, selectRows,sj);
		if(str.length()>0) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("排产失败，单据编号%s的数据已更新，请刷新后重试。", "UnScheduleOrderFormPlugin_21", "mmc-pfcs-formplugin", new Object[] {}),"[" + str + "]"));
	         return false;
		}
		
		if(sj.length()>0) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("排产失败，待排产订单%s生产线不存在。", "UnScheduleOrderFormPlugin_23", "mmc-pfcs-formplugin", new Object[] {}),"[" + sj + "]"));
	         return false;
		}
		
		return true;
	}

	/**
	 * Gate for line split. It repeats the selection and unsaved-edit checks of checkProducted,
	 * unless the run comes from the confirm dialog.
	 */
	private boolean checkSplitLine(FormOperate source) {
			
		OperateOption option = source.getOption();
		if("1".equals(option.getVariableValue("isSure",""))) {
			return true;
		}
		
		EntryGrid eg = this.getControl(upEntryKey);
		int[] selectRows = eg.getSelectRows();
		if(selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "UnScheduleOrderFormPlugin_18", "mmc-pfcs-formplugin", new Object[] {}));
			 return false;
		}
		
		//修改
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		boolean b = SchedulePlanHelper.checkCollectionModify(entryEntity, selectRows);
		if(b) {
			//修改 未保存
			this.getView().showErrorNotification(ResManager.loadKDString("选中数据存在未保存的修改，请先保存。", "UnScheduleOrderFormPlugin_20", "mmc-pfcs-formplugin", new Object[] {}));
	         return false;
		}
		
		//查询此生产订单的分配数量，生产线，预计排产日期是否为空  有一个不满足 则不满足分线条件 （校验选中的数据是否符合分线条件，）
		String str = SchedulePlanHelper.checkUnOrderExsit(entryEntity, selectRows,null);
		if(str.length()>0) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行失败，单据编号%s不满足分线条件。", "UnScheduleOrderFormPlugin_22", "mmc-pfcs-formplugin", new Object[] {}),"[" + str + "]"));
	         return false;
		}
		return true;
	}
	@SuppressWarnings("unchecked")
	private void updataNumber(OperateOption option) {
		//拿到所有数据id 查询数据 更新锁定数量、未排数量、已排未锁数量、排产状态
		String scheduleids = option.getVariableValue("scheduleids");
		if(scheduleids!=null &&scheduleids.length()>0) {
			String [] split = scheduleids.split(",");
			List<Long> ids = new ArrayList<>(10);
			for(String s : split) {
				ids.add(Long.parseLong(s));
			}
			QFilter filter = new QFilter("id","in",ids);
			DynamicObjectCollection objs = QueryServiceHelper.query("pfcs_unscheduledorders", 
					"id,schedustatus,entryentity.id,entryentity.unscheduledqty,entryentity.locknum,entryentity.scheduledunlockqty", 
					new QFilter[] {filter});
			
			// The query returns one row per entry, so "headerId_entryId" keys give direct lookup
			// by grid row.
			Map<String, DynamicObject> objMap = objs.stream().collect(Collectors.toMap(t-> t.getLong("id")+"_"+t.getLong("entryentity.id"), t->t));
			
			// The status belongs to the header, so each entry row of a header writes the same
			// value.
			Map<Long,String> statusMap = new HashMap<>(8);
			objs.stream().forEach(t-> {
				String s1 = statusMap.put(t.getLong("id"),t.getString("schedustatus"));
			});
			
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
			// Setting values in initialisation mode keeps these database refreshes apart from user
			// edits.
			this.getModel().beginInit();
			
			for(int i=0;i<entryEntity.size();i++) {
				DynamicObject row = entryEntity.get(i);
				String unique = row.getLong("dataid")+"_"+row.getLong("entryid");
				DynamicObject dynamicObject = objMap.get(unique);
				// Rows without a stored match, such as unsaved new rows, keep their quantities.
				// They can still receive the header status.
				if(dynamicObject!=null) {
					this.getModel().setValue("locknum", dynamicObject.get("entryentity.locknum"),i);
					this.getModel().setValue("unscheduledqty", dynamicObject.get("entryentity.unscheduledqty"),i);
					this.getModel().setValue("scheduledunlockqty", dynamicObject.get("entryentity.scheduledunlockqty"),i);
				}
				String status = statusMap.get(row.getLong("dataid"));
				if(status!=null && status.length() > 0) {
					this.getModel().setValue("schedustatus", status,i);
				}
			}
			
			this.getModel().endInit();
			this.getView().updateView(upEntryKey);
		}
	}
	
	/**
	 * Runs only when a parent view exists. A polled status other than "A" ends with a failure tip,
	 * and the parent is not told anything.
	 */
	private void toShowPlanData(Long calno) {
		//通知父页面显示排产计划
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			String statuc = MPSScheduleUtils.pollingStatus(calno);
			if(!"A".equals(statuc)) {
				this.getView().showTipNotification(ResManager.loadKDString("排产失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_16", "mmc-pfcs-formplugin", new Object[0]));
				return;
			}else {
				this.getView().showSuccessNotification(ResManager.loadKDString("排产成功。", "UnScheduleOrderFormPlugin_17", "mmc-pfcs-formplugin", new Object[0]));
			}
			String productCalcno = parentView.getPageCache().get("productCalcno");
			productCalcno = productCalcno==null?"":productCalcno;
			// Appends this calculation id to the parent's comma-terminated "productCalcno" list.
			// Example: "101," plus id 205 becomes "101,205,".
			parentView.getPageCache().put("productCalcno", productCalcno + calno+",");
			QFilter filter = new QFilter("calcno", "=",calno.toString());
			// Collects the ids of schedule plans written under this calculation number. They are
			// passed to the parent's "showplan" operation as one comma-joined "searchid".
			List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("pfcs_schedulplan_s", new QFilter[] { filter }, null, -1);
			StringJoiner sj = new StringJoiner(",");
			primaryKeys.forEach(t->sj.add(t.toString()));
			log.info("排产生成运算calcnoid:{}",calno);
			log.info("排产生成数据后获取的ids:{}",sj);
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("searchid", sj.toString());
			parentView.invokeOperation("showplan",operateOption);
			this.getView().sendFormAction(parentView);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void updateDataBranch(Long modelData) {
		String statuc = MPSScheduleUtils.pollingStatus(modelData);
		if(!"A".equals(statuc)) {
			this.getView().showTipNotification(ResManager.loadKDString("分线失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_10", "mmc-pfcs-formplugin", new Object[] {}));
			return;
		}else {
			this.getView().showSuccessNotification(ResManager.loadKDString("分线成功。", "UnScheduleOrderFormPlugin_11", "mmc-pfcs-formplugin", new Object[] {}));
		}
		String ctxid = this.getView().getPageCache().get("ctxid");
		modelData = Long.parseLong(ctxid);
		
		
		StringJoiner headFiledSJ = new StringJoiner(",");
	    filedRelation.entrySet().stream().filter(entry -> !entry.getKey().contains("."))
				.forEach(t->headFiledSJ.add(t.getKey()+" "+t.getValue()));
	    
		StringJoiner entryFiledSJ = new StringJoiner(",");
		filedRelation.entrySet().stream().filter(entry -> entry.getKey().contains("."))
				.forEach(t->entryFiledSJ.add(t.getKey()+" "+t.getValue()));
		String sf = headFiledSJ+","+entryFiledSJ;
		
		//单据体的字段不能冲突
		QFilter filter = new QFilter("ctxid","=",modelData);
		DynamicObjectCollection query = QueryServiceHelper.query("pfcs_unscheduledorders", sf , new QFilter[] {filter});
		this.getModel().deleteEntryData(upEntryKey);
		if(query.size()==0) {
			return;
		}
		String[] strings = filedRelation.values().toArray(new String[] {});
		TableValueSetter tvs = new TableValueSetter(strings);
		for(DynamicObject obj : query) {
			Object [] arr = new Object[strings.length];
			int i = 0;
			for(String k : strings) {
				arr[i++] = obj.get(k);
			}
			tvs.addRow(arr);
		}
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		model.beginInit();
    	model.batchCreateNewEntryRow(upEntryKey, tvs);
    	model.endInit();
    	this.getView().updateView(upEntryKey);
    	//回到第一页
    	EntryGrid eg = this.getControl(upEntryKey);
    	if(eg!=null) {
    		eg.setPageIndex(0);
    	}
	}

	
	//获取单据体中修改的数据进行保存
	@SuppressWarnings("unchecked")
	private void toSave() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		Map<Long,List<DynamicObject>> modify = new HashMap<>(16);
		for(DynamicObject row:entryEntity) {
			if(row.getBoolean("ismodify")) {
				List<DynamicObject> list = modify.computeIfAbsent(row.getLong("dataid"), f -> new ArrayList<>(10));
				list.add(row);
			}
		}
		
		if(modify.size()==0) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UnScheduleOrderFormPlugin_7", "mmc-pfcs-formplugin", new Object[] {}));
			return;
		}
		//获取原始数据
		Map<Long, DynamicObject> saveObject = getSaveObject(modify.keySet());
		Map<Integer, Long> newIds = new HashMap<>(8);
		this.getModel().beginInit();
		for(Map.Entry<Long, List<DynamicObject>> m : modify.entrySet()) {
			Long dataid = m.getKey();
			DynamicObject dynamicObject = saveObject.get(dataid);
			// Headers that no longer exist in the database are skipped, and their grid rows stay
			// flagged.
			if(dynamicObject==null) {
				continue;
			}
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			// Finds the highest stored sequence so appended entries continue after it. Example:
			// stored seq 1, 2, 3 and two new rows gives seq 4 and 5.
			int max = 0;
			for(DynamicObject row:entryentity) {
				if(max<row.getInt("seq")) {
					max = row.getInt("seq");
				}
			}
			//按分录id索引已有分录
			Map<Long, DynamicObject> saveRows = entryentity.stream().collect(Collectors.toMap(t->t.getLong("id"), t -> t));
			List<DynamicObject> value = m.getValue();
			for(DynamicObject mo : value) {
				long entryid = mo.getLong("entryid");
				//等于零说明是新增的
				if(entryid==0) {
					DynamicObject newRow = entryentity.addNew();
					setEntryValue(newRow,mo);
					max++;
					newRow.set("seq", max);
					long l = DB.genGlobalLongId();
					newRow.set("id", l);
					// The new global id is kept for the grid row, which sits at its 1-based seq
					// minus one, and is written back after a successful save. A later save then
					// updates this entry instead of appending it again.
					newIds.put(mo.getInt("seq")-1, Long.valueOf(l));
				}else {
					// Existing entries are matched by id. A grid row whose entry was removed in
					// the meantime is left unapplied.
					DynamicObject saveRow = saveRows.get(entryid);
					if(saveRow!=null) {
						setEntryValue(saveRow,mo);
					}
				}
			}
		}
		
		this.getModel().endInit();
		this.getView().updateView(upEntryKey);
		
		//保存数据
		OperateOption operateOption = OperateOption.create();
        // The "ishasright" option is passed as "true" to the save operation, which saves each
        // loaded header with all of its entries.
        operateOption.setVariableValue("ishasright", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pfcs_unscheduledorders", saveObject.values().toArray(new DynamicObject[] {}), operateOption);
        if(operationResult.isSuccess()) {
        	this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UnScheduleOrderFormPlugin_7", "mmc-pfcs-formplugin", new Object[] {}));
        	int rowCount = this.getModel().getEntryRowCount(upEntryKey);
        	this.getModel().beginInit();
        	// After a successful save, every row's flag is cleared, not just the saved ones. On
        	// failure the flags stay set, so a retry includes the same rows.
        	for(int i=0;i<rowCount;i++) {
        		this.getModel().setValue("ismodify", false, i);
        	}
        	newIds.forEach((k, v) -> this.getModel().setValue("entryid", v, k));
        	this.getModel().endInit();
        	this.getView().updateView(upEntryKey);
        }else {
        	String msg = ResManager.loadKDString("保存失败：", "UnScheduleOrderFormPlugin_8", "mmc-pfcs-formplugin", new Object[] {});
        	List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        	StringBuilder sb = new StringBuilder();
        	// Each error or validation message goes on its own line after the "save failed" title.
        	allErrorOrValidateInfo.forEach(t-> sb.append(t.getMessage()).append("\r\n"));
        	this.getView().showErrorNotification(msg+ "\r\n" + sb);
        }
	}
	
		
	/**
	 * Copies only the user-editable fields. Locked, pushed and scheduled-unlocked quantities keep
	 * their stored values.
	 */
	private void setEntryValue(DynamicObject row,DynamicObject value) {
		row.set("appointschedudate", value.get("appointschedudate"));
		row.set("appointline", value.get("appointline"));
		row.set("peopleappointline", value.get("peopleappointline"));
		row.set("appointsceduseq", value.get("appointsceduseq"));
		row.set("describe", value.get("describe"));
		row.set("assaginedqty", value.get("assaginedqty"));
		row.set("unscheduledqty", value.get("unscheduledqty"));
	}
	
	/**
	 * Loads the headers with only the listed properties and indexes them by id. Ids with no stored
	 * header are simply absent from the map.
	 */
	private Map<Long,DynamicObject> getSaveObject(Set<Long> dataid){
		QFilter filter = new QFilter("id","in",dataid);
		String modifyFiled = "id,billno,productorg,demandorg,materiel,configure,"
                +"tracknumber,orderqty,sourceunit,demanddate,appointschedudate,"
                +"appointline,peopleappointline,appointsceduseq,describe,assaginedqty,unscheduledqty,"
                +"entryentity.id,entryentity.seq,entryentity.scheduledunlockqty,entryentity.locknum,entryentity.pushnum,"
                +"orderunscheduledqty,schedustatus";
		DynamicObject[] unScheduleOrders = BusinessDataServiceHelper.load("pfcs_unscheduledorders",modifyFiled,new QFilter[] {filter});
		Map<Long, DynamicObject> map = new HashMap<>(8);
		for(DynamicObject unScheduleOrder : unScheduleOrders) {
			map.put(unScheduleOrder.getLong("id"), unScheduleOrder);
		}
		return map;
	}
	
	/**
	 * The request identifies the production org, the plan scheme and, as run mode, the entity type
	 * of the form config and its caption. An empty latestCalculateLogNumber means the run is not
	 * linked to an earlier calculation log.
	 */
	private MpsPlanCalculationRequest buildCalculationRequest(final FormConfig formConfig, final DynamicObject productionOrg,
            final long planSchemeId) {
        final MpsPlanCalculationRequest.CalculationRequestBuilder builder =
                new MpsPlanCalculationRequest.CalculationRequestBuilder();
        
        final MpsPlanCalculationRequest calculationRequest = builder.orgId((Long) productionOrg.getPkValue())
                .orgName(productionOrg.getString("name"))
                .planSchemeId(planSchemeId)
                .runMode(formConfig.getEntityTypeId())
                .runModeName(formConfig.getCaption().toString())
                // 关联上次计算日志的ID
                .latestCalculateLogNumber("")
                .build();
        return calculationRequest;
    }
	
	//获取（查询全量数据）
	 private Long getModelData() {
		long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		DynamicObject proPlanSchDef = SchedulePlanHelper.queryComputeParam(paramId, "id,number,produceorg,proplansch,proplandate");
        if (proPlanSchDef == null) {
            throw new KDBizException(MpsPlanErrors.noPlanScheme());
        }
        long proplansch = proPlanSchDef.getLong("proplansch");
        try {
            final FormConfig formConfig = FormMetadataCache.getFormConfig("pfcs_getunschedudata");
            if (formConfig == null) {
                // TODO 算法调用入口类单据不存在应该抛出异常
                return 0L;
            }
            long produceorg = proPlanSchDef.getLong("produceorg");
            DynamicObject productionOrg =
                    BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");

            if (productionOrg == null) {
                throw new KDBizException(MpsPlanErrors.noOrg());
            }
            
            MpsPlanCalculationRequest calculationRequest =
                    buildCalculationRequest(formConfig, productionOrg, proplansch);

            final Long logId =
                    MPSCalculateServiceUtils.start(calculationRequest, "", Long.toString(paramId), "");
            return logId;
        } finally {
            releaseMutex(String.valueOf(proplansch));
        }
	 }
	 
	/**
	 * Releases the "edit" data mutex on pfcs_prodschedulplandef for the given plan scheme id.
	 */
	private void releaseMutex(String planSchemeId) {
        MutexFactory.createDataMutex().release(planSchemeId, "pfcs_prodschedulplandef",
                "edit");
    }
	 
	//分线
	 private Long branch() {
		long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		DynamicObject proPlanSchDef = SchedulePlanHelper.queryComputeParam(paramId, "id,produceorg,proplansch,proplandate");
        if (proPlanSchDef == null) {
            throw new KDBizException(MpsPlanErrors.noPlanScheme());
        }
        long proplansch = proPlanSchDef.getLong("proplansch");
        try {
            final FormConfig formConfig = FormMetadataCache.getFormConfig("pfcs_unschedubranch");
            if (formConfig == null) {
                // TODO 算法调用入口类单据不存在应该抛出异常
                return 0L;
            }
            long produceorg = proPlanSchDef.getLong("produceorg");
            DynamicObject productionOrg =
                    BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");

            if (productionOrg == null) {
                throw new KDBizException(MpsPlanErrors.noOrg());
            }
            
			String ids = getselectedDataids();
			
            MpsPlanCalculationRequest calculationRequest =
                    buildCalculationRequest(formConfig, productionOrg, proplansch);

            final Long logId =
                    MPSCalculateServiceUtils.start(calculationRequest, ids, Long.toString(paramId), "");
            return logId;
        } finally {
        	releaseMutex(String.valueOf(proplansch));
        }
	 }
	 
	/**
	 * Scheduling run through pfcs_scheduleplan_product, passing both header ids and entry ids.
	 * Unlike the other two starters, a missing org returns 0 instead of throwing.
	 */
	private Long calPlan() {
		
		long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		DynamicObject proPlanSchDef = SchedulePlanHelper.queryComputeParam(paramId, "id,produceorg,proplansch,proplandate");
        if (proPlanSchDef == null) {
            throw new KDBizException(MpsPlanErrors.noPlanScheme());
        }
        long proplansch = proPlanSchDef.getLong("proplansch");
        try {
            final FormConfig formConfig = FormMetadataCache.getFormConfig("pfcs_scheduleplan_product");
            if (formConfig == null) {
                // TODO 算法调用入口类单据不存在应该抛出异常
                return 0L;
            }
            long produceorg = proPlanSchDef.getLong("produceorg");
            DynamicObject productionOrg =
                    BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");

            if (productionOrg == null) {
                return 0L;
            }
            
			String ids = getselectedDataids();
			String entryIds = getselectedDataEntryids();
			
            MpsPlanCalculationRequest calculationRequest =
                    buildCalculationRequest(formConfig, productionOrg, proplansch);

            final Long logId =
                    MPSCalculateServiceUtils.start(calculationRequest, ids, Long.toString(paramId), entryIds);
            return logId;
        } finally {
        	releaseMutex(String.valueOf(proplansch));
        }
	}
	
	/**
	 * Joins the dataid of the selected rows, or of every row when none is selected, into a comma
	 * list and strips the trailing comma. Repeats are kept: rows with dataid 7, 7, 9 give "7,7,9".
	 * With no rows at all, the builder is empty and substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getselectedDataids() {
		StringBuilder stringBuilder = new StringBuilder();
		
		EntryGrid entryGrid = this.getControl(upEntryKey);
		int[] selectRows = entryGrid.getSelectRows();
		
		if(selectRows.length==0) {
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(upEntryKey);
			for(DynamicObject dynamicObject : dynamicObjectCollection) {
				stringBuilder.append(dynamicObject.get("dataid")).append(",");
			}
		}else {
			for(int i : selectRows) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(upEntryKey, i); 
				stringBuilder.append(entryRowEntity.get("dataid")).append(",");
			}
		}
		return stringBuilder.substring(0, stringBuilder.length() -1);
	}
	
	/**
	 * Same selection rule as getselectedDataids, but joins entryid. Unsaved rows contribute "0".
	 */
	private String getselectedDataEntryids() {
		StringBuilder stringBuilder = new StringBuilder();
		
		EntryGrid entryGrid = this.getControl(upEntryKey);
		int[] selectRows = entryGrid.getSelectRows();
		
		if(selectRows.length==0) {
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(upEntryKey);
			for(DynamicObject dynamicObject : dynamicObjectCollection) {
				stringBuilder.append(dynamicObject.get("entryid")).append(",");
			}
		}else {
			for(int i : selectRows) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(upEntryKey, i); 
				stringBuilder.append(entryRowEntity.get("entryid")).append(",");
			}
		}
		return stringBuilder.substring(0, stringBuilder.length() -1);
	}
	
	
	@SuppressWarnings("unchecked")
	private void getOrders() {
		long ms = System.currentTimeMillis();
		Long modelData = getModelData();
		String statuc = MPSScheduleUtils.pollingStatus(modelData);
		if(!"A".equals(statuc)) {
			this.getView().showTipNotification(ResManager.loadKDString("获取失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_12", "mmc-pfcs-formplugin", new Object[] {}));
		}else {
			this.getView().showSuccessNotification(ResManager.loadKDString("获取成功。", "UnScheduleOrderFormPlugin_13", "mmc-pfcs-formplugin", new Object[] {}));
		}
		long me = System.currentTimeMillis();
		// The context id is stored in this view's and the parent's page cache. updateDataBranch
		// reads it back after a split.
		this.getView().getPageCache().put("ctxid", modelData.toString());
		this.getView().getParentView().getPageCache().put("ctxid", modelData.toString());
		QFilter qCtxId = new QFilter("ctxid", "=", modelData);
		long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		DynamicObject mps_proplanschdef = SchedulePlanHelper.queryComputeParam(paramId, "id,number,produceorg,proplansch,proplandate");
		
		Long produceorg = mps_proplanschdef.getLong("produceorg");
		QFilter qOrg = new QFilter("productorg","=",produceorg);
		
		boolean showNoSourceOrder = SchedulePlanHelper.getShowNoSourceOrder();
		QFilter qFilter = qCtxId;
		if(showNoSourceOrder) {
			// When non-source orders are shown, they are added with an OR on top of the context
			// filter.
			QFilter qNonSource = new QFilter("datasource","=",ManualOriginStatusEnum.NONSOURCE.getValue());//非原单
			qFilter = qCtxId.or(qNonSource);
		}
		
		//过滤组织
		if(null!=qOrg) {
			qFilter.and(qOrg);
		}
		 StringJoiner headFiledSJ = new StringJoiner(",");
		    filedRelation.entrySet().stream().filter(entry -> !entry.getKey().contains("."))
					.forEach(t->headFiledSJ.add(t.getKey()+" "+t.getValue()));
		    
			StringJoiner entryFiledSJ = new StringJoiner(",");
			filedRelation.entrySet().stream().filter(entry -> entry.getKey().contains("."))
					.forEach(t->entryFiledSJ.add(t.getKey()+" "+t.getValue()));
		String sf = headFiledSJ+","+entryFiledSJ;
		//单据体的字段不能冲突
		DynamicObjectCollection query = QueryServiceHelper.query("pfcs_unscheduledorders", sf , new QFilter[] {qFilter},"sourcebilltype,sourceseq,demanddate");
		long qe = System.currentTimeMillis();
		this.getModel().deleteEntryData(upEntryKey);
		long de = System.currentTimeMillis();
		// As in doFresh, the grid is cleared before the empty check.
		if(query.size()==0) {
			return;
		}
		String[] strings = filedRelation.values().toArray(new String[] {});
		TableValueSetter tvs = new TableValueSetter(strings);
		for(DynamicObject obj : query) {
			Object [] arr = new Object[strings.length];
			int i = 0;
			for(String k : strings) {
				arr[i++] = obj.get(k);
			}
			tvs.addRow(arr);
		}
		long ce = System.currentTimeMillis();
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		model.beginInit();
    	model.batchCreateNewEntryRow(upEntryKey, tvs);
    	model.endInit();
    	this.getView().updateView(upEntryKey);
    	//回到第一页
    	EntryGrid eg = this.getControl(upEntryKey);
    	if(eg!=null) {
    		eg.setPageIndex(0);
    	}
		long pe = System.currentTimeMillis();
		// Splits the elapsed time into calculation, query, grid clearing, setter building and page
		// filling for the log.
		long mt = me-ms;
		long qt = qe-me;
		long dt = de-qe;
		long ct = ce-de;
		long pt = pe-ce;
		log.info("算法耗时:"+mt);
		log.info("数据查询耗时:"+qt);
		log.info("清空单据体耗时:"+dt);
		log.info("创建表格设置器耗时:"+ct);
		log.info("页面填充耗时:"+pt);
	}
	
	
	//检查修改的数据是否满足保存条件  返回提示信息  返回为空代表满足条件
	@SuppressWarnings("unchecked")
	private StringBuilder isNeedCancle() {
		 StringBuilder stringBuilder = new StringBuilder();
		 long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		 DynamicObject param = SchedulePlanHelper.queryComputeParam(paramid);
		 if(param == null) {
			 stringBuilder.append(ResManager.loadKDString("请先将配置的运算参数进行保存。", "UnScheduleOrderFormPlugin_0", "mmc-pfcs-formplugin", new Object[] {}));
			 return stringBuilder;
		 }
		 Date start = param.getDate("proplandate");
		 int plandays = param.getInt("plandays");
		 //排产周期只有一天时，结束日期即开始日期
		 Date end = start;
		 
		 if(plandays>1){
			 Calendar calendar = Calendar.getInstance();
			 calendar.setTime(start);
			 calendar.add(Calendar.DATE, plandays-1);
			 end = calendar.getTime();
	      }
		 //生产线id+预计排产日期和生产线产能日历中的billno进行比较  不同就说明预计排产日期不是工作日
		 DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		 List<DynamicObject> modify = entryEntity.stream().filter(t->t.getBoolean("ismodify")).collect(Collectors.toList());
		 //整合这些生产线和预计排产日期+生产线产能日历的id
		 //日期格式化
		 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		 
		 List<String> billnos = new ArrayList<>(10);
		 Set<Long> materids = new HashSet<>(32);
		 for(DynamicObject obj : modify) {
			 DynamicObject appointline = obj.getDynamicObject("appointline");
			 Date appointschedudate = obj.getDate("appointschedudate");
			 if(appointschedudate!=null && appointline!=null) {
				 // Calendar records are keyed as "lineId_yyyy-MM-dd", so the same text is built
				 // here for each flagged row that has both a line and a date.
				 billnos.add(appointline.getLong("id")+"_"+simpleDateFormat.format(appointschedudate));
			 }
			 // Materials of all flagged rows are collected, even rows without a line, so
			 // getLineIds runs once for the whole batch.
			 materids.add(obj.getLong("materiel_id"));
		 }
		 
		 QFilter filter = new QFilter("billno", "in",billnos);
		 filter.and(new QFilter("isworkday", "=", true));
		 filter.and(new QFilter("paramid", "=", paramid));
		 // Keys found here are workdays under this compute parameter. A key missing from the set
		 // is not a workday in the stored calendar.
		 DynamicObjectCollection query = QueryServiceHelper.query("pfcs_prodctcalandcapacity", "billno", filter.toArray());
		 Set<String> billno = query.stream().map(t-> t.getString("billno")).collect(Collectors.toSet());
		 //查询当前运算参数下是否已有生产线产能日历
		 boolean exists = QueryServiceHelper.exists("pfcs_prodctcalandcapacity",new QFilter[] {new QFilter("paramid","=",paramid)});
		 String msg ;
		 
		 //查询所有规则定义
		 Map<Long,Set<Long>> lineIds = getLineIds(materids,param);
		 
		 for(DynamicObject obj : modify) {
			 //预计排产日期必须在运算参数的排产预计日期和排产周期之内
			 //生产线必须符合生产线
			 //预计排产日期+生产线是工作日
			 String seq = obj.getString("billno");
			 DynamicObject appointline = obj.getDynamicObject("appointline");
			 Date appointschedudate = obj.getDate("appointschedudate");
			 long materiel_id = obj.getLong("materiel_id");
			 //分配数量 >=  已排未锁定+锁定+投放
			 BigDecimal assaginedqty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "assaginedqty");
			 BigDecimal scheduledunlockqty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "scheduledunlockqty");
			 BigDecimal locknum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "locknum");
			 BigDecimal pushnum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "pushnum");
			 
			 Set<Long> lineRuleids = lineIds.get(materiel_id);
			 
			 // A date outside the window is reported, and the else-if skips the line and workday
			 // checks for that row.
			 if(appointschedudate!=null && (appointschedudate.before(start) || appointschedudate.after(end))) {
				 msg = String.format(ResManager.loadKDString("单据编号:%s，指定排产日期未在排产周期内。", "UnScheduleOrderFormPlugin_1", "mmc-pfcs-formplugin", new Object[] {}),seq);
				 stringBuilder.append(msg).append("\r\n");
			 }else if(appointline!=null){
				 // The chosen line must be among those the rule definitions allow for the row's
				 // material.
				 if(null==lineRuleids || !lineRuleids.contains(appointline.getLong("id"))) {
					msg = String.format(ResManager.loadKDString("单据编号:%s，指定生产线匹配排产规则失败；","UnScheduleOrderFormPlugin_26", "mmc-pfcs-formplugin", new Object[] {}),seq);
					stringBuilder.append(msg).append("\r\n");
				 }
				 
				 if(appointschedudate!=null ) {
					 String bno = appointline.getLong("id")+"_"+simpleDateFormat.format(appointschedudate);
					 // With a stored calendar, the stored workday set alone decides. Without one,
					 // the row is reported only if the calendar service also says the date is not
					 // a workday.
					 boolean bool = exists?true:!getWorkCalend(appointline.getLong("id"), appointschedudate);
					 if(bool && !billno.contains(bno)) {
						 msg = String.format(ResManager.loadKDString("单据编号:%s，指定生产线对应的指定排产日期不是工作日。", "UnScheduleOrderFormPlugin_2", "mmc-pfcs-formplugin", new Object[] {}),seq);
						 stringBuilder.append(msg).append("\r\n");
					 }
				 }
			 }
			 
			 // Assigned quantity may not fall below the sum of scheduled-unlocked, locked and
			 // pushed quantities. Example: 10 against 4 + 3 + 5 = 12 is reported. This check runs
			 // for every flagged row, even after a date failure.
			 if(assaginedqty.compareTo(scheduledunlockqty.add(locknum).add(pushnum))<0) {
				 msg = String.format(ResManager.loadKDString("单据编号:%s，分配数量不可小于已排未锁数量、锁定数量、投放数量之和。", "UnScheduleOrderFormPlugin_27", "mmc-pfcs-formplugin", new Object[] {}),seq);
				 stringBuilder.append(msg).append("\r\n");
			 }
			 
		 }
		 
		 return stringBuilder;
	}
	
	//获取自定义日历  true 是工作日
	private boolean getWorkCalend(long id,Date appointschedudate) {
		String str = (String) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService", "getWorkDateType", new Object[] { id, "C","A", null,appointschedudate});
		return "1".equals(str) || "2".equals(str);
	}
	
	//增行
	private void addEntryRow() {
		EntryGrid eg = this.getControl(upEntryKey);
		int[] selectRows = eg.getSelectRows();
		if(selectRows == null || selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据作为单头。", "UnScheduleOrderFormPlugin_3", "mmc-pfcs-formplugin", new Object[] {}));
			return;
		}
		if(selectRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一行数据作为单头。", "UnScheduleOrderFormPlugin_4", "mmc-pfcs-formplugin", new Object[] {}));
			return;
		}
		int index = this.getModel().insertEntryRow(upEntryKey, selectRows[0]+1);
		//获取选中行数据作为单头
		DynamicObject headRow = this.getModel().getEntryRowEntity(upEntryKey, selectRows[0]);
		this.getModel().beginInit();
		for(Map.Entry<String, String> m : filedRelation.entrySet()) {
			if(!m.getKey().startsWith("entryentity.")) {
				this.getModel().setValue(m.getValue(), headRow.get(m.getValue()), index);
			}
		}
		// The new row is flagged so the next save writes it.
		this.getModel().setValue("ismodify", true, index);
		this.getModel().endInit();
		this.getView().updateView(upEntryKey);
	}
	
	/**
	 * Deletes the selected entries from their stored orders and saves. It then rebalances each
	 * order's unassigned quantity and reloads the grid.
	 */
	private void deleteEntryRow() {
		EntryGrid eg = this.getControl(upEntryKey);
		int[] selectRows = eg.getSelectRows();
		if(selectRows.length == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据行。", "UnScheduleOrderFormPlugin_9", "mmc-pfcs-formplugin", new Object[] {}));
			return;
		}
		
		Set<Long> dataid = new HashSet<>(8);
		List<Long> entryid = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		DynamicObject row;
		for(int i : selectRows) {
			row = entryEntity.get(i);
			dataid.add(row.getLong("dataid"));
			entryid.add(row.getLong("entryid"));
			BigDecimal scheduledunlockqty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "scheduledunlockqty");
			BigDecimal locknum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "locknum");
			BigDecimal pushnum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "pushnum");
			
			 // The grid values are checked first, and the first row with any positive
			 // scheduled-unlocked, locked or pushed quantity stops the whole delete. Row numbers
			 // in the message are 1-based.
			 if(scheduledunlockqty.compareTo(BigDecimal.ZERO)>0 || locknum.compareTo(BigDecimal.ZERO)>0 || pushnum.compareTo(BigDecimal.ZERO)>0) {
				 String msg = String.format(ResManager.loadKDString("待排产订单第[%s]行，已排未锁数量、锁定数量、投放数量任一大于0时，不允许删除。", "UnScheduleOrderFormPlugin_28", "mmc-pfcs-formplugin", new Object[] {}), i+1);
				 this.getView().showErrorNotification(msg);
				 return;
			 }
		}
		
		QFilter filter = new QFilter("id","in",dataid);
		filter.and(new QFilter("entryentity.id","in",entryid));
		
		// Re-reads locked quantities from the database to catch locks made after the grid was
		// loaded. The keys of this map also decide which stored entries are removed below.
		DynamicObjectCollection data = QueryServiceHelper.query("pfcs_unscheduledorders","id,entryentity.id,entryentity.locknum" , new QFilter[] {filter});
		Map<String,BigDecimal> check = data.stream().collect(Collectors.toMap(t-> t.getLong("id")+"_"+t.getLong("entryentity.id"), t->t.getBigDecimal("entryentity.locknum")));
		StringJoiner sj = new StringJoiner(",");
		
		for(int i : selectRows) {
			row = entryEntity.get(i);
			long did = row.getLong("dataid");
			long eid = row.getLong("entryid");
			BigDecimal bigDecimal = check.get(did+"_"+eid);
			if(bigDecimal!=null && BigDecimal.ZERO.compareTo(bigDecimal)<0) {
				sj.add(i+1+"");
			}
		}
		
		if(sj.length()>0) {
			String msg = String.format(ResManager.loadKDString("待排产订单第[%s]行,存在锁定数量,不允许删除。", "UnScheduleOrderFormPlugin_5", "mmc-pfcs-formplugin", new Object[] {}),sj);
			this.getView().showErrorNotification(msg);
			return;
		}
		
		// Full headers are loaded because the save writes the whole order, entries included.
		DynamicObject[] objs = BusinessDataServiceHelper.load(dataid.toArray(new Object[] {}), MetadataServiceHelper.getDataEntityType("pfcs_unscheduledorders"));
		for(DynamicObject obj : objs) {
			long id = obj.getLong("id");
			DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
			Iterator<DynamicObject> iterator = entryentity.iterator();
			DynamicObject orderEntryit;
			boolean bool = false;
			while (iterator.hasNext()) {
				orderEntryit = iterator.next();
				long eid = orderEntryit.getLong("id");
				if (check.containsKey(id + "_" + eid)) {
					iterator.remove();
					// The flag is set once any removed entry of this header has a line.
					bool = bool || orderEntryit.getDynamicObject("appointline") != null
							|| orderEntryit.getDynamicObject("calcline") != null;
				}
			}
			if(bool) {
				// Remainder equals order quantity minus the assigned quantity of entries that
				// still carry a line. Example: order 100 with lined entries of 30 and 20 leaves
				// 50.
				BigDecimal assaginedQty = entryentity.stream().filter(x-> x.getDynamicObject("appointline") != null || x.getDynamicObject("calcline") != null).map(x-> x.getBigDecimal("assaginedqty")).reduce(BigDecimal.ZERO,BigDecimal::add);
				BigDecimal orderQty = obj.getBigDecimal("orderqty");
				assaginedQty = orderQty.subtract(assaginedQty);
				long count = entryentity.stream().filter(entryDyn1 -> {
					return entryDyn1.getDynamicObject("appointline") == null
							&& entryDyn1.getDynamicObject("calcline") == null;
				}).count();
				// With no unlined entry left, a new one takes the whole remainder as both assigned
				// and unscheduled quantity.
				if(count == 0) {
					DynamicObject entryDyn = entryentity.addNew();
					entryDyn.set("assaginedqty", assaginedQty);
					entryDyn.set("unscheduledqty", assaginedQty);
				}else {
					DynamicObject entryDyn;
					int deleteSize = 0;
					iterator = entryentity.iterator();
					while (iterator.hasNext()) {
						entryDyn = iterator.next();
						if(entryDyn.getDynamicObject("appointline") == null && entryDyn.getDynamicObject("calcline") == null) {
			    			deleteSize++;
			    			// Only the last unlined entry is kept and given the remainder; earlier
			    			// unlined entries are removed.
			    			if(deleteSize==count) {
			    				entryDyn.set("assaginedqty", assaginedQty);
			    				entryDyn.set("unscheduledqty", assaginedQty);
			    			}else {
			    				iterator.remove();
			    			}
			    		 }
			    	 }
				}
				
			}
			
		}
		
		OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pfcs_unscheduledorders", objs, operateOption);
        if(operationResult.isSuccess()) {
        	this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "UnScheduleOrderFormPlugin_6", "mmc-pfcs-formplugin", new Object[] {}));
        	// Grid rows are deleted only after a successful save.
        	this.getModel().deleteEntryRows(upEntryKey, selectRows);
        }
        
        // Runs even after a failed save. It reloads only orders that still have a row in the grid.
        doFresh();
        
	}
	
	 /**
	  * Groups the selected entry ids by header and passes them to the helper, which returns the
	  * header ids it cleared. Rows of those headers lose their appointed and calculated line and
	  * the manual-line flag.
	  */
	 private void clearLine(){
	        EntryGrid entryGrid = this.getControl(upEntryKey);
			int[] selectRows = entryGrid.getSelectRows();
			
			if(selectRows.length==0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要清空的数据行。", "UnScheduleOrderFormPlugin_14", "mmc-pfcs-formplugin", new Object[] {}));
				return;
			}
			
			Map<Long,List<Long>> idMap = new HashMap<>(8);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
			DynamicObject row;
			for(int i : selectRows) {
				row = entryEntity.get(i);
				List<Long> entryids = idMap.computeIfAbsent(row.getLong("dataid"), f-> new ArrayList<>(5));
				entryids.add(row.getLong("entryid"));
			}
			
			Set<Long> successids = SchedulePlanHelper.clearLine(idMap);
			
			int successCount = 0;
			this.getModel().beginInit();
			for(int i : selectRows) {
				row = entryEntity.get(i);
				// Success is judged per header, so every selected row of a cleared header is
				// counted and reset.
				if(successids.contains(row.getLong("dataid"))) {
					successCount = successCount + 1;
					this.getModel().setValue("appointline", null, i);
					this.getModel().setValue("calcline", null, i);
					this.getModel().setValue("peopleappointline", false, i);
				}
			}
			this.getModel().endInit();
			this.getView().updateView(upEntryKey);
			if(selectRows.length-successCount==0) {
				String successMsg = ResManager.loadKDString("清空生产线成功。", "UnScheduleOrderFormPlugin_25", "mmc-pfcs-formplugin", new Object[] {});
				this.getView().showSuccessNotification(successMsg);
			}else {
				// Example: five selected rows with three cleared shows "3 succeeded, 2 failed" in
				// an OK dialog instead of a toast.
				String msg = String.format(ResManager.loadKDString("成功清空生产线%1$s行数据，失败%2$s行。", "UnScheduleOrderFormPlugin_15", "mmc-pfcs-formplugin", new Object[] {}),successCount+"",(selectRows.length-successCount)+"");
				this.getView().showConfirm(msg, MessageBoxOptions.OK);
			}
	    }
	
}
