// Stand-in for the host platform (kd.bos): query filter evaluated in memory.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class QFilter {
    private final String field, op;
    private final Object value;
    // further filters with their connector ("and"/"or"), folded left to right
    private final List<Object[]> more = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String field, String op, Object value) {
        return and(new QFilter(field, op, value));
    }

    public QFilter and(QFilter f) {
        more.add(new Object[] {true, f});
        return this;
    }

    public QFilter or(String field, String op, Object value) {
        return or(new QFilter(field, op, value));
    }

    public QFilter or(QFilter f) {
        more.add(new Object[] {false, f});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Fields named by this filter and its parts (host extra). */
    public List<String> fields() {
        List<String> list = new ArrayList<>(Collections.singletonList(field));
        for (Object[] m : more) {
            list.addAll(((QFilter)m[1]).fields());
        }
        return list;
    }

    /** True when the record matches; bound maps an entry name to the joined row (host extra). */
    public boolean match(DynamicObject o, Map<String, DynamicObject> bound) {
        boolean r = cond(o, bound);
        for (Object[] m : more) {
            r = (Boolean)m[0] ? r && ((QFilter)m[1]).match(o, bound) : r || ((QFilter)m[1]).match(o, bound);
        }
        return r;
    }

    private boolean cond(DynamicObject o, Map<String, DynamicObject> bound) {
        List<Object> options = new ArrayList<>();
        if (value instanceof Collection) {
            options.addAll((Collection<?>)value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                options.add(Array.get(value, i));
            }
        } else {
            options.add(value);
        }
        // Every operator is treated as an equality test here: anything not starting with "not",
        // and not "!=" or "<>", matches when a value equals one of the options, so ">", "<", ">=",
        // "<=" and "like" match only equal values, unlike the platform, which compares them by
        // order or by pattern as SQL does.
        boolean not = op.startsWith("not") || op.equals("!=") || op.equals("<>");
        for (Object v : values(o, field, bound)) {
            boolean found = false;
            for (Object w : options) {
                found |= eq(v, w);
            }
            if (found != not) {
                return true;
            }
        }
        return false;
    }

    /** Values of a path through references and entries; a reference gives its id (host extra). */
    public static List<Object> values(DynamicObject o, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        collect(o, path.split("\\."), 0, bound, out);
        return out;
    }

    private static void collect(DynamicObject o, String[] parts, int i, Map<String, DynamicObject> bound,
        List<Object> out) {
        IDataEntityProperty p = o.getDynamicObjectType().getProperty(parts[i]);
        if (p != null && "entry".equals(p.getFieldType()) && i < parts.length - 1) {
            DynamicObject row = bound == null ? null : bound.get(p.getName());
            List<DynamicObject> rows = o.getDynamicObjectCollection(parts[i]);
            for (DynamicObject r : row != null ? Collections.singletonList(row) : rows) {
                collect(r, parts, i + 1, bound, out);
            }
            return;
        }
        Object v = o.get(parts[i]);
        if (i == parts.length - 1) {
            out.add(v instanceof DynamicObject ? ((DynamicObject)v).getPkValue() : v);
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject)v, parts, i + 1, bound, out);
        } else {
            out.add(null);
        }
    }

    /** Loose equality: numbers numerically, booleans by truth, null like 0 or blank. */
    public static boolean eq(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject)a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject)b).getPkValue() : b;
        if (a == null || b == null) {
            Object c = a == null ? b : a;
            return c == null || c.toString().trim().isEmpty() || "0".equals(c.toString()) || Boolean.FALSE.equals(c)
                || c instanceof Number && ((Number)c).doubleValue() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).getTime() == DynamicObject.toDate(b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }
}
