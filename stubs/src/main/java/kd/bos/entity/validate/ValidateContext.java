// Stand-in for the host platform (kd.bos): what a validator knows of its operation.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ValidateContext {
    private final DynamicObjectType billEntityType;

    public ValidateContext(DynamicObjectType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public DynamicObjectType getBillEntityType() {
        return billEntityType;
    }
}
