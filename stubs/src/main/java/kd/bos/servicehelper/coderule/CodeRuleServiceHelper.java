// Stand-in for the host platform (kd.bos): numbering rules.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> counters = new HashMap<>();

    /** Next number of the entity: its name without prefix, upper case, and a counter above its records. */
    public static synchronized String getNumber(String entity, DynamicObject obj, String org) {
        int n = Math.max(counters.getOrDefault(entity, 0), MemoryStore.get().records(entity).size()) + 1;
        counters.put(entity, n);
        return String.format("%s-%05d", entity.substring(entity.indexOf('_') + 1).toUpperCase(), n);
    }
}
