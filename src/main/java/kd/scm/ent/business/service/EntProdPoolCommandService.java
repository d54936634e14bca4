package kd.scm.ent.business.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Writes product pools on behalf of the product operations.
 */
public interface EntProdPoolCommandService {
    /** Gives each product without a protocol-free pool on its protocol entries a new one. */
    void addNoProtocolProdPool(DynamicObject[] prods);

    /** Clears the goods of the pools of these products, but for pools saved (A) or submitted (B). */
    void deleteProdPoolRelate(Set<Long> prodIds);

    /** Marks the pools audited; the caller saves them. */
    void auditProdPool(List<DynamicObject> prodPools);
}
