/*
 * Saves mall products. A barcode validator is registered, and a null taxprice is set to zero at
 * the start of the transaction. After the transaction, unless the option carries isSaveFromEdit,
 * pools without a protocol are created and the pool links of products that are not audited are
 * removed, in that order.
 */
package kd.scm.ent.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.ent.business.service.EntProdPoolCommandService;
import kd.scm.ent.business.service.impl.EntProdPoolCommandServiceImpl;
import kd.scm.ent.opplugin.validator.EntProdManageBarcodeValidator;

/**
 * 商品管理商城商品保存操作插件。
 * 
 */
public class EntProdManageSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("taxprice");
        fieldKeys.add("barcode");
        fieldKeys.add("supplier");
    }

    @Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new EntProdManageBarcodeValidator());
	}

    @Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dynamicObject : dataEntities){
            // A blank price is stored as 0; any non-null value, negative ones included, is left as
            // it is.
            if(dynamicObject.get("taxprice") == null){
                dynamicObject.set("taxprice", BigDecimal.ZERO);
            }
        }

	}
	@Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the presence of the isSaveFromEdit variable matters, not its value.
        if(!getOption().containsVariable("isSaveFromEdit")) {
            //如果是编辑保存不需要新增商品池
            this.createNewProdPool(e.getDataEntities());
        }
    }
    //如果商品基本信息变更为不来自招标，需要生成一条商品池
    private void  createNewProdPool(DynamicObject[] dataEntities){
        EntProdPoolCommandService prodPoolCommandService = new EntProdPoolCommandServiceImpl();
        // Pools are created first. The unlink below then covers the pools not saved or submitted of
        // every product in the batch that is not audited.
        prodPoolCommandService.addNoProtocolProdPool(dataEntities);

        //新增或者提交的商品，保留待提交和提交中的商品池
        Set<Long> saveStatusProdIds = new HashSet<>(dataEntities.length);//状态不为已审核的商品需要删除商品池的关联
        for(DynamicObject prodDyn : dataEntities) {
            // Status C counts as audited. Every other status loses its links to other pools.
            if(!("C".equals(prodDyn.getString("status")))) {
                saveStatusProdIds.add(prodDyn.getLong("id"));
            }

        }

        // The set may be empty when every product in the batch has status C; it is passed on
        // anyway.
        prodPoolCommandService.deleteProdPoolRelate(saveStatusProdIds);//如果商品已经被关联在商品池中，需要删除数据
    }

}
