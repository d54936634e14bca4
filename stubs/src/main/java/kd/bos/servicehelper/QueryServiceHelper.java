// Stand-in for the host platform (kd.bos): flat queries over the store (entries joined row by row).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** Rows keyed by selector text or alias ("a", "a.b", "entry.field", "x alias"). */
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
        return query(entity, selectors, filters, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy) {
        List<DynamicObject> records = MemoryStore.get().records(entity);
        // Records are sorted ascending by one field path, and the whole trimmed orderBy text is
        // taken as that path, so text such as "number desc" or a comma list is not read as the
        // platform reads its order-by clause; entry rows keep their stored order, and algoKey is
        // ignored, unlike the platform, which passes it on with the query.
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // records in the order of a header field
            records.sort(Comparator.comparing(o -> (Comparable)QFilter.values(o, orderBy.trim(), null).get(0),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String sel : selectors.split(",")) {
            String[] words = sel.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                String alias = words[words.length - 1];
                columns.add(new String[] {words[0], alias});
                paths.add(words[0]);
                if (rowType.getProperty(alias) == null) {
                    rowType.addProperty(alias, "any", null, null);
                }
            }
        }
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                paths.addAll(f.fields());
            }
        }
        // entries named by a selector or filter are joined: one row per entry row
        Set<String> entries = new LinkedHashSet<>();
        for (String p : paths) {
            IDataEntityProperty prop = entityType.getProperty(p.split("\\.")[0]);
            if (prop != null && "entry".equals(prop.getFieldType()) && p.contains(".")) {
                entries.add(prop.getName());
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (DynamicObject o : records) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (String e : entries) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> c : combos) {
                    for (DynamicObject row : o.getDynamicObjectCollection(e)) {
                        Map<String, DynamicObject> m = new HashMap<>(c);
                        m.put(e, row);
                        next.add(m);
                    }
                    if (o.getDynamicObjectCollection(e).isEmpty()) {
                        next.add(c);
                    }
                }
                combos = next;
            }
            for (Map<String, DynamicObject> c : combos) {
                if (!BusinessDataServiceHelper.matches(o, filters, c)) {
                    continue;
                }
                DynamicObject r = new DynamicObject(rowType);
                for (String[] col : columns) {
                    List<Object> vals = QFilter.values(o, col[0], c);
                    r.set(col[1], vals.isEmpty() ? null : vals.get(0));
                }
                out.add(r);
            }
        }
        return out;
    }

    public static DynamicObject queryOne(String entity, String selectors, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectors, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows as a DataSet, records ordered by the orderBy field when given. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectors, QFilter[] filters,
        String orderBy) {
        return new DataSet(query(entity, selectors, filters, orderBy));
    }
}
