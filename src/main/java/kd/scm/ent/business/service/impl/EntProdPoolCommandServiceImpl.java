/*
 * Writes ent_prodpool records for product operations through three independent methods.
 * addNoProtocolProdPool saves new pools first, then links each saved pool to its product through a
 * new protocol entry and saves the products. deleteProdPoolRelate clears the goods reference on
 * matching pools and saves them. auditProdPool only sets status, auditor and audit date in memory.
 */
package kd.scm.ent.business.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ent.business.service.EntProdPoolCommandService;

public class EntProdPoolCommandServiceImpl implements EntProdPoolCommandService {

    @Override
    public void addNoProtocolProdPool(DynamicObject[] prods) {
        List<DynamicObject> needPool = new ArrayList<>(prods.length);
        List<DynamicObject> newPools = new ArrayList<>(prods.length);
        for (DynamicObject prod : prods) {
            boolean hasNoProtocolPool = false;
            for (DynamicObject entry : prod.getDynamicObjectCollection("protocolentry")) {
                // A product counts as covered once any entry points at a pool (id not 0) whose
                // protocol id is 0; the loop stops at the first such entry.
                if (entry.getLong("prodpool") != 0 && entry.getLong("prodpool.protocol.id") == 0) {
                    hasNoProtocolPool = true;
                    break;
                }
            }
            if (hasNoProtocolPool) {
                continue;
            }
            // The new pool copies name, prices, unit, create org and currency from the product and
            // references the product object itself as its goods.
            DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("ent_prodpool");
            pool.set("number", CodeRuleServiceHelper.getNumber("ent_prodpool", pool, ""));
            pool.set("status", "A");
            pool.set("goods", prod);
            pool.set("name", prod.getString("name"));
            pool.set("taxprice", prod.getBigDecimal("taxprice"));
            pool.set("price", prod.getBigDecimal("price"));
            pool.set("shopprice", prod.getBigDecimal("shopprice"));
            pool.set("unit", prod.getLong("unit"));
            pool.set("createorg", prod.getLong("createorg"));
            pool.set("curr", prod.getLong("curr"));
            // needPool and newPools grow together, so index i in one matches index i in the other.
            needPool.add(prod);
            newPools.add(pool);
        }
        if (newPools.isEmpty()) {
            return;
        }
        // Pools are saved before products so that each new protocol entry references a saved pool;
        // the loop relies on save returning the pools in the order given.
        DynamicObject[] savedPools = SaveServiceHelper.save(newPools.toArray(new DynamicObject[0]));
        for (int i = 0; i < savedPools.length; i++) {
            needPool.get(i).getDynamicObjectCollection("protocolentry").addNew().set("prodpool", savedPools[i]);
        }
        // Only products that got a pool are saved, all in one call.
        SaveServiceHelper.save(needPool.toArray(new DynamicObject[0]));
    }

    @Override
    public void deleteProdPoolRelate(Set<Long> prodIds) {
        // An empty id set returns before any query or save.
        if (prodIds.isEmpty()) {
            return;
        }
        // Loads only id and goods, the fields being changed; status appears only in the filter.
        DynamicObject[] pools = BusinessDataServiceHelper.load("ent_prodpool", "id,goods",
            new QFilter[] {new QFilter("goods", "in", prodIds).and("status", "not in", Arrays.asList("A", "B"))});
        for (DynamicObject pool : pools) {
            pool.set("goods", null);
        }
        // Runs even when no pool matched, with an empty array.
        SaveServiceHelper.save(pools);
    }

    @Override
    public void auditProdPool(List<DynamicObject> prodPools) {
        for (DynamicObject pool : prodPools) {
            // Status C is the value updateProdPoolByDeleteProdAudit treats as protected from
            // deletion.
            pool.set("status", "C");
            // The auditor is the current request user, and the audit date is the time returned by
            // TimeServiceHelper.
            pool.set("auditor", RequestContext.get().getCurrUserId());
            pool.set("auditdate", TimeServiceHelper.now());
        }
    }
}
