/*
 * Submits mall products. It mirrors the save operation: barcode validator, pool creation and
 * unlinking of products not in status C, skipped when isSaveFromEdit is set. After that,
 * addProdPoolRelate always runs, whatever the option. It reads each product's protocol entry pools
 * from the database and points each of those pools' goods at the product. The relinking runs last,
 * so it also covers pools the creation step did not produce.
 */
package kd.scm.ent.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.ent.business.service.EntProdPoolCommandService;
import kd.scm.ent.business.service.impl.EntProdPoolCommandServiceImpl;
import kd.scm.ent.opplugin.validator.EntProdManageBarcodeValidator;

/**
 *<p>商品管理商城商品提交操作插件</p>
 */
public class EntProdManageSubmitOp  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("taxrateid");
        fieldKeys.add("taxprice");
        fieldKeys.add("taxrate");
        fieldKeys.add("price");
        fieldKeys.add("createorg");
        fieldKeys.add("unit");
        fieldKeys.add("status");
        // 加上商品协议信息
        fieldKeys.add("protocolentry.protocol");
        // The pool reference of the protocol entry is loaded along with the protocol.
        fieldKeys.add("protocolentry.prodpool");
        fieldKeys.add("barcode");
        fieldKeys.add("supplier");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EntProdManageBarcodeValidator());

    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if(!getOption().containsVariable("isSaveFromEdit")) {
            //如果是编辑保存不需要新增商品池
            this.createNewProdPool(e.getDataEntities());
        }
        //生成商品池后再次新增关联关系，是为了某些商品由于已经在商品池而没有产生商品池，从而无法关联商品
        this.addProdPoolRelate(e.getDataEntities());
    }
    //如果商品基本信息变更为不来自招标，需要生成一条商品池
    private void  createNewProdPool(DynamicObject[] dataEntities){
        EntProdPoolCommandService prodPoolCommandService = new EntProdPoolCommandServiceImpl();
        prodPoolCommandService.addNoProtocolProdPool(dataEntities);

        //新增或者提交的商品，保留待提交和提交中的商品池
        Set<Long> saveStatusProdIds = new HashSet<>(dataEntities.length);//状态不为已审核的商品需要删除商品池的关联
        for(DynamicObject prodDyn : dataEntities) {
            // Only status C keeps its pool links; every other status is collected for
            // deleteProdPoolRelate.
            if(!("C".equals(prodDyn.getString("status")))) {
                saveStatusProdIds.add(prodDyn.getLong("id"));
            }

        }

        prodPoolCommandService.deleteProdPoolRelate(saveStatusProdIds);//如果商品已经被关联在商品池中，需要删除数据
    }
    //重新关联一遍商品池与商品，防止漏跑一些已经产生过商品池的商品与商品池的关联关系
    private void addProdPoolRelate(DynamicObject[] dataEntities){
        //封装商品数据
        Set<Long> prodIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            prodIds.add(dynamicObject.getLong("id"));
        }
        // The query yields one row per protocol entry, with the pool id under the alias prodpool;
        // a product with two entries gives two rows.
        DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage", "id,protocolentry.prodpool prodpool", new QFilter[]{
                new QFilter("id", "in", prodIds)
        });
        Map<Long,Long> prodPoolAndProdMap = new HashMap<>(dataEntities.length);
        for (DynamicObject prod : prods) {
            // Maps pool id to product id. If two products reference the same pool, the later row
            // wins.
            prodPoolAndProdMap.put(prod.getLong("prodpool"),prod.getLong("id"));
        }
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("ent_prodpool",
                "id,goods", new QFilter[]{
                        new QFilter("id", "in", prodPoolAndProdMap.keySet())
                });
        for (DynamicObject prodPool : prodPools) {
            // Example: pool 11 referenced by product 5 gets goods_id 5, whatever goods it held
            // before.
            prodPool.set("goods_id",prodPoolAndProdMap.get(prodPool.getLong("id")));
        }
        // The pools are stored only after every loaded pool has been relinked.
        SRMStoreDataTraceHelper.saveStoreData(prodPools);
    }

}
