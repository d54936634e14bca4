// Stand-in for the shared library kd.scm.common: select-field lists from the metadata.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** The boolean withId: true also lists the implicit id field, false leaves it out. */
public class DynamicObjectUtil {
    public static String getSelectfields(String entity, boolean withId) {
        return String.join(",", fields(EntityMetadataCache.getDataEntityType(entity), "", withId));
    }

    public static String getEntrySelectfields(String selectors, String entity, String entry, boolean withId) {
        DynamicObjectType rowType = EntityMetadataCache.getDataEntityType(entity).getProperty(entry).getItemType();
        List<String> list = fields(rowType, entry + ".", withId);
        return list.isEmpty() ? selectors : selectors + "," + String.join(",", list);
    }

    // plain fields of a type (entries left out), each with the prefix
    private static List<String> fields(DynamicObjectType type, String prefix, boolean withId) {
        List<String> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!"entry".equals(p.getFieldType()) && (withId || !"id".equals(p.getName()))) {
                list.add(prefix + p.getName());
            }
        }
        return list;
    }
}
