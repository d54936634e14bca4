// Stand-in for the host platform (kd.bos): in-memory record store.
package kd.bos.orm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MemoryStore {
    private static final MemoryStore INSTANCE = new MemoryStore();
    // entity -> id -> record, references kept as ids
    private final Map<String, Map<Long, DynamicObject>> data = new LinkedHashMap<>();
    private long maxId;

    public static MemoryStore get() {
        return INSTANCE;
    }

    public void clear() {
        data.clear();
        maxId = 0;
    }

    private Map<Long, DynamicObject> table(String entity) {
        return data.getOrDefault(entity, new LinkedHashMap<>());
    }

    // deep copy; into the store references become ids
    private static DynamicObject copy(DynamicObject src, boolean in) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection)v) {
                    rows.add(copy(row, in));
                }
                continue;
            } else if (v instanceof DynamicObject && in) {
                long id = DynamicObject.toLong(v);
                v = id == 0 ? null : id;
            } else if (v instanceof Date) {
                v = new Date(((Date)v).getTime());
            }
            c.values().put(e.getKey(), v);
        }
        return c;
    }

    /** Copies of every record of an entity (host extra). */
    public List<DynamicObject> records(String entity) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            list.add(copy(o, false));
        }
        return list;
    }

    /** A copy of the record (for "entity.entry" the entry row) with that id; unknown: an object holding only the id. */
    public DynamicObject resolve(String entity, long id) {
        int dot = entity.indexOf('.');
        DynamicObject found = dot < 0 ? table(entity).get(id) : null;
        for (DynamicObject o : dot < 0 ? new ArrayList<DynamicObject>() : table(entity.substring(0, dot)).values()) {
            found = found != null ? found : findRow(o, entity.substring(dot + 1), id);
        }
        if (found != null) {
            return copy(found, false);
        }
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static DynamicObject findRow(DynamicObject o, String entry, long id) {
        for (Object v : o.values().values()) {
            for (DynamicObject row : v instanceof DynamicObjectCollection ? (DynamicObjectCollection)v
                : new ArrayList<DynamicObject>()) {
                DynamicObject r = entry.equals(row.getDynamicObjectType().getName()) && row.getLong("id") == id ? row
                    : findRow(row, entry, id);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    public synchronized long genId() {
        return ++maxId;
    }

    // note: raise maxId above the ids of o; else give ids to new records and rows and number the rows
    private void assignIds(DynamicObject o, boolean note) {
        if (note) {
            maxId = Math.max(maxId, o.getLong("id"));
        } else if (o.getLong("id") == 0) {
            o.set("id", genId());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection)v) {
                    if (!note && row.getDynamicObjectType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    assignIds(row, note);
                }
            }
        }
    }

    /** Saves records (new ones and new rows get ids) and returns them. */
    public synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            assignIds(o, true);
        }
        for (DynamicObject o : objs) {
            assignIds(o, false);
            String entity = o.getDynamicObjectType().getName();
            data.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(o.getLong("id"), copy(o, true));
        }
        return objs;
    }

    public synchronized boolean remove(String entity, Object id) {
        return table(entity).remove(DynamicObject.toLong(id)) != null;
    }

    /** Adds the records of a data-file JSON. */
    public void loadJson(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : all.keySet()) {
            List<DynamicObject> list = new ArrayList<>();
            for (Object rec : all.getJSONArray(entity)) {
                list.add(fromMap(EntityMetadataCache.getDataEntityType(entity), (Map<String, Object>)rec, false));
            }
            save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A record from JSON-like values (host extra): a reference may be an id, {"id": ..} or {"number": ..};
     * lenient skips keys that are no field.
     */
    public DynamicObject fromMap(DynamicObjectType type, Map<String, Object> map, boolean lenient) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p != null && "entry".equals(p.getFieldType()) && v != null) {
                for (Object row : (List<Object>)v) {
                    o.getDynamicObjectCollection(p.getName()).add(fromMap(p.getItemType(), (Map<String, Object>)row,
                        lenient));
                }
                continue;
            }
            if (p != null && "ref".equals(p.getFieldType()) && v instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>)v;
                v = ref.get("id");
                for (DynamicObject r : v != null ? new ArrayList<DynamicObject>() : records(p.getRefEntity())) {
                    v = v == null && String.valueOf(ref.get("number")).equals(r.getString("number")) ? r.getPkValue() : v;
                }
            }
            if (!lenient || p != null) {
                o.set(e.getKey(), v);
            }
        }
        return o;
    }

    public synchronized String toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : data.entrySet()) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject o : e.getValue().values()) {
                list.add(toMap(o));
            }
            out.put(e.getKey(), list);
        }
        return JSON.toJSONString(out, SerializerFeature.PrettyFormat);
    }

    private static Object toMap(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection)v) {
                rows.add(toMap(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject)v).values().entrySet()) {
                if (e.getValue() != null) {
                    m.put(e.getKey(), toMap(e.getValue()));
                }
            }
            return m;
        }
        return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(v) : v;
    }
}
