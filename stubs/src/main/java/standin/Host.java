// Stand-in for the platform's host program and the start: opens forms and lists from metadata, runs a
// script of user actions on them and prints, one line each, what the user would see.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.cache.AppCache;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Host {
    private static Host current;
    private final List<String> output = new ArrayList<>();
    private final List<FormView> views = new ArrayList<>();
    private FormView view;
    /** what answers the open confirm box */
    private Consumer<MessageBoxResult> confirmAnswer;
    private Path base = Paths.get(".");
    private int pages;
    /** the host's main page: the parent of the forms the user opens */
    private final FormView root;

    public Host() {
        current = this;
        Store.reset();
        Metadata main = Metadata.bare("bos_mainpage");
        root = new FormView(main, "root", parameter("bos_mainpage", main), new ArrayList<>());
        root.open(new DynamicObject(main.type));
    }

    public static Host get() {
        return current;
    }

    public static void print(String line) {
        if (current != null) {
            current.output.add(line);
        }
        System.out.println(line);
    }

    /** A text as one printed line: its line breaks become spaces. */
    public static String line(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s*\\r?\\n\\s*", " ");
    }

    public List<String> output() {
        return output;
    }

    /** The view the user works on. */
    public FormView view() {
        return view;
    }

    /** The answer to a confirm box goes to the plugin of that view that asked. */
    public void confirm(FormView source, ConfirmCallBackListener listener, String msg) {
        confirm(source, listener, msg, null);
    }

    /** The answer comes back with the custom value the box was shown with. */
    public void confirm(FormView source, ConfirmCallBackListener listener, String msg, String customValue) {
        confirmAnswer = listener == null ? result -> { } : result -> {
            AbstractFormPlugin target = source.plugins().stream().filter(p -> p.getClass() == listener.getPlugin().getClass())
                    .findFirst().orElse(listener.getPlugin());
            target.confirmCallBack(new MessageBoxClosedEvent(source, listener.getCallBackId(), result, customValue));
        };
        print("[confirm] " + line(msg));
    }

    /** An open view by its page id, or null. */
    public FormView view(String pageId) {
        return views.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    /**
     * A plugin opens a form from its view: the form's plugins come from its metadata; a bill
     * parameter opens its stored record, a list parameter the list of its entity on its records; a
     * form shown in a container of its parent leaves the user on the parent.
     */
    public void showForm(FormView parent, FormShowParameter p) {
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            showList(parent, (ListShowParameter) p);
            return;
        }
        Metadata meta = Metadata.of(p.getFormId());
        meta = meta != null ? meta : Metadata.bare(p.getFormId());
        p.setAppId(p.getAppId() != null ? p.getAppId() : meta.app);
        List<String> plugins = new ArrayList<>(meta.plugins);
        plugins.addAll(p.getCustPlugins());
        FormView v = new FormView(meta, "page" + (++pages), p, plugins);
        v.setParent(parent);
        show(v, p.getFormId());
        DynamicObject stored = p instanceof BillShowParameter ? Store.get().load(p.getFormId(), ((BillShowParameter) p).getPkId()) : null;
        v.open(stored != null ? stored : new DynamicObject(meta.type));
    }

    /** A list a plugin opens: its filter, or the records of its link query. */
    private void showList(FormView parent, ListShowParameter p) {
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (p.getLinkQueryPkIdCollection() != null) {
            List<Object> ids = new ArrayList<>();
            p.getLinkQueryPkIdCollection().forEach(pk -> ids.add(pk.getId()));
            filters.add(new QFilter("id", "in", ids));
        }
        p.setFormId("bos_list");
        p.setCustomParam("billFormId", p.getBillFormId());
        ListView v = new ListView(metadata(p.getBillFormId()), "page" + (++pages), p, filters);
        v.setParent(parent);
        show(v, "bos_list");
        v.open(null);
    }

    /**
     * Closes a view: beforeClosed fires (a plugin may stop the close); when the user closes it while a
     * changed field keeps its mark (and no plugin turned the check off), the user is asked first; then
     * the form it was opened from hears of it through its close callback.
     */
    public void close(FormView v, boolean byPlugin) {
        BeforeClosedEvent e = v.beforeClose();
        if (e.isCancel()) {
            return;
        }
        if (!byPlugin && e.isCheckDataChange()) {
            if (v.isDataChanged()) {
                confirmAnswer = result -> {
                    if (result == MessageBoxResult.Yes) {
                        finishClose(v);
                    }
                };
                print("[confirm] 检测到您有更改内容，是否不保存直接退出？");
                return;
            }
        }
        finishClose(v);
    }

    private void finishClose(FormView v) {
        views.remove(v);
        print("[closed] " + v.getFormShowParameter().getFormId() + (v.returnData() == null ? ""
                : " returned " + JSON.toJSONString(v.returnData(), (ValueFilter) (o, k, value) -> value instanceof DynamicObject ? Store.text(value) : value)));
        FormView parent = (FormView) v.getParentView();
        if (view == v) {
            view = parent != null && views.contains(parent) ? parent : views.isEmpty() ? null : views.get(views.size() - 1);
        }
        CloseCallBack callBack = v.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.closedCallBack(callBack, v.returnData());
        }
    }

    public static void main(String[] args) throws IOException {
        new Host().runScript(Paths.get(args[0]));
    }

    public void runScript(Path script) throws IOException {
        base = script.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                run(line);
            }
        }
    }

    /** Runs one user action; what goes wrong is printed as the user would see it. */
    public void run(String line) {
        try {
            exec(line.trim().split("\\s+"));
        } catch (RuntimeException | IOException e) {
            print("[exception] " + e);
        }
    }

    private void exec(String[] a) throws IOException {
        switch (a[0]) {
            case "data":
                Path file = base.resolve(a[1]);
                Store.get().seed(JSON.parseObject(Files.readString(Files.exists(file) ? file : Paths.get(a[1]))));
                break;
            case "open":
                open(a);
                break;
            case "list":
                list(a);
                break;
            case "view":
                view = views.stream().filter(v -> v.getPageId().equals(a[1]) || v.getFormShowParameter().getFormId().equals(a[1]))
                        .reduce((x, y) -> y).orElseThrow(() -> new IllegalArgumentException("no open view " + a[1]));
                break;
            case "set":
                view.userSet(a[1], a[2], a.length > 3 ? Integer.valueOf(a[3]) : null);
                break;
            case "op":
                OperateOption option = OperateOption.create();
                for (int i = 2; i < a.length; i++) {
                    option.setVariableValue(a[i].split("=", 2)[0], a[i].split("=", 2)[1]);
                }
                view.invokeOperation(a[1], option);
                break;
            case "f7":
                view.f7(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 0, a.length > 3 ? a[3] : null);
                break;
            case "row":
                int[] rows = Arrays.stream(a[2].split(",")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
                if (view instanceof ListView) {
                    ((ListView) view).select(rows);
                } else {
                    view.selectRows(a[1], rows);
                }
                break;
            case "confirm":
                answer(a[1]);
                break;
            case "progress":
                view.progress(a[1]);
                break;
            case "appcache":
                AppCache.get(a[1]).put(a[2], JSON.parse(String.join(" ", Arrays.copyOfRange(a, 3, a.length))));
                break;
            case "click":
                view.click(a[1]);
                break;
            case "node":
                view.node(a[1], a[2]);
                break;
            case "close":
                if (a.length > 1) {
                    view.returnDataToParent(JSON.parse(String.join(" ", Arrays.copyOfRange(a, 1, a.length))));
                }
                close(view, false);
                break;
            case "show":
                if (a.length == 1) {
                    view.show(null);
                }
                for (int i = 1; i < a.length; i++) {
                    view.show(a[i]);
                }
                break;
            case "store":
                store(a);
                break;
            case "item":
                view.itemClick(a[1], a[2]);
                break;
            case "tab":
                if (view.isEnabled(a[2])) {
                    view.selectTab(a[1], a[2]);
                }
                break;
            case "search":
                search(a);
                break;
            case "import":
                importRows(base.resolve(a[1]));
                break;
            case "cell":
                view.cell(a[1], Integer.parseInt(a[2]), a[3]);
                break;
            case "dbl":
                view.doubleClick(a[1], Integer.parseInt(a[2]), a.length > 3 ? a[3] : null);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    private static Metadata metadata(String id) {
        Metadata meta = Metadata.of(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return meta;
    }

    private FormShowParameter parameter(String formId, Metadata meta) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setAppId(meta.app);
        return p;
    }

    private void show(FormView v, String formId) {
        views.add(v);
        if (v.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) {
            view = v;
        }
        v.getFormShowParameter().setPageId(v.getPageId());
        FormShowParameter p = v.getFormShowParameter();
        String target = p.getOpenStyle().getTargetKey() == null ? "" : " in " + p.getOpenStyle().getTargetKey();
        BillShowParameter b = p instanceof BillShowParameter ? (BillShowParameter) p : null;
        String bill = b == null ? "" : " pk=" + b.getPkId() + (b.getStatus() == null ? "" : " " + b.getStatus());
        print("[form] opened " + formId + " " + v.getPageId() + " " + p.getOpenStyle().getShowType() + target + bill + " "
                + p.getCustomParams());
    }

    /**
     * open formId [pk=id] [parent=pageId] [k=v ...]: a stored record, or new data, opened from the
     * main page or from an open view; "k:int=v" gives a whole number, "k:text=v" the text as it is
     * (JSON too).
     */
    private void open(String[] a) {
        Metadata meta = metadata(a[1]);
        FormShowParameter p = parameter(a[1], meta);
        DynamicObject data = null;
        FormView parent = root;
        for (int i = 2; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            if ("pk".equals(kv[0])) {
                data = Store.get().load(meta.type.getName(), Long.valueOf(kv[1]));
            } else if ("parent".equals(kv[0])) {
                parent = view(kv[1]);
                if (parent == null) {
                    throw new IllegalArgumentException("no open view " + kv[1]);
                }
            } else if (kv[0].endsWith(":int")) {
                p.setCustomParam(kv[0].substring(0, kv[0].length() - 4), Integer.valueOf(kv[1]));
            } else if (kv[0].endsWith(":text")) {
                p.setCustomParam(kv[0].substring(0, kv[0].length() - 5), kv[1]);
            } else {
                p.setCustomParam(kv[0], kv[1].startsWith("[") || kv[1].startsWith("{") ? JSON.parse(kv[1], Feature.OrderedField) : kv[1]);
            }
        }
        FormView v = new FormView(meta, "page" + (++pages), p, meta.plugins);
        v.setParent(parent);
        show(v, a[1]);
        v.open(data != null ? data : new DynamicObject(meta.type));
    }

    /**
     * list entity [field=value ...]: the choices of the filter panel become the list's filters
     * ("a,b": either); a name that is no field of the entity is a custom parameter.
     */
    private void list(String[] a) {
        Metadata meta = metadata(a[1]);
        List<QFilter> filters = new ArrayList<>();
        FormShowParameter p = parameter("bos_list", meta);
        for (int i = 2; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            if (!meta.type.has(kv[0].split("\\.")[0])) {
                p.setCustomParam(kv[0], kv[1]);
            } else if (kv[1].contains(",")) {
                filters.add(new QFilter(kv[0], "in", Arrays.asList(kv[1].split(","))));
            } else {
                filters.add(new QFilter(kv[0], "=", kv[1]));
            }
        }
        p.setCustomParam("billFormId", a[1]);
        ListView v = new ListView(meta, "page" + (++pages), p, filters);
        v.setParent(root);
        show(v, "bos_list");
        v.open(null);
    }

    private void answer(String word) {
        if (confirmAnswer == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        Consumer<MessageBoxResult> answer = confirmAnswer;
        confirmAnswer = null;
        answer.accept("yes".equalsIgnoreCase(word) || "ok".equalsIgnoreCase(word) ? MessageBoxResult.Yes : MessageBoxResult.No);
    }

    /** store entity [field,...]: the stored rows. */
    private void store(String[] a) {
        for (Object id : new ArrayList<>(Store.get().rows(a[1]).keySet())) {
            DynamicObject o = Store.get().load(a[1], id);
            List<String> fields = new ArrayList<>();
            if (a.length > 2) {
                fields.addAll(Arrays.asList(a[2].split(",")));
            } else {
                for (DynamicProperty p : o.getDataEntityType().properties().values()) {
                    if (!"entry".equals(p.kind()) && !"id".equals(p.getName())) {
                        fields.add(p.getName());
                    }
                }
            }
            StringBuilder sb = new StringBuilder("[store] " + a[1] + " " + id + ":");
            fields.forEach(f -> sb.append(' ').append(f).append('=').append(Store.text(o.get(f))));
            print(sb.toString());
        }
    }

    /**
     * search key [field=value ...]: the user searches in a filter panel with these conditions; search
     * key text: the user types the text into a search box and presses Enter.
     */
    private void search(String[] a) {
        if (view.getControl(a[1]) instanceof Search) {
            view.search(a[1], String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
            return;
        }
        ListFilterParameter conditions = new ListFilterParameter();
        for (int i = 2; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            conditions.getQFilters().add(new QFilter(kv[0], "=", kv[1]));
        }
        FilterContainer panel = view.getControl(a[1]);
        panel.search(new SearchClickEvent(panel, conditions, new ArrayList<>()));
    }

    /**
     * import file.json: the rows of the file go into the BillFormId of the open import form, through
     * the ImportPlugin its parameters name; then they are saved.
     */
    private void importRows(Path file) throws IOException {
        FormShowParameter p = view.getFormShowParameter();
        String entity = (String) p.getCustomParam("BillFormId");
        List<ImportBillData> rows = new ArrayList<>();
        for (Object row : JSON.parseArray(Files.readString(file))) {
            rows.add(new ImportBillData((JSONObject) row));
        }
        try {
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName((String) p.getCustomParam("ImportPlugin")).getDeclaredConstructor().newInstance();
            plugin.importRows(new ImportContext((String) p.getCustomParam("ListName")), rows);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        JSONObject seed = new JSONObject();
        JSONArray data = new JSONArray();
        rows.forEach(r -> data.add(r.getData()));
        seed.put(entity, data);
        List<Object> before = new ArrayList<>(Store.get().rows(entity).keySet());
        Store.get().seed(seed);
        List<Object> ids = new ArrayList<>(Store.get().rows(entity).keySet());
        ids.removeAll(before);
        print("[saved] " + entity + " " + ids);
    }
}
