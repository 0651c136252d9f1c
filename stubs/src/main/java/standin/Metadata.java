// Stand-in for the platform's designer metadata: reads src/main/resources/metadata/<id>.json, the
// fields, entries, controls, operations and plugins of one form or entity.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;

public final class Metadata {
    private static final Map<String, Metadata> CACHE = new HashMap<>();

    public final String id;
    public final String caption;
    public final String app;
    public final DynamicObjectType type;
    public final List<String> plugins;
    public final List<String> listPlugins;
    public final Map<String, String> controls;
    /** the list's main org field, whose filter-panel choice getSelectedMainOrgIds gives */
    public final String mainOrg;
    /** the fields of the list's filter panel */
    public final List<String> filters;
    /** the prefix of the numbers the entity's code rule gives */
    public final String codeRule;
    private final JSONObject operations;
    /** per entry: the rows new data has ("defaultRows") */
    public final Map<String, Integer> defaultRows = new HashMap<>();
    /** the header references new data fills with the current user ({"ref": ..., "default": "currentuser"}) */
    public final List<String> currentUserFields = new ArrayList<>();
    /** the header dates new data fills with today ({"type": "date", "default": "today"}) */
    public final List<String> todayFields = new ArrayList<>();
    /** table name: "" for the entity's own table, else the entry whose table it is */
    private final Map<String, String> tables = new HashMap<>();

    private Metadata(JSONObject json) {
        id = json.getString("id");
        caption = json.getString("caption");
        app = json.containsKey("app") ? json.getString("app") : id.substring(0, id.indexOf('_'));
        plugins = list(json, "plugins");
        listPlugins = list(json, "listPlugins");
        controls = json.containsKey("controls") ? json.getObject("controls", Map.class) : Collections.emptyMap();
        operations = json.containsKey("operations") ? json.getJSONObject("operations") : new JSONObject();
        mainOrg = json.getString("mainOrg");
        filters = list(json, "filters");
        codeRule = json.getString("codeRule");
        // a form that edits an entity of another id holds that entity's data
        type = json.containsKey("entity") ? of(json.getString("entity")).type : new MainEntityType(id, false);
        addFields(type, json.getJSONObject("fields"));
        mustInput(type, json);
        addEntries(type, json.getJSONObject("entries"));
        addTables(json, "");
        addNewDataDefaults(json);
    }

    /** The entries of a type; an entry's rows may hold entries of their own. */
    private static void addEntries(DynamicObjectType type, JSONObject entries) {
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType item = new EntryType(key, false);
                addFields(item, entries.getJSONObject(key).getJSONObject("fields"));
                mustInput(item, entries.getJSONObject(key));
                addEntries(item, entries.getJSONObject(key).getJSONObject("entries"));
                type.addEntry(key, item);
            }
        }
    }

    private static List<String> list(JSONObject json, String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : Collections.emptyList();
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if (f.getValue() instanceof JSONObject && ((JSONObject) f.getValue()).containsKey("ref")) {
                type.add(new BasedataProp(name, "ref", ((JSONObject) f.getValue()).getString("ref")));
                continue;
            }
            if (f.getValue() instanceof JSONObject && ((JSONObject) f.getValue()).containsKey("type")) {
                FieldProp field = new FieldProp(name, ((JSONObject) f.getValue()).getString("type"), null);
                Object value = ((JSONObject) f.getValue()).get("default");
                field.defaultValue("today".equals(value) ? null : value);
                type.add(field);
                continue;
            }
            if (f.getValue() instanceof JSONObject) {
                JSONObject spec = (JSONObject) f.getValue();
                ComboProp combo = new ComboProp(name, spec.getJSONObject("combo"));
                if (spec.containsKey("default")) {
                    combo.defaultValue(spec.get("default"));
                }
                type.add(combo);
                continue;
            }
            String spec = f.getValue().toString();
            int colon = spec.indexOf(':');
            String kind = colon < 0 ? spec : spec.substring(0, colon);
            String target = colon < 0 ? null : spec.substring(colon + 1);
            DynamicProperty p = "ref".equals(kind) || "itemclass".equals(kind) ? new BasedataProp(name, kind, target)
                    : "refs".equals(kind) ? new DynamicProperty(name, kind, target) : new FieldProp(name, kind, target);
            if ("refs".equals(kind)) {
                DynamicObjectType row = new DynamicObjectType(name, false);
                row.add(new DynamicProperty("fbasedataid", "ref", p.target()));
                p.itemType(row);
            }
            type.add(p);
        }
    }

    /** The fields a form or entry names under "mustInput" must be filled in. */
    private static void mustInput(DynamicObjectType type, JSONObject json) {
        for (String name : list(json, "mustInput")) {
            type.property(name).mustInput(true);
        }
    }

    /** A form of the platform's own, which has no metadata file; the import form has a title. */
    public static Metadata bare(String id) {
        JSONObject json = new JSONObject();
        json.put("id", id);
        if ("bos_importstart".equals(id)) {
            json.put("controls", Collections.singletonMap("title", "Label"));
        }
        return new Metadata(json);
    }

    /** The metadata of a form or entity, or null when no file defines it. */
    public static synchronized Metadata of(String id) {
        if (!CACHE.containsKey(id)) {
            Metadata m = null;
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
                if (in != null) {
                    m = new Metadata(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, m);
        }
        return CACHE.get(id);
    }

    /** The kind of an operation ("save", "delete", "newentry", "deleteentry", "refresh", "donothing"). */
    public String operationType(String key) {
        Object op = operations.get(key);
        return op instanceof JSONObject ? ((JSONObject) op).getString("type") : (String) op;
    }

    /** The entry an entry operation works on. */
    public String operationEntry(String key) {
        Object op = operations.get(key);
        return op instanceof JSONObject ? ((JSONObject) op).getString("entry") : null;
    }

    /** The operation plugins an operation of the entity runs. */
    public List<String> operationPlugins(String key) {
        Object op = operations.get(key);
        return op instanceof JSONObject && ((JSONObject) op).containsKey("plugins") ? list((JSONObject) op, "plugins") : Collections.emptyList();
    }

    private void addTables(JSONObject json, String entry) {
        if (json.containsKey("table")) {
            tables.put(json.getString("table").toLowerCase(), entry);
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.keySet().forEach(key -> addTables(entries.getJSONObject(key), key));
        }
    }

    /** Whose table it is: "" the entity's own, an entry's key, or null when neither. */
    public String tableOwner(String table) {
        return tables.get(table.toLowerCase());
    }

    private void addNewDataDefaults(JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((name, spec) -> {
                if (spec instanceof JSONObject && "currentuser".equals(((JSONObject) spec).getString("default"))) {
                    currentUserFields.add(name);
                }
                if (spec instanceof JSONObject && "today".equals(((JSONObject) spec).getString("default"))) {
                    todayFields.add(name);
                }
            });
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.keySet().stream().filter(key -> entries.getJSONObject(key).containsKey("defaultRows"))
                    .forEach(key -> defaultRows.put(key, entries.getJSONObject(key).getIntValue("defaultRows")));
        }
    }
}
