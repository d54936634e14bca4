// Stand-in for the host platform (kd.bos): grouping of a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {
    private final List<DynamicObject> rows;
    private final String[] fields;
    private String countAlias;

    GroupbyDataSet(List<DynamicObject> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public GroupbyDataSet count(String alias) {
        countAlias = alias;
        return this;
    }

    /** One row per distinct key: the group fields and the count. */
    public DataSet finish() {
        Map<List<Object>, Integer> counts = new LinkedHashMap<>();
        for (DynamicObject r : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(r.get(f));
            }
            counts.merge(key, 1, Integer::sum);
        }
        DynamicObjectType t = new DynamicObjectType("group");
        for (String f : fields) {
            t.addProperty(f, "any", null, null);
        }
        t.addProperty(countAlias, "any", null, null);
        List<DynamicObject> out = new ArrayList<>();
        for (Map.Entry<List<Object>, Integer> e : counts.entrySet()) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < fields.length; i++) {
                o.set(fields[i], e.getKey().get(i));
            }
            o.set(countAlias, e.getValue());
            out.add(o);
        }
        return new DataSet(out);
    }
}
