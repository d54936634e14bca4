/*
 * When goods info change bills are created, this plugin loads the barcode and supplier fields and
 * runs the barcode validator. Before the transaction it pushes each valid entity to an
 * ent_prodchange_manage bill with the argument "1". Any failed push cancels the whole operation
 * with the returned message.
 */
package kd.scm.ent.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.ent.opplugin.validator.EntProdManageBarcodeValidator;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

public class EntProdInfoChangeCreateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("barcode");
        e.getFieldKeys().add("supplier");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EntProdManageBarcodeValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only entities that passed the validators are pushed.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            Map<String, Object> resultMap =
                MalProdInfoChangeUtil.pushProdChgBill(extendedDataEntity.getDataEntity(), "ent_prodchange_manage", "1");
            // The loop keeps pushing after a failure, so later entities are still pushed and the
            // last failure's message is the one shown.
            if (!((Boolean)resultMap.get("succed"))) {
                e.setCancel(true);
                e.setCancelMessage(resultMap.get("message").toString());
            }
        }
    }
}
