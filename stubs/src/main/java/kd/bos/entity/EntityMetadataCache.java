// Stand-in for the host platform (kd.bos): entity types and operation bindings read from metadata.json.
package kd.bos.entity;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static JSONObject meta;
    private static final Map<String, DynamicObjectType> types = new HashMap<>();

    private static synchronized JSONObject meta() {
        if (meta == null) {
            // system property metadata.file overrides the classpath resource
            String file = System.getProperty("metadata.file");
            try (InputStream in = file != null ? Files.newInputStream(Paths.get(file))
                : EntityMetadataCache.class.getResourceAsStream("/metadata.json")) {
                meta = JSON.parseObject(in, JSONObject.class);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read metadata: " + e.getMessage(), e);
            }
        }
        return meta;
    }

    private static JSONObject entity(String entity) {
        JSONObject e = meta().getJSONObject(entity);
        if (e == null) {
            throw new KDBizException("unknown entity " + entity);
        }
        return e;
    }

    /** The type of an entity, or of the rows of an entry for "entity.entry". */
    public static synchronized DynamicObjectType getDataEntityType(String entity) {
        DynamicObjectType t = types.get(entity);
        if (t == null) {
            int dot = entity.indexOf('.');
            if (dot < 0) {
                t = build(entity, entity(entity).getJSONObject("fields"), false);
            } else {
                IDataEntityProperty p = getDataEntityType(entity.substring(0, dot)).getProperty(entity.substring(dot + 1));
                if (p == null || p.getItemType() == null) {
                    throw new KDBizException("unknown entry " + entity);
                }
                t = p.getItemType();
            }
            types.put(entity, t);
        }
        return t;
    }

    private static DynamicObjectType build(String name, JSONObject fields, boolean entry) {
        DynamicObjectType t = new DynamicObjectType(name).addProperty("id", "long", null, null);
        if (entry) {
            t.addProperty("seq", "integer", null, null);
        }
        for (String f : fields.keySet()) {
            Object def = fields.get(f);
            if (def instanceof JSONObject && ((JSONObject)def).containsKey("entry")) {
                t.addProperty(f, "entry", null, build(f, ((JSONObject)def).getJSONObject("entry"), true));
            } else if (def instanceof JSONObject) {
                t.addProperty(f, "ref", ((JSONObject)def).getString("ref"), null);
            } else {
                t.addProperty(f, String.valueOf(def), null, null);
            }
        }
        return t;
    }

    /** Plug-in class names bound to (entity, key); null when the key is not listed. */
    public static List<String> getOperationPlugins(String entity, String key) {
        JSONObject ops = entity(entity).getJSONObject("operations");
        return ops == null || !ops.containsKey(key) ? null : ops.getJSONArray(key).toJavaList(String.class);
    }
}
