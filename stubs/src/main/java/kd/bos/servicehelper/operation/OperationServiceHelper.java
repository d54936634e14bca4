// Stand-in for the host platform (kd.bos): the operation engine running bound plug-ins and validators.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs an operation on in-memory records: it creates the operation's plug-ins by class name, lets
 * them add validators, drops each record a validator reports, then fires the before, begin, end
 * and after events around the store work of the standard keys and lists the ids that passed.
 * Messages gather in the result, which fails once it holds any.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String key, String entity, Object[] ids, OperateOption option) {
        return executeOperate(key, entity, load(entity, ids), option);
    }

    public static OperationResult executeOperate(String key, String entity, DynamicObject[] records,
        OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = EntityMetadataCache.getOperationPlugins(entity, key);
        if (names == null) {
            return finish(result, null, "operation " + key + " is not defined for " + entity);
        } else if (records.length == 0) {
            return result;
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : names) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn)Class.forName(name).newInstance();
                p.init(type, opt);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(records);
        plugins.forEach(p -> p.onAddValidators(add));
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(records));
        try {
            for (AbstractValidator v : add.getValidators()) {
                if (!valid.isEmpty()) {
                    validate(v, valid, opt, type, result);
                }
            }
        } catch (KDBizException e) {
            return finish(result, null, e.getMessage());
        }
        if (valid.isEmpty()) {
            return finish(result, null, null);
        }
        DynamicObject[] data = valid.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(key, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                String message = before.getCancelMessage();
                return finish(result, null, message == null ? "operation " + key + " cancelled" : message);
            }
        }
        // The begin and end events only bracket ownWork and no transaction is opened here, so a
        // plug-in that throws in the end or after event leaves the store already changed.
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, data);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        ownWork(key, entity, type, data);
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, data);
        plugins.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(key, data);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        for (DynamicObject o : data) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return finish(result, null, null);
    }

    // the host's own work of the standard keys
    private static void ownWork(String key, String entity, DynamicObjectType type, DynamicObject[] data) {
        String status = type.getProperty("billstatus") != null ? "billstatus" : "status";
        // Submit writes B and audit writes C, the SUBMIT and AUDIT values of BillStatusEnum, into
        // billstatus when the type has that field, otherwise into status.
        if ("submit".equals(key) || "audit".equals(key)) {
            for (DynamicObject o : data) {
                o.set(status, "submit".equals(key) ? "B" : "C");
            }
        }
        if ("save".equals(key) || "submit".equals(key) || "audit".equals(key)) {
            MemoryStore.get().save(data);
        } else if ("delete".equals(key)) {
            for (DynamicObject o : data) {
                MemoryStore.get().remove(entity, o.getPkValue());
            }
        } else if ("soldpublish".equals(key)) {
            // publishing to the mall: no mall here, it only prints what it was asked to publish
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : data) {
                ids.add(o.getPkValue());
            }
            System.out.println("soldpublish " + entity + " " + ids);
        }
    }

    /** Runs one validator over the records with those ids, as an operation would (host extra). */
    public static OperationResult executeValidate(String entity, AbstractValidator validator, Object[] ids,
        OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> records = new ArrayList<>(Arrays.asList(load(entity, ids)));
        if (records.isEmpty()) {
            return result;
        }
        try {
            validate(validator, records, option == null ? OperateOption.create() : option,
                EntityMetadataCache.getDataEntityType(entity), result);
        } catch (KDBizException e) {
            return finish(result, null, e.getMessage());
        }
        for (DynamicObject o : records) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return finish(result, null, null);
    }

    private static DynamicObject[] load(String entity, Object[] ids) {
        List<DynamicObject> list = new ArrayList<>();
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "", new QFilter("id", "in", ids).toArray());
        for (Object id : ids) {
            for (DynamicObject o : found) {
                if (QFilter.eq(o.getPkValue(), id) && !list.contains(o)) {
                    list.add(o);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    // runs a validator; each record with an error leaves the list
    private static void validate(AbstractValidator v, List<DynamicObject> records, OperateOption option,
        DynamicObjectType type, OperationResult result) {
        ExtendedDataEntity[] ext = new ExtendedDataEntity[records.size()];
        for (int i = 0; i < ext.length; i++) {
            ext[i] = new ExtendedDataEntity(records.get(i));
        }
        v.init(ext, option, new ValidateContext(type));
        v.preparePropertys();
        v.validate();
        for (Object[] err : v.getErrors()) {
            DynamicObject o = err[0] == null ? null : ((ExtendedDataEntity)err[0]).getDataEntity();
            records.remove(o);
            finish(result, o, (String)err[1]);
        }
    }

    // adds a message naming the record (number or billno); the result fails once it has a message
    private static OperationResult finish(OperationResult result, DynamicObject o, String message) {
        if (message != null) {
            for (String f : new String[] {"number", "billno"}) {
                if (o != null && o.getDynamicObjectType().getProperty(f) != null && o.getString(f) != null) {
                    message = o.getString(f) + ": " + message;
                    break;
                }
            }
            result.getAllErrorOrValidateInfo().add(IOperateInfo.of(o == null ? null : o.getPkValue(), message));
        }
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(sb.length() > 0 ? "\n" : "").append(info.getMessage());
        }
        result.setSuccess(sb.length() == 0);
        result.setMessage(sb.length() == 0 ? null : sb.toString());
        return result;
    }
}
