// Stand-in for the host platform (kd.bos): a field of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    /** text, decimal, integer, boolean, date, ref, entry (host extras: long for ids, any for query columns). */
    String getFieldType();

    String getRefEntity();

    DynamicObjectType getItemType();
}
