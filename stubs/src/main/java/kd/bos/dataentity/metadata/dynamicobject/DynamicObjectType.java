// Stand-in for the host platform (kd.bos): entity type built from the metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection props = new DataEntityPropertyCollection();
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Adds a field (host extra); ref names an entity, item is an entry's row type. */
    public DynamicObjectType addProperty(String name, String fieldType, String ref, DynamicObjectType item) {
        Prop p = new Prop(name, fieldType, ref, item);
        props.add(p);
        byName.put(name, p);
        return this;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return props;
    }

    public IDataEntityProperty getProperty(String name) {
        return byName.get(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return byName;
    }

    static class Prop implements IDataEntityProperty {
        final String name, type, ref;
        final DynamicObjectType item;

        Prop(String name, String type, String ref, DynamicObjectType item) {
            this.name = name;
            this.type = type;
            this.ref = ref;
            this.item = item;
        }

        public String getName() {
            return name;
        }

        public String getFieldType() {
            return type;
        }

        public String getRefEntity() {
            return ref;
        }

        public DynamicObjectType getItemType() {
            return item;
        }
    }
}
