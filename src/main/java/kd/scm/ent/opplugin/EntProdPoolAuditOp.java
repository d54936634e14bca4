/*
 * Audits product pools and binds the approved pools to their products. Within the transaction, the
 * pools are grouped by their goods product, and those products are loaded. From each product's
 * protocol entry, the rows whose pool has mall status F or an empty one are removed. One new row
 * is then appended for each approved pool, and all loaded products are saved together.
 */
package kd.scm.ent.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * <p>商品池审核操作插件</p>
 */
public class EntProdPoolAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(EntProdPoolAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The goods and protocol ids and the pool's mall status are loaded for each audited pool.
        fieldKeys.add("goods.id");
        fieldKeys.add("protocol.id");
        fieldKeys.add("mallstatus");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        this.addProdEntry(dataEntities);
    }

    /**
     * 审批通过后，将通过的商品池绑定到商品上
     * @param prodPoolDynArray 通过的商品池
     */
    private void addProdEntry(DynamicObject[] prodPoolDynArray){
        Map<Long, List<DynamicObject>> prodIdAndPoolsMap = new HashMap<>(prodPoolDynArray.length);//根据商品分组商品池，商城商品可以在一次审批中将多个商品池通过
        for (DynamicObject prodPoolDyn : prodPoolDynArray) {
            // Pools with goods_id 0 have no product and are left out of the grouping.
            if(0L != prodPoolDyn.getLong("goods_id")) {
                List<DynamicObject> prodPools = prodIdAndPoolsMap.computeIfAbsent(prodPoolDyn.getLong("goods_id"), k -> new ArrayList<>(prodPoolDynArray.length));
                prodPools.add(prodPoolDyn);
            }
        }
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("ent_prodmanage", "id,status,isprotocolprod,protocolentry.prodpool,protocolentry.prodpool.mallstatus,protocolentry.protocol" ,new QFilter[]{
                new QFilter("id", "in", prodIdAndPoolsMap.keySet())
        });
        //设置审核后的商品的公示商品池数据
        for (DynamicObject prodDyn : prodDynArray) {
            // The list is present for every loaded product, because the products were loaded by
            // this map's keys.
            List<DynamicObject> prodPoolDynList = prodIdAndPoolsMap.get(prodDyn.getLong("id"));
            List<DynamicObject> needDeleteProdPoolEntryCol = new ArrayList<>(prodPoolDynList.size());
            // 管理商品的商品关联商品池中的过期商品池全部删除
            DynamicObjectCollection prodProtocolEntry = prodDyn.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entryDyn : prodProtocolEntry) {
                DynamicObject entryProdPoolDyn = entryDyn.getDynamicObject("prodpool");
                // Rows with a null pool are kept. Example: rows whose pools have mall status F, ""
                // and another value lose the first two.
                if (entryProdPoolDyn != null && ("F".equals(entryProdPoolDyn.getString("mallstatus")) || StringUtils.isEmpty(entryProdPoolDyn.getString("mallstatus")))) {
                    needDeleteProdPoolEntryCol.add(entryDyn);
                }
            }
            // Removal happens after the loop, so the collection is not changed while it is
            // iterated.
            prodProtocolEntry.removeAll(needDeleteProdPoolEntryCol); // 无论新旧商品池，都先删除临时保存的分录数据
            for (DynamicObject prodPoolDyn : prodPoolDynList) {
                // One row is added per approved pool, and only its prodpool is set.
                DynamicObject newProdProtocolEntry = prodProtocolEntry.addNew();
                newProdProtocolEntry.set("prodpool",prodPoolDyn);
            }
        }
        // All loaded products are stored in one call after their entries are rebuilt.
        SRMStoreDataTraceHelper.saveStoreData(prodDynArray);
    }
}
