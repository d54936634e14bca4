// Stand-in for the host platform (kd.bos): operation event args, cancellable.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends BeginOperationTransactionArgs {
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /**
     * Wraps every data entity, freshly on each call; the platform returns only entities that
     * passed validation.
     */
    public List<ExtendedDataEntity> getValidExtDataEntities() {
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (DynamicObject o : getDataEntities()) {
            list.add(new ExtendedDataEntity(o));
        }
        return list;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
