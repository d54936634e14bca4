/*
 * Reverses a price protocol confirmation. After the transaction, it reloads the affected
 * ent_protocol records, blanks protocolstatus, sets confirmstatus to "B", and clears the confirmor
 * and confirmdate. It then saves the batch, resetting the fields that the confirm plugin fills in.
 */
package kd.scm.ent.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Desc:价格协议取消确认
 */
public class EntProtocolUnConfirmOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("protocolstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("confirmor");
        e.getFieldKeys().add("confirmdate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Removes duplicate ids before the query.
        Set<Long> idSet = new HashSet<>(1024);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dyn : dataEntities) {
            idSet.add(dyn.getLong("id"));
        }
        // Unlike the confirm plugin, which uses endOperationTransaction, this plugin does its work
        // in afterExecuteOperationTransaction.
        QFilter qFilter = new QFilter("id", "in", idSet);
        String selectors = "protocolstatus,confirmstatus,confirmor,confirmdate";
        // Only the four fields being reset are loaded, and only those are changed before saving.
        DynamicObject[] priceprotocols = BusinessDataServiceHelper.load("ent_protocol", selectors, qFilter.toArray());
        for (DynamicObject dyn : priceprotocols) {
            //协议状态
            dyn.set("protocolstatus", "");
            //协议确认状态
            dyn.set("confirmstatus", "B");
            //确认人员
            dyn.set("confirmor", null);
            //确认日期
            dyn.set("confirmdate", null);
        }
        // Skips the save when no records were loaded.
        if (priceprotocols.length > 0) {
            SaveServiceHelper.save(priceprotocols);
        }
    }
}
