/*
 * Implements the list's set-default action, which makes one schedule plan definition the default
 * for its creating org. beforeDoOperation checks the single selected plan, then looks up plans
 * already flagged default in the same org. Disabled ones are unflagged at once, while enabled ones
 * trigger a yes/no confirmation and cancel the operation. The old and new plan ids reach
 * confirmCallBack through the page cache. A Yes there unflags the old plans, flags the new one and
 * refreshes the list.
 */
package kd.mmc.pfcs.formplugin.basedata.dj;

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
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class POCSchPlanDefListPlugin extends AbstractListPlugin {
    private static final String SET_DEFAULT = "setdefault";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CREATEORG = "createorg";
    private static final String ISDEFAULTSCHE = "isdefaultsche";
    private static final String ENABLE = "enable";
    private static final String STATUS = "status";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        String key = op.getOperateKey();
        if (SET_DEFAULT.equals(key)) {//设置默认方案
            IListView listView = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Any selection other than exactly one row cancels the operation; the code then reads
            // the first selected row.
            if (selectedRows.size() != 1) {
                listView.showTipNotification(ResManager.loadKDString("仅允许选择1条数据执行“设置默认方案”操作。", "POCSchPlanDefListPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            ListSelectedRow row = selectedRows.get(0);
            Long proPlanID = (Long)row.getPrimaryKeyValue();
            //单据状态，可用状态必须为【已审核】且可用）,并且【默认方案】=“否”，方可操作
            DynamicObject proPlanOldDo = BusinessDataServiceHelper.loadSingleFromCache(proPlanID,"pfcs_pocscheduleplandef","id,number, name,createorg,status,enable,isdefaultsche");
            Long useOrgId = proPlanOldDo.getDynamicObject("createorg").getLong("id");
            String status = proPlanOldDo.getString("status");
            String enable = proPlanOldDo.getString("enable");
            String isdefaultsche = proPlanOldDo.getString("isdefaultsche");
            // Allowed only when status is C, enable is not 0 and the default flag does not read
            // true; any other combination cancels with a tip.
            if (!"C".equals(status) || "0".equals(enable) || "true".equals(isdefaultsche)) {
                listView.showTipNotification(ResManager.loadKDString("请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。", "POCSchPlanDefListPlugin_1", "mmc-pfcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Finds every plan in the selected plan's creating org whose default flag is 1.
            QFilter filter = new QFilter(CREATEORG, "in", useOrgId);
            filter.and(new QFilter(ISDEFAULTSCHE, "=", "1"));
            Map<Object, DynamicObject> proplanschdefs = BusinessDataServiceHelper.loadFromCache("pfcs_pocscheduleplandef",
                    "id,number, name,createorg,status,enable,isdefaultsche", new QFilter[]{filter});
            // With no current default, the selected plan is flagged and saved directly, and the
            // operation is not cancelled.
            if (proplanschdefs.size() == 0) {
                proPlanOldDo.set(ISDEFAULTSCHE, "1");
                SaveServiceHelper.update(proPlanOldDo);
                this.getView().invokeOperation("refresh");
            } else {
                List<Object> oldProPlanIds = new ArrayList<>(proplanschdefs.size());
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<Object, DynamicObject> entry : proplanschdefs.entrySet()) {
                    DynamicObject proplanschdef = entry.getValue();
                    String enableOld = proplanschdef.getString("enable");
                    String numberOld = proplanschdef.getString("number");
                    // Enabled defaults need the user's consent, so they are only collected. A
                    // disabled default is unflagged right away.
                    if ("1".equals(enableOld)) {//可用
                        oldProPlanIds.add(proplanschdef.getPkValue());
                        sb.append(numberOld).append("；");
                    } else {
                        proplanschdef.set(ISDEFAULTSCHE, "0");
                        SaveServiceHelper.update(proplanschdef);
                        this.getView().invokeOperation("refresh");
                    }
                }
                // When any enabled default exists, the ids are put in the page cache because the
                // answer arrives in a separate callback. The operation is cancelled, so nothing
                // changes until the user answers.
                if (oldProPlanIds.size() > 0) {
                    this.getPageCache().put("OldProPlan", SerializationUtils.toJsonString(oldProPlanIds));
                    this.getPageCache().put("NewProPlan", String.valueOf(proPlanID));
                    // Drops the trailing full-width separator, e.g. P01；P02； becomes P01；P02.
                    String nums = sb.substring(0,sb.length()-1);
                    String msg = String.format(ResManager.loadKDString("当前组织已经设置默认方案（编码：%s），是否需要设置新的默认方案？", "POCSchPlanDefListPlugin_2", "mmc-pfcs-formplugin", new Object[0]),nums);
                    ConfirmCallBackListener ccbl = new ConfirmCallBackListener("setDefaultPlan", this);
                    listView.showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,ccbl);
                    e.setCancel(true);
                } else {
                    proPlanOldDo.set(ISDEFAULTSCHE, "1");
                    SaveServiceHelper.update(proPlanOldDo);
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the setDefaultPlan callback is handled; a No answer leaves every plan unchanged.
        String confinmKey = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (confinmKey) {
            case "setDefaultPlan":
                if (MessageBoxResult.Yes.equals(result)) {
                    String oldPlanIds = getPageCache().get("OldProPlan");
                    // The old ids are read back from the JSON stored by beforeDoOperation, so this
                    // callback relies on that cache entry having been written first.
                    List<Long> ids = JsonUtils.jsonToList(oldPlanIds);
                    DynamicObject[] proPlanOldDos = BusinessDataServiceHelper.load("pfcs_pocscheduleplandef", "idmasterid,number, name,createorg,enable,isdefaultsche", new QFilter[]{new QFilter("id", "in", ids)});
                    if (proPlanOldDos != null && proPlanOldDos.length > 0) {
                        for (DynamicObject proPlanOldDo : proPlanOldDos) {
                            proPlanOldDo.set(ISDEFAULTSCHE, "0");
                        }
                        // Old defaults are cleared in one batch save before the new plan is
                        // flagged.
                        SaveServiceHelper.update(proPlanOldDos);
                    }
                    // The new plan id comes back as the string written with String.valueOf and is
                    // parsed to Long.
                    Long newProPlan = Long.valueOf(getPageCache().get("NewProPlan"));
                    DynamicObject proPlanNewDo = BusinessDataServiceHelper.loadSingleFromCache(newProPlan, "pfcs_pocscheduleplandef", "idmasterid,number, name,createorg,enable,isdefaultsche");
                    if (proPlanNewDo!=null) {
                        proPlanNewDo.set(ISDEFAULTSCHE, "1");
                        SaveServiceHelper.update(proPlanNewDo);
                    }
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
}
