/*
 * Drives a tabbed scheduling workspace in which each tab embeds a child form in its own flex
 * panel. Each child's pageId is kept in the page cache under the key given by tabCacheKey, and
 * currTab records the active tab. On a tab switch, unsaved changes in the current child are
 * detected through SchedulePlanHelper; the selection is then reverted and a confirm asks whether
 * to save. confirmCallBack either saves, or refreshes and moves on to the remembered toTab.
 * Closing also needs confirmation, after which every child view is closed. The searchids and
 * showManualSchedule values reach the plan tab through the cache.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;

/**
 * @description 手动排产插件
 */
public class ScheduleSpaceFormPlugin extends AbstractFormPlugin implements TabSelectListener
        , ClickListener {
    //页签的key
    private static final Map<String, String> tabCacheKey = new HashMap<>(8);
    private static final Log log = LogFactory.getLog(ScheduleSpaceFormPlugin.class);

    static {
        // Maps each tab control key to the page cache key that holds its child form's pageId, for
        // example tabpageap3 to page3; every method finds the child behind a tab through
        // tabCacheKey.get(currTab).
        tabCacheKey.put("tabpageap1", "page1");
        tabCacheKey.put("tabpageap2", "page2");
        tabCacheKey.put("tabpageap3", "page3");
        tabCacheKey.put("tabpageap4", "page4");
        tabCacheKey.put("tabpageap5", "page5");
        //调整页签
        tabCacheKey.put("adjusttab", "adjustpage");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tabap = this.getControl("tabap");
        if (tabap != null) {
            // Without this listener tabSelected is never called, so none of the unsaved-data
            // checks run.
            tabap.addTabSelectListener(this);
        }
    }

    /**
     * @description 在操作完成以后,前端控制页签是否可用
     * @param evt 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        evt.getOperationResult();
        if ("showplan".equals(operateKey)) {
            Tab tabap = this.getControl("tabap");
            if (tabap != null) {
                //获取自定义参数
                FormOperate source = (FormOperate) evt.getSource();
                // The search ids come from the operation's custom variables; when there are none,
                // an empty string is cached, which tabSelected later treats as blank.
                Map<String, String> variables = source.getOption().getVariables();
                String searchID = variables == null ? "" : variables.get("searchid");
                log.info("showplan接收的searchID:" + searchID);
                this.getPageCache().put("searchids", searchID);
                // currTab is set to tabpageap5 before activating it, so if tabSelected runs for
                // that tab the equality test skips the unsaved-data prompt and goes straight to
                // opening or searching page5.
                this.getPageCache().put("currTab", "tabpageap5");
                tabap.activeTab("tabpageap5");
            }
        } else if ("showtab".equals(operateKey)) {
            // showtab and showadjust only enable tabs that afterCreateNewData disabled; they
            // neither open nor select them.
            this.getView().setEnable(true, "tabpageap2", "tabpageap3", "tabpageap4", "tabpageap5");
        } else if ("showadjust".equals(operateKey)) {
            this.getView().setEnable(true, "adjusttab");
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //打开第一分页
        this.showInContainerBasedataForm("pfcs_proplanparamset", "flexpanelap1", "page1");
        // Tab 1 is the only tab opened eagerly; recording it as current lets the first switch
        // check page1 for unsaved data.
        this.getPageCache().put("currTab", "tabpageap1");
        this.getView().setEnable(false, "tabpageap2", "tabpageap3", "tabpageap4", "tabpageap5", "adjusttab");
    }

    /**
     * @description 切换页签：当前页签有未保存的修改时先确认，否则打开或刷新目标页签的表单
     * @param evt 页签选中事件
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        String currTab = this.getPageCache().get("currTab");
        // The prompt appears only when a previous tab is recorded, differs from the target, and
        // its child reports unsaved data; a child that was never opened counts as having nothing
        // to save.
        if (currTab != null && currTab.length() > 0 && !currTab.equals(tabKey)
                && checkHadNeedSaveData(tabCacheKey.get(currTab))) {
            Tab tab = this.getControl("tabap");
            if (tab != null) {
                // The target is remembered in toTab and the selection is reverted, while currTab
                // stays unchanged, so confirmCallBack acts on the tab being left.
                this.getPageCache().put("toTab", tabKey);
                // 重新激活调整页签时跳过刷新
                if(StringUtils.equals("adjusttab",currTab)){
                    this.getPageCache().put("openPreView", "true");
                }
                tab.activeTab(currTab);

                String msg = ResManager.loadKDString("当前页签存在未保存的修改，是否保存？",
                        "ScheduleSpaceFormPlugin_6", "mmc-pfcs-formplugin");
                this.getView().showConfirm(msg,
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("tabCheck", this));
                return;
            }
        }
        this.getPageCache().put("currTab", tabKey);

        String pageCacheKeY = tabCacheKey.get(tabKey);
        String childPageId = this.getPageCache().get(pageCacheKeY);
        // A blank pageId means the tab's form was never opened, so it is opened now; otherwise the
        // existing child is refreshed. tabpageap1 matches neither chain, and tabpageap4 is only
        // ever opened, never refreshed.
        if (StringUtils.isBlank(childPageId)) {
            if ("tabpageap3".equals(tabKey)) {
                this.showInContainerForm("pfcs_productandcal", "flexpanelap3", "page3");
            } else if ("tabpageap2".equals(tabKey)) {
                this.showInContainerForm("pfcs_pdctlineschedulerule", "flexpanelap2", "page2");
            } else if ("adjusttab".equals(tabKey)) {
                this.showAdjustForm("pfcs_manual_schedule", "adjustflex");
            } else if ("tabpageap4".equals(tabKey)) {
                this.showInContainerForm("pfcs_pendingprdctnordershd", "flexpanelap4", "page4");
            } else if ("tabpageap5".equals(tabKey)) {
                this.showInContainerForm("pfcs_scheduleplanhandler", "flexpanelap5", "page5");
                // The search values were just passed to page5 as custom params, so they are
                // cleared to keep a later visit from searching again.
                this.getPageCache().remove("searchids");
                this.getPageCache().remove("showManualSchedule");

            }
        } else {
            if ("tabpageap3".equals(tabKey)) {
                // The init3 flag limits this to one refresh: the first visit opens page3, the
                // second sends tofresh and sets init3, and later visits do nothing.
                this.doChildFreshOp("init3", "page3", "tofresh");
            } else if ("tabpageap2".equals(tabKey)) {
                this.doChildFreshOp("init2", "page2", "tofresh");
            } else if ("adjusttab".equals(tabKey)) {
                this.showAdjustForm("pfcs_manual_schedule", "adjustflex");
            } else if ("tabpageap5".equals(tabKey)) {
                String searchid = this.getPageCache().get("searchids");
                String showManualSchedule = this.getPageCache().get("showManualSchedule");
                log.info("第二次获取的searchids:" + searchid);
                // With neither value present there is nothing new to search, so page5 keeps what
                // it already shows.
                if (!StringUtils.isNotBlank(showManualSchedule) && !StringUtils.isNotBlank(searchid)) {
                    return;
                }
                OperateOption operateOption = OperateOption.create();
                // Both values go to page5's searchplan operation as variables and are then
                // removed, so each search request is used once.
                operateOption.setVariableValue("searchIDS", searchid);
                operateOption.setVariableValue("showManualSchedule", showManualSchedule);
                this.doChildOp("page5", "searchplan", operateOption);
                this.getPageCache().remove("searchids");
                this.getPageCache().remove("showManualSchedule");
            }
        }
    }

    /**
     * @Description 展示调整的表单
     */
    private void showAdjustForm(String formId, String targetId) {
        // 判断是否需要打开预览界面
        String openPreView = getPageCache().get("openPreView");
        // openPreView is a one-shot flag removed on first use, so only the reselection caused by
        // reverting back to adjusttab skips the refresh.
        if (StringUtils.equals(openPreView, "true")) {
            getPageCache().remove("openPreView");
            return;
        }
        String childPageId = this.getPageCache().get("adjustpage");
        if (StringUtils.isBlank(childPageId)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(targetId);
            StyleCss style = new StyleCss();
            style.setWidth("100%");
            style.setHeight("100%");
            // The computparamid value in the page cache reaches the adjustment form as the custom
            // param paramIdStr; it is read only when the form is first opened.
            formShowParameter.setCustomParam("paramIdStr", getPageCache().get("computparamid"));
            formShowParameter.getOpenStyle().setInlineStyleCss(style);
            this.getView().showForm(formShowParameter);
            this.getPageCache().put("adjustpage", formShowParameter.getPageId());
        } else {
            // An existing adjustment form is refreshed in place through torefresh with fromParam
            // and keepSelect, and sendFormAction pushes its updates out with this response.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("fromParam", "1");
            operateOption.setVariableValue("keepSelect", "1");
            IFormView adjustView = SessionManager.getCurrent().getView(childPageId);
            adjustView.invokeOperation("torefresh", operateOption);
            this.getView().sendFormAction(adjustView);
        }

    }

    /**
     * @Description 关闭前将所有新打开的表单关闭
     * @param e 事件参数
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing takes two passes: the first cancels and asks; a Yes sets sureClose and calls
        // close again, and that second pass closes every child view that was opened.
        if ("1".equals(this.getPageCache().get("sureClose"))) {
            closeChildView("page1");
            closeChildView("page2");
            closeChildView("page3");
            closeChildView("page4");
            closeChildView("page5");
            closeChildView("adjustpage");
        } else {
            e.setCancel(true);
            String msg = ResManager.loadKDString("是否确认退出？",
                    "ScheduleSpaceFormPlugin_5", "mmc-pfcs-formplugin");
            this.getView().showConfirm(msg,
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitSure", this));
        }
    }

    /**
     * @description 处理退出确认和切换页签时的保存确认
     * @param evt 参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // A No to the exit prompt does nothing, so the workspace stays open.
        if ("exitSure".equals(callBackId) && MessageBoxResult.Yes.equals(result)){
            this.getPageCache().put("sureClose","1");
            this.getView().close();
        }else if("tabCheck".equals(callBackId)) {
            // currTab is still the tab being left, because tabSelected reverted the selection
            // without updating it.
            String currTab = this.getPageCache().get("currTab");
            if (MessageBoxResult.No.equals(result)) {
                //点击了否，也就是不保存，所以重新刷新对应的动态表单
                String opkey = "tofresh";
                // Answering No discards the edits by refreshing the child: tabpageap1 uses
                // refresh, adjusttab uses torefresh and every other tab uses tofresh; activeTab
                // then moves on to toTab.
                if ("tabpageap1".equals(currTab)) {
                    opkey = "refresh";
                }else if("adjusttab".equals(currTab)) {
                    opkey = "torefresh";
                }
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("fromParam", "1");
                this.doChildOp(tabCacheKey.get(currTab), opkey, operateOption);
                this.activeTab();
            } else {
                // Answering Yes only saves the child, with save on tabpageap1 and tosave
                // elsewhere; activeTab is not called, so the view stays on the current tab.
                String opkey = "tosave";
                if ("tabpageap1".equals(currTab)) {
                    opkey = "save";
                }
                this.doChildOp(tabCacheKey.get(currTab), opkey, OperateOption.create());

            }
        }
    }

    private void activeTab() {
        // toTab is not cleared here; a blank value or a missing tab control leaves the active tab
        // as it was.
        String toTab = this.getPageCache().get("toTab");
        Tab tab = this.getControl("tabap");
        if (toTab != null && toTab.length() > 0 && tab != null) {
            this.getPageCache().put("currTab", toTab);
            tab.activeTab(toTab);
        }
    }

    private boolean checkHadNeedSaveData(String pageKey) {
        // A tab whose child form was never opened has no cached pageId and is treated as having
        // nothing to save.
        String pageid = this.getPageCache().get(pageKey);
        if (pageid != null && pageid.length() > 0) {
            IFormView childView = this.getView().getView(pageid);
            return SchedulePlanHelper.checkUnSaveData(childView, pageKey);
        }
        return false;
    }

    private void closeChildView(String key) {
        String pageid = this.getPageCache().get(key);
        // Keys without a cached pageId are skipped, so tabs that were never opened cause no error
        // on close.
        if (pageid != null && pageid.length() > 0) {
            IFormView childView = this.getView().getView(pageid);
            childView.close();
        }
    }

    /**
     * @description 在界面上嵌入页签对应的动态表单
     * @param formId 动态表单id
     * @param targetId 在当前界面上的目标元素id
     * @param pageCacheStr 页面缓存的key
     */
    private void showInContainerForm(String formId, String targetId, String pageCacheStr) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetId);
        //此处接收参数，用于接下来的排程
        String searchids = this.getPageCache().get("searchids");
        log.info(pageCacheStr + " 第一次打开页签获取searchids:" + searchids);
        // searchids and showManualSchedule are attached as custom params only when non-blank, so
        // the child receives them only when they hold a value.
        if (StringUtils.isNotBlank(searchids)) {
            formShowParameter.setCustomParam("searchids", searchids);
        }
        String showManualSchedule = this.getPageCache().get("showManualSchedule");
        if (StringUtils.isNotBlank(showManualSchedule)) {
            formShowParameter.setCustomParam("showManualSchedule", showManualSchedule);
        }
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        this.getView().showForm(formShowParameter);
        // Caching the new pageId is what makes tabSelected treat this tab as opened and refresh it
        // next time instead of opening it again.
        this.getPageCache().put(pageCacheStr, formShowParameter.getPageId());
    }

    /**
     * @description 展示基础资料界面
     * @param formId 基础资料标识
     * @param targetId 元素id
     * @param pageCacheStr 页面缓存关键字
     */
    private void showInContainerBasedataForm(String formId, String targetId, String pageCacheStr) {
        // Works like showInContainerForm but with a BaseShowParameter and without the search
        // params; it is used only for the page1 form.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetId);
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        this.getView().showForm(formShowParameter);
        this.getPageCache().put(pageCacheStr, formShowParameter.getPageId());
    }

    private void doChildFreshOp(String cachekey, String pageKey, String opKey) {
        // The cachekey flag allows only one refresh; it is set even when no child page exists,
        // which also suppresses every later refresh.
        String inited = this.getPageCache().get(cachekey);
        if (inited == null || inited.length() == 0) {
            String page3 = this.getPageCache().get(pageKey);
            if (page3 != null && page3.length() > 0) {
                IFormView childViw = this.getView().getView(page3);
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("fromParam", "1");
                childViw.invokeOperation(opKey, operateOption);
                this.getView().sendFormAction(childViw);
            }
            this.getPageCache().put(cachekey, "1");
        }
    }

    private void doChildOp(String pageKey, String opKey, OperateOption option) {
        // Does nothing when pageKey has no cached pageId; otherwise it runs opKey on the child and
        // pushes the resulting actions with this response.
        String page3 = this.getPageCache().get(pageKey);
        if (page3 != null && page3.length() > 0) {
            IFormView childViw = this.getView().getView(page3);
            childViw.invokeOperation(opKey, option);
            this.getView().sendFormAction(childViw);
        }
    }
}
