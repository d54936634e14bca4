// Stand-in for the shared library kd.scm.common: common record and result helpers.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonUtil {
    public static DynamicObject createDefaultDyn(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** Throws with the messages of a failed result. */
    public static void check(OperationResult result) {
        if (!result.isSuccess()) {
            String details = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
            throw new KDBizException(details.isEmpty() ? String.valueOf(result.getMessage()) : details);
        }
    }
}
