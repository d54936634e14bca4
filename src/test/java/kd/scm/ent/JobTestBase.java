package kd.scm.ent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs jobs the way the console does: records put in the store, operations through the host's engine.
 */
public abstract class JobTestBase {

    @BeforeEach
    void resetStore() {
        MemoryStore.get().clear();
        System.setProperty("now", "2026-06-15 12:00:00");
    }

    /** Adds records of a data-file JSON written with single quotes. */
    protected static void data(String json) {
        MemoryStore.get().loadJson(json.replace('\'', '"'));
    }

    /** name=value pairs to an option. */
    protected static OperateOption option(String... pairs) {
        OperateOption option = OperateOption.create();
        for (String pair : pairs) {
            option.setVariableValue(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return option;
    }

    protected static OperationResult op(String key, String entity, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(key, entity, ids, option);
    }

    protected static OperationResult op(String key, String entity, Object... ids) {
        return op(key, entity, OperateOption.create(), ids);
    }

    protected static OperationResult validate(String entity, AbstractValidator validator, OperateOption option,
        Object... ids) {
        return OperationServiceHelper.executeValidate(entity, validator, ids, option);
    }

    protected static OperationResult validate(String entity, AbstractValidator validator, Object... ids) {
        return validate(entity, validator, OperateOption.create(), ids);
    }

    protected static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** What the run printed (the host's stand-ins print what they would start, sync or publish). */
    protected static String out(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return b.toString();
    }

    /** Every message of a result, one a line. */
    protected static String messages(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getMessage()).append('\n');
        }
        return sb.toString();
    }
}
