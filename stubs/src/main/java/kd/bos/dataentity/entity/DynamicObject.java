// Stand-in for the host platform (kd.bos): a record typed by the metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObject {
    private final DynamicObjectType type;
    // references hold a DynamicObject or, until first read, a Long id resolved against the store
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type.getProperty("id") != null) {
            values.put("id", 0L);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Raw stored values (host extra, used by the store). */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object link = get(name.substring(0, dot));
                return link instanceof DynamicObject ? ((DynamicObject)link).get(name.substring(dot + 1)) : null;
            }
            IDataEntityProperty ref = refOf(name);
            if (ref != null) {
                Object v = values.get(ref.getName());
                return v instanceof DynamicObject ? ((DynamicObject)v).getPkValue() : v == null ? 0L : v;
            }
            throw new IllegalArgumentException("unknown field " + name + " of " + type.getName());
        }
        Object v = values.get(name);
        if ("ref".equals(p.getFieldType()) && v instanceof Long) {
            v = MemoryStore.get().resolve(p.getRefEntity(), (Long)v);
            values.put(name, v);
        } else if ("entry".equals(p.getFieldType()) && v == null) {
            v = new DynamicObjectCollection(p.getItemType());
            values.put(name, v);
        }
        return v;
    }

    private IDataEntityProperty refOf(String name) {
        IDataEntityProperty p = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        return p != null && "ref".equals(p.getFieldType()) ? p : null;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject)get(name.substring(0, dot))).set(name.substring(dot + 1), value);
                return;
            }
            p = refOf(name);
            if (p == null) {
                throw new IllegalArgumentException("unknown field " + name + " of " + type.getName());
            }
        }
        values.put(p.getName(), convert(p, value));
    }

    private static Object convert(IDataEntityProperty p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getFieldType()) {
            case "ref":
                if (v instanceof DynamicObject) {
                    return v;
                }
                long id = toLong(v);
                return id == 0 ? null : (Object)id;
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
                rows.addAll((Collection<DynamicObject>)v);
                return rows;
            case "text":
                return String.valueOf(v);
            case "decimal":
                return toDecimal(v);
            case "integer":
            case "long":
                return toLong(v);
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            default:
                return v;
        }
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number)v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject)v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean)v ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : new BigDecimal(v.toString().trim()).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean)v;
        }
        if (v instanceof Number) {
            return ((Number)v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date)v;
        }
        if (v instanceof Number) {
            return new Date(((Number)v).longValue());
        }
        try {
            String s = v.toString().trim();
            String format = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return s.isEmpty() ? null : new SimpleDateFormat(format).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + v);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(v) : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int)toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
