/*
 * Stops mall products. A validator on product pool status is registered. Within the transaction,
 * any product that has a protocol entry without a protocol is set to the sold-out mall status, and
 * all selected products are saved. After the transaction, the product ids are sent to the search
 * index sync.
 */
package kd.scm.ent.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.ent.opplugin.validator.EntProdMangeDownloadProdPoolStatusValidator;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 *<p>商品管理商城商品中止操作插件类</p>
 */

public class EntProdManageDownloadOp extends AbstractOperationServicePlugIn {

    private static final String PROTOCOLENTRY = "protocolentry";
    private static final String PROTOCOL = "protocol";
    private static final String MALLSTATUS = "mallstatus";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(MALLSTATUS);
        fieldKeys.add(PROTOCOLENTRY);
        // The protocol reference of each entry row is loaded, since a null protocol is what
        // decides the sold-out status below.
        fieldKeys.add(PROTOCOLENTRY+".protocol");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EntProdMangeDownloadProdPoolStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // A product whose entry rows all have a protocol keeps its current mall status; one row
        // without a protocol is enough to mark it sold out.
        for(DynamicObject dynamicObject : dataEntities){
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(PROTOCOLENTRY);
            for(DynamicObject entry : dynamicObjectCollection) {
                DynamicObject protocol = entry.getDynamicObject(PROTOCOL);
                if (protocol == null) {// 存在无协议的分录时，商品设为下架
                    dynamicObject.set(MALLSTATUS, MallStatusEnum.SOLDOUT.getVal());
                }
            }
        }

        // Every selected product is saved, changed or not.
        SaveServiceHelper.save(dataEntities);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] objs = e.getDataEntities();
        // The list is sized to the batch; one id per product.
        List<Long> pkIds = new ArrayList<>(objs.length);//用于批量更新ES库
        for (DynamicObject dyo : objs) {
            pkIds.add(dyo.getLong("id"));
        }
        // Guards against an empty batch, so the sync runs only when there are ids.
        if(!pkIds.isEmpty()) {
            PbdMalElasticSearchUtils.MalGoodsBatchSync("pmm_prodmanage", pkIds);
        }
    }
}
