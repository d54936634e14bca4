package kd.scm.ent.business.prodrequest.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditItemEntity;

/**
 * Reads listing requests and writes the product pools they ask for.
 */
public interface EntProdAuditService {
    List<EntProdAuditEntity> getPmmProdAuditEntityListByDyns(List<DynamicObject> prodAuditDyns);

    List<EntProdAuditEntity> getPmmProdAuditEntityListByFilters(List<QFilter> filters);

    EntProdPoolUniqueKey getUniqueKey(EntProdAuditItemEntity item);

    /** The pool each upload item would write: the stored pool of its key changed by the item, else a new one. */
    Map<EntProdPoolUniqueKey, EntProdPool> getCandidateUpsertProdPools(List<EntProdAuditEntity> prodAudits);

    /** Writes the pools of the upload items: stored ones updated, missing ones created. */
    void updateProdPoolBySaveProdAudit(List<EntProdAuditEntity> prodAudits);

    /** Deletes the pools of the upload items that are neither audited nor listed. */
    void updateProdPoolByDeleteProdAudit(List<EntProdAuditEntity> prodAudits);
}
