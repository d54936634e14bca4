/*
 * When an SPU is saved, copies the spumainprod flag from each of its spuskumapentry rows onto the
 * ent_prodmanage record of that row's goods and saves those goods. This happens in
 * beginOperationTransaction. onPreparePropertys loads just the entry fields this needs, and
 * EntSpuDisplayMainProdValidator checks the bills before this runs.
 */
package kd.scm.ent.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ent.opplugin.validator.EntSpuDisplayMainProdValidator;

/**
 *  保存spu
 *  商品是否为spu主商品取spu的
*/


public class EntSpuSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fields = e.getFieldKeys();
		fields.add("id");
		fields.add("spuskumapentry.spumainprod");
		fields.add("spuskumapentry.goods");
		fields.add("spuskumapentry.goods.id");
	}

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EntSpuDisplayMainProdValidator());
    }

    @Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
        // Maps each goods id to the main-product flag taken from its SPU row.
        Map<Long,Boolean> goodsId2SpuMainProdMap = new HashMap<>(16);

        for (DynamicObject row: dataEntities){
            DynamicObjectCollection entryentity = row.getDynamicObjectCollection("spuskumapentry");
            for (DynamicObject entry : entryentity){
                long goodsId = entry.getLong("goods.id");
                // Rows with no goods give id 0 and are skipped.
                if (goodsId != 0){
                    // If the same goods appears in several rows or SPUs, the last row read wins;
                    // e.g. goods 7 marked true in the first SPU and false in the second ends up
                    // false.
                    goodsId2SpuMainProdMap.put(goodsId,entry.getBoolean("spumainprod"));
                }
            }
        }

        Set<Long> goodsIdSet = goodsId2SpuMainProdMap.keySet();
        // With no goods referenced, there is no query and no save.
        if (goodsIdSet.isEmpty()){
            return;
        }
        DynamicObject[] goodsArray = BusinessDataServiceHelper.load("ent_prodmanage","id,spumainprod",new QFilter("id", "in",goodsIdSet).toArray());
        for (DynamicObject goods :goodsArray){
            // Every loaded goods has a map entry, because the query used the map's own keys.
            goods.set("spumainprod",goodsId2SpuMainProdMap.get(goods.getLong("id")));
        }
        SaveServiceHelper.save(goodsArray);
	}
}
