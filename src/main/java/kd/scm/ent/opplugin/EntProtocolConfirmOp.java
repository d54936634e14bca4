/*
 * Confirms price protocols. At transaction end it reloads the affected ent_protocol records and
 * sets each one's protocolstatus: a protocol whose prosource is "2" gets "B" outright, and any
 * other protocol gets a status worked out from its effect and invalid dates against the current
 * time. It then marks each record confirmed with the current user and time and saves the batch.
 */
package kd.scm.ent.opplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * @Desc:价格协议确认
 */
public class EntProtocolConfirmOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("protocolstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("effectdate");
        e.getFieldKeys().add("invaliddate");
        e.getFieldKeys().add("confirmor");
        e.getFieldKeys().add("confirmdate");
        e.getFieldKeys().add("prosource");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // A set, so an id repeated in the batch is loaded once.
        Set<Long> idSet = new HashSet<>(1024);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dyn : dataEntities) {
            idSet.add(dyn.getLong("id"));
        }
        QFilter qFilter = new QFilter("id", "in", idSet);
        String selectors = "effectdate,invaliddate,protocolstatus,confirmstatus,confirmor,confirmdate,prosource";
        // The records are reloaded with only the listed fields, and these reloaded objects, not
        // the operation's entities, are what get saved.
        DynamicObject[] priceprotocols = BusinessDataServiceHelper.load("ent_protocol", selectors, qFilter.toArray());
        // One timestamp serves both the date comparison and confirmdate, so the two always agree.
        Date now = TimeServiceHelper.now();
        for (DynamicObject dyn : priceprotocols) {
            String prosource = dyn.getString("prosource");
            //来源为2时直接生效
            if ("2".equals(prosource)) {
                dyn.set("protocolstatus", "B");
            } else {
                // Both dates go through DateUtil before comparing.
                Date effectdate = DateUtil.formatStartDate(dyn.getDate("effectdate"));
                Date invaliddate = DateUtil.formatEndDate(dyn.getDate("invaliddate"));
                // If effectdate is before now and invaliddate after now, the status is "B".
                // Otherwise, if invaliddate is before now, it is "C". Any remaining case gets "A".
                if (DateUtil.isBefore(effectdate, now) && DateUtil.isAfter(invaliddate, now)) {
                    dyn.set("protocolstatus", "B");
                } else if (DateUtil.isBefore(invaliddate, now)) {
                    dyn.set("protocolstatus", "C");
                } else {
                    dyn.set("protocolstatus", "A");
                }
            }
            //协议确认状态
            dyn.set("confirmstatus", "C");
            //确认人员
            dyn.set("confirmor", RequestContext.get().getCurrUserId());
            //确认日期
            dyn.set("confirmdate", now);
        }
        // Skips the save when no records were loaded.
        if (priceprotocols.length > 0) {
            SaveServiceHelper.save(priceprotocols);
        }
    }
}
