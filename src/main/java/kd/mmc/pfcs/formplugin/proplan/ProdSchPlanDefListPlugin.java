/*
 * Lists production scheduling plan definitions and handles the setdefault operation, which makes
 * one plan the default of its creating organization. beforeDoOperation checks the single selected
 * plan and looks up the defaults that already exist in that organization. If there are none, or
 * only disabled ones, it saves the new default directly. If enabled defaults exist, it stores
 * their ids and the new plan id in the page cache, cancels the operation and asks for
 * confirmation. On Yes, confirmCallBack reads both cache entries back, clears the old defaults,
 * sets the new one and refreshes the list.
 */
package kd.mmc.pfcs.formplugin.proplan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProdSchPlanDefListPlugin extends AbstractListPlugin {
    /**
     * Operate key that triggers the default-plan handling in beforeDoOperation; every other
     * operate key passes through untouched.
     */
    private static final String SET_DEFAULT = "setdefault";//设置默认方案
    private static final String USER = "user";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CREATEORG = "createorg";
    private static final String ISDEFAULTSCHE = "isdefaultsche";
    private static final String ENABLE = "enable";
    private static final String STATUS = "status";


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Every list query is narrowed to rows whose user field equals 0, added to whatever
        // filters the base class already supplied.
        filters.add(new QFilter(USER, "=", 0L));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        String key = op.getOperateKey();
        if (SET_DEFAULT.equals(key)){
            IListView listView = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Selecting no row or more than one row shows a tip and cancels the operation, because
            // only the first selected row is processed below.
            if (selectedRows.size()!=1){
                listView.showTipNotification(ResManager.loadKDString("仅允许选择1条数据执行“设置默认方案”操作。", "ProPlansSchDefListPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            ListSelectedRow row = selectedRows.get(0);
            Long proPlanID = (Long) row.getPrimaryKeyValue();
            // Reloads the plan by primary key so that the status, enable and default checks use
            // stored values rather than the list row.
            DynamicObject proPlanOldDo = BusinessDataServiceHelper.loadSingleFromCache(proPlanID, "pfcs_prodschedulplandef", "idmasterid,number, name,createorg,status,enable,isdefaultsche");
            Long useOrgId = proPlanOldDo.getDynamicObject(CREATEORG).getLong("id");
            String status = proPlanOldDo.getString(STATUS);
            String enable = proPlanOldDo.getString(ENABLE);
            String isdefaultsche = proPlanOldDo.getString(ISDEFAULTSCHE);
            // The plan qualifies only if its status is "C", enable is not "0" and isdefaultsche is
            // not "true". For example, a plan that is already the default fails the check, gets
            // the tip and the operation is cancelled.
            if(!"C".equals(status) || "0".equals(enable) || "true".equals(isdefaultsche)){
                listView.showTipNotification(ResManager.loadKDString("请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。", "ProPlansSchDefListPlugin_1", "mmc-pfcs-formplugin", new Object[0]));
                e.setCancel(true);
            }else {
                // Existing defaults are searched only within the selected plan's creating
                // organization, so each organization keeps its own default.
                QFilter filter = new QFilter(CREATEORG, "in", useOrgId);
                filter.and(new QFilter(ISDEFAULTSCHE, "=", "1"));
                Map<Object, DynamicObject> proplanschdefs =
                        BusinessDataServiceHelper.loadFromCache("pfcs_prodschedulplandef",
                                "masterid,number, name,createorg,status,enable,isdefaultsche",
                                new QFilter[]{filter});
                // When the organization has no default yet, the selected plan is saved as default
                // and the list refreshed without any confirmation.
                if (proplanschdefs.size()<=0){
                    proPlanOldDo.set(ISDEFAULTSCHE,"1");
                    SaveServiceHelper.update(proPlanOldDo);
                    this.getView().invokeOperation("refresh");
                }else {
                    DynamicObject proplanschdef = new DynamicObject();
                    List<Object> oldProPlanIds =new ArrayList<>(proplanschdefs.size());
                    StringBuilder sb = new StringBuilder();
                    // Enabled defaults are collected for the confirmation prompt. For each
                    // disabled default, that old plan's flag is cleared and saved, and the list is
                    // refreshed.
                    for (Map.Entry<Object, DynamicObject> entry : proplanschdefs.entrySet()) {
                        proplanschdef = entry.getValue();
                        String enableOld = proplanschdef.getString(ENABLE);
                        String numberOld = proplanschdef.getString(NUMBER);
                        if ("1".equals(enableOld)) {
                            oldProPlanIds.add(proplanschdef.getPkValue());
                            // Numbers are joined with a full-width semicolon, for example
                            // "P01；P02；"; the trailing separator is cut off before the message is
                            // formatted.
                            sb.append(numberOld).append("；");
                        } else {
                            proplanschdef.set(ISDEFAULTSCHE, "0");
                            SaveServiceHelper.update(proplanschdef);
                            this.getView().invokeOperation("refresh");
                        }
                    }
                    // The confirmation path runs only when at least one enabled default was found;
                    // otherwise the operation continues after the direct updates.
                    if(oldProPlanIds.size()>0){
                        // These two page cache keys are read back in confirmCallBack: the old ids
                        // as a JSON list and the new id as a decimal string.
                        this.getPageCache().put("OldProPlan", SerializationUtils.toJsonString(oldProPlanIds));
                        this.getPageCache().put("NewProPlan",String.valueOf(proPlanID));
                        String nums = sb.substring(0, sb.length() - 1);
                        String msg = String.format(ResManager.loadKDString("当前组织已经设置默认方案（编码：%s），是否需要设置新的默认方案？", "ProPlansSchDefListPlugin_2", "mmc-pfcs-formplugin", new Object[0]), nums);
                        ConfirmCallBackListener ccbl = new ConfirmCallBackListener("setDefaultPlan",this);
                        listView.showConfirm(msg,MessageBoxOptions.YesNo, ConfirmTypes.Default, ccbl);
                        // Cancelling here means nothing changes until the user answers; the swap
                        // happens only in the Yes branch of confirmCallBack.
                        e.setCancel(true);
                    } else {
                        proPlanOldDo.set(ISDEFAULTSCHE, "1");
                        SaveServiceHelper.update(proPlanOldDo);
                        this.getView().invokeOperation("refresh");
                    }
                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // This callback id is the one passed to ConfirmCallBackListener in beforeDoOperation.
        String confinmKey = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (confinmKey){
            case "setDefaultPlan":
                // Any answer other than Yes leaves every plan unchanged.
                if (MessageBoxResult.Yes.equals(result)){
                    /*1、需要修改旧的方案的默认排程是为 否*/
                    String oldPlanIds = this.getPageCache().get("OldProPlan");
                    // Decodes the JSON id list written by beforeDoOperation just before the
                    // confirmation was shown.
                    List<Long> ids = JsonUtils.jsonToList(oldPlanIds);
                    DynamicObject[] proPlanOldDos = BusinessDataServiceHelper.load("pfcs_prodschedulplandef",
                            "idmasterid,number, name,createorg,enable,isdefaultsche",
                            new QFilter[]{new QFilter("id", "in", ids)});
                    // Old defaults are all set to "0" and saved in one batch before the new
                    // default is set, so the organization never holds two enabled defaults.
                    if(proPlanOldDos != null && proPlanOldDos.length > 0){
                        for (DynamicObject proPlanOldDo : proPlanOldDos) {
                            proPlanOldDo.set(ISDEFAULTSCHE, "0");
                        }
                        SaveServiceHelper.update(proPlanOldDos);
                    }
                    /*2、需要修改新的方案的默认排程是为 是*/
                    Long newProPlan = Long.valueOf(this.getPageCache().get("NewProPlan"));
                    // The new plan is looked up again by its cached id; if it no longer loads,
                    // only the old defaults are cleared, but the list is still refreshed.
                    DynamicObject proPlanNewDo = BusinessDataServiceHelper.loadSingleFromCache(newProPlan, "pfcs_prodschedulplandef", "idmasterid,number, name,createorg,enable,isdefaultsche");
                    if(proPlanNewDo != null){
                        proPlanNewDo.set(ISDEFAULTSCHE, "1");
                        SaveServiceHelper.update(proPlanNewDo);
                    }
                    this.getView().invokeOperation("refresh");
                }
            break;
        }

    }



}
