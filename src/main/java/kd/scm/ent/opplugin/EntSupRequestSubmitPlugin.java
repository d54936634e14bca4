/*
 * Handles submitting supplier settlement applications. Before writing, it clears each bill's
 * suggestion, sets cfmstatus to "A", copies linkman and phone from the bill's supplier, and sets
 * the group from that supplier's group detail under the "JBFLBZ" standard. After the transaction,
 * it sets mallstatus to "A" on every referenced bd_supplier record. For the "submit" key it also
 * triggers the pmm_supplieraudit workflow for each bill.
 */
package kd.scm.ent.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * @Desc:供应商入驻申请单提交
 */
public class EntSupRequestSubmitPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("supplier.id");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("suggestion");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // An empty batch skips both the group query and the field updates.
        if (objs.length == 0) {
            return;
        }
        Set<Long> supplierIdSet = new HashSet<Long>(objs.length);
        for (DynamicObject obj : objs) {
            // Each bill is expected to reference a supplier here, since its id is read without a
            // null check.
            supplierIdSet.add(obj.getDynamicObject("supplier").getLong("id"));
        }
        Map<Long, Long> supplierIdAndGroupIdMap = new HashMap<Long, Long>(supplierIdSet.size());
        // Try-with-resources closes the DataSet once the rows have been read.
        try (
                DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "bd_suppliergroupdetail",
                        "id,standard.number,group,supplier",
                        new QFilter[]{new QFilter("supplier", "in", supplierIdSet)}, null)
        ) {
            for (Row row : rows) {
                // Only group-detail rows under the "JBFLBZ" standard count; if a supplier has
                // several, the last row read sets its group.
                if ("JBFLBZ".equals(row.getString("standard.number"))) {
                    supplierIdAndGroupIdMap.put(row.getLong("supplier"), row.getLong("group"));
                }
            }
        }
        for (DynamicObject obj : objs) {
            obj.set("suggestion", "");
            obj.set("cfmstatus", "A");
            DynamicObject supplier = obj.getDynamicObject("supplier");
            Long groupId = supplierIdAndGroupIdMap.get(supplier.getLong("id"));
            // A supplier with no matching group detail leaves the bill's group as it was.
            if (groupId != null) {
                obj.set("group", groupId);
            }
            obj.set("linkman", supplier.getString("linkman"));
            // The phone comes from the supplier's bizpartner_phone field, read from the supplier
            // object loaded with the bill.
            obj.set("phone", supplier.getString("bizpartner_phone"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if (objs.length == 0) {
            return;
        }
        Set<Long> supplierIdSet = new HashSet<Long>(objs.length);
        for (DynamicObject obj : objs) {
            // The supplier id is read through the "supplier.id" property path prepared in
            // onPreparePropertys.
            supplierIdSet.add(obj.getLong("supplier.id"));
            updateSupplier(supplierIdSet);
        }
        // The supplier update above runs for every operation key; only the workflow trigger is
        // limited to "submit".
        if (StringUtils.equals(e.getOperationKey(), "submit")) {
            // The workflow starts for each submitted entity, under process key pmm_supplieraudit.
            for (DynamicObject obj : objs) {
                Object id = obj.get("id");
                WorkflowServiceHelper.tryTriggerProcess(id.toString(), "intoworkflow", "pmm_supplieraudit",null);
            }
        }
    }

    /**
     * 更新供应商的mallstatus
     */
    private void updateSupplier(Set<Long> supplierIds) {
        // A null or empty id set returns before any query.
        if (supplierIds == null || supplierIds.isEmpty()) {
            return;
        }
        // 查询出所有这些供应商，遍历设置字段值，遍历完save
        DynamicObject[] supplierObjs = BusinessDataServiceHelper.load(
                "bd_supplier",
                "mallstatus",
                new QFilter[]{new QFilter("id", "in", supplierIds)});
        // No save is issued when none of the ids match a supplier.
        if (supplierObjs.length == 0) {
            return;
        }
        for (DynamicObject supplierObj : supplierObjs) {
            supplierObj.set("mallstatus", "A");
        }
        // The entity type is taken from the first record; the check above guarantees one exists,
        // and all records come from bd_supplier.
        SaveServiceHelper.save(supplierObjs[0].getDynamicObjectType(), supplierObjs);
    }
}
