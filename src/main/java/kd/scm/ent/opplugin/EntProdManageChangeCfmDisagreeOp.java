/*
 * Marks the selected product change bills as rejected. After the operation transaction, each bill
 * gets status C, an optional opinion, the current user and the current time through confirm. All
 * bills are then saved in one call. No product data is read or changed.
 */
package kd.scm.ent.opplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商品信息变更单确认不同意
 */
public class EntProdManageChangeCfmDisagreeOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("cfmopinion");
        fieldKeys.add("cfm");
        fieldKeys.add("cfmdate");
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] tempObjs = e.getDataEntities();
        for (DynamicObject obj : tempObjs) {
            // 处理确认逻辑
            confirm(obj);

        }
        SaveServiceHelper.save(tempObjs);
    }
    private void confirm(DynamicObject changeBillObj){
        // C marks rejection, whereas the agree operation sets B.
        changeBillObj.set("cfmstatus", "C");
        // The opinion is copied only when the caller put an "opinion" variable in the option;
        // otherwise cfmopinion keeps whatever value it had.
        if (getOption().containsVariable("opinion")) {
            changeBillObj.set("cfmopinion", getOption().getVariableValue("opinion"));
        }
        changeBillObj.set("cfm", RequestContext.get().getCurrUserId());
        changeBillObj.set("cfmdate", TimeServiceHelper.now());
    }
}
