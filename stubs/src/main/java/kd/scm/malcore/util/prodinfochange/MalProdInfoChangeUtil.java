// Stand-in for the shared library kd.scm.malcore: creates product change bills and reads them.
package kd.scm.malcore.util.prodinfochange;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.util.prodinfochange.handle.Impl.PicturePropChangeHandleImpl;

/**
 * Works on product change bills: one method saves a new bill that holds the product's current
 * header values and pictures, the other scans a bill's change rows.
 */
public class MalProdInfoChangeUtil {
    /** Saves a change bill for the product, unless it already has one not yet confirmed (confirmed: cfmstatus B or C). */
    public static Map<String, Object> pushProdChgBill(DynamicObject prod, String billEntity, String origin) {
        Map<String, Object> result = new HashMap<>();
        Object prodId = prod.getPkValue();
        for (DynamicObject open : QueryServiceHelper.query(billEntity, "billno,cfmstatus",
                new QFilter("prod", "=", prodId).toArray())) {
            String cfmstatus = open.getString("cfmstatus");
            if (!"B".equals(cfmstatus) && !"C".equals(cfmstatus)) {
                // Callers read the keys succed and message; a refused push saves nothing.
                result.put("succed", false);
                result.put("message", ResManager.loadKDString("商品{0}已存在未确认的信息变更单{1}，不能再次变更。",
                        "MalProdInfoChangeUtil_0", "scm-malcore-common", prod.getString("number"), open.getString("billno")));
                return result;
            }
        }
        DynamicObject bill = CommonUtil.createDefaultDyn(billEntity);
        bill.set("billno", CodeRuleServiceHelper.getNumber(billEntity, bill, null));
        bill.set("billstatus", BillStatusEnum.SAVE.getVal());
        bill.set("prod", prod);
        bill.set("origin", origin);
        // current header values of the product; references by id
        Map<String, Object> src = new LinkedHashMap<>();
        for (IDataEntityProperty p : prod.getDataEntityType().getProperties()) {
            String f = p.getName();
            if ("ref".equals(p.getFieldType())) {
                src.put(f, prod.get(f + "_id"));
            } else if (!"entry".equals(p.getFieldType())) {
                src.put(f, prod.get(f));
            }
        }
        bill.set("srcdata", SerializationUtils.toJsonString(src));
        for (String f : PicturePropChangeHandleImpl.PICTURES) {
            bill.set("old" + f, prod.get(f));
            bill.set(f, prod.get(f));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        result.put("succed", true);
        return result;
    }

    /** True when a change row of the bill changes the attribute entry. */
    public static boolean checkAttributeChangeInfluenceSPU(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            if ("prodattributeentry".equals(row.getString("entryname"))) {
                return true;
            }
        }
        return false;
    }
}
