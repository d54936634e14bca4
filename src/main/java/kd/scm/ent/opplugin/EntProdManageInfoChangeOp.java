/*
 * Mall product info change operation. It loads status, mall status, SPU number and the protocol
 * entry's pool, pool mall status and protocol, then registers EntProdManageInfoChangeValidator; it
 * has no transaction logic.
 */
package kd.scm.ent.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.ent.opplugin.validator.EntProdManageInfoChangeValidator;

/**
 * 商品管理商城商品信息变更操作插件
 *
 */
public class EntProdManageInfoChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("mallstatus");
        fieldKeys.add("spunumber");
        fieldKeys.add("protocolentry.prodpool");
        // Loading the referenced pool's mallstatus lets it be read from the product without a
        // separate pool query.
        fieldKeys.add("protocolentry.prodpool.mallstatus");
        fieldKeys.add("protocolentry.protocol");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EntProdManageInfoChangeValidator());
    }
}
