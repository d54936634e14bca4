/*
 * Handles saving a product request bill. It loads every field of the bill, registers three
 * validators, and stamps each bill's cfmstatus with "E" before the transaction writes it. When the
 * transaction ends, it turns the saved bills into audit entities through EntProdAuditService and
 * updates the product pool from them. The hooks share no fields; each one works only on its own
 * event arguments.
 */
package kd.scm.ent.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.ent.business.EntBusinessServiceFactory;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;
import kd.scm.ent.opplugin.validator.EntProdProtocolValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestBarcodeValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestProtocolUniqueValidator;

public class EntProdRequestSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests every field of the bill entity rather than a chosen few, so the bills handed to
        // the validators and to the audit service are fully populated.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject info : objs) {
            // Applied to each bill on every save, so re-saving a bill overwrites whatever confirm
            // status it had before.
            info.set("cfmstatus", "E");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<DynamicObject> prodAuditDyns = new ArrayList<>(dynamicObjects.length);
        prodAuditDyns.addAll(Arrays.asList(dynamicObjects));
        // The service is looked up under the "STANDARD" key; the submit plugin uses the same
        // lookup and the same two calls.
        EntProdAuditService entProdAuditService = EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
        List<EntProdAuditEntity> pmmProdAuditEntityList = entProdAuditService.getPmmProdAuditEntityListByDyns(prodAuditDyns);
        // The pool update runs at transaction end, after the bills themselves have been written.
        entProdAuditService.updateProdPoolBySaveProdAudit(pmmProdAuditEntityList);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EntProdProtocolValidator());
        e.addValidator(new EntProdRequestProtocolUniqueValidator());
        e.addValidator(new EntProdRequestBarcodeValidator());
    }
}
