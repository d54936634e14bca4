/*
 * On submit of a goods change management bill, this plugin loads the prod, cfmstatus and entry
 * fieldname/prod fields, runs the submit validator, and sets cfmstatus to A on each entity inside
 * the transaction.
 */
package kd.scm.ent.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.ent.opplugin.validator.EntProdChangeManageSubmitValidator;

/**
 * OpPlugin,商品信息变更管理提交操作.
 *
 */
public class EntProdChangeManageSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields must be loaded so the validator and the transaction step can read them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("prod");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("entryentity.fieldname");
        fieldKeys.add("entryentity.prod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs before the transaction, so only entities that pass it reach
        // beginOperationTransaction.
        e.addValidator(new EntProdChangeManageSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // cfmstatus is set inside the transaction, so it is saved together with the submit.
            dynamicObject.set("cfmstatus", "A");
        }
    }
}
