package kd.scm.ent.business.prodpool.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolCheckResult;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;

/**
 * Reads product pools and checks them for overlapping sale scopes.
 */
public interface EntProdPoolService {
    /** Fields of ent_prodpool the service reads. */
    String SELECTORS = "id,number,name,status,mallstatus,goods,goods.number,protocol,protocol.billno,taxprice,"
        + "price,shopprice,pricetype,priceeffectdate,priceinvaliddate,isgoodvisible,regionrestriction,"
        + "entryentity.orgname,addressentry.address,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice";

    EntProdPool getPmmProdPool(DynamicObject prodPoolDyn);

    List<EntProdPool> getProdPoolsByFilters(List<QFilter> filters);

    EntProdPoolUniqueKey getUniqueKey(EntProdPool prodPool);

    boolean matchUniqueKey(EntProdPoolUniqueKey uniqueKey, List<EntProdPoolUniqueKey> uniqueKeys);

    /** Adds the stored supply regions to the pools that have an id and no regions yet. */
    void addEntPoolRegionInfo(List<EntProdPool> prodPools);

    /** Checks the pool against the others: same product, overlapping period, orgs and regions. */
    EntProdPoolCheckResult check(EntProdPool prodPool, List<EntProdPool> otherProdPools);

    /** Checks every pool of the list against the rest. */
    EntProdPoolCheckResult check(List<EntProdPool> prodPools);
}
