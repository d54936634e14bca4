// Stand-in for the host platform (kd.bos): base of validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private ValidateContext context;
    private final Set<String> propertys = new HashSet<>();
    // (record, message) pairs
    private final List<Object[]> errors = new ArrayList<>();

    /** Called by the engine before validate (host extra). */
    public void init(ExtendedDataEntity[] dataEntities, OperateOption option, ValidateContext context) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.context = context;
        errors.clear();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return context;
    }

    public Set<String> preparePropertys() {
        return propertys;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new Object[] {entity, message});
    }

    /** Errors added by the last run (host extra). */
    public List<Object[]> getErrors() {
        return errors;
    }

    public abstract void validate();
}
