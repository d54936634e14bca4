/*
 * On attribute value save, this plugin loads the supplier and origin fields and sets status C on
 * every entity before the transaction. It adds the save validator only when the first entity
 * already has a non-zero primary key.
 */
package kd.scm.ent.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.ent.opplugin.validator.EntProdAttributeValueSaveValidator;

/**
 * @description: 商品属性值保存相关的操作事件
 */
public class EntProdAttributeValueSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are added to the loaded field list so the validator and operation can read
        // them.
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("origin");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject info : objs) {
            // Every saved entity gets status C, whatever status it arrived with.
            info.set("status", "C");
        }
    }

    /**
     * 添加校验器
     *
     * @param e 参数
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only the first entity's primary key is checked, and that key is cast to Long.
        Long pkId = (Long) e.getDataEntities()[0].getPkValue();
        // New records with a primary key of 0 skip the validator.
        if (pkId.longValue() != 0L) {
            e.addValidator(new EntProdAttributeValueSaveValidator());
        }
    }
}
