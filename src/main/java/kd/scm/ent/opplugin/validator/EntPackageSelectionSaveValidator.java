/*
 * Rejects a package bill whose entry rows repeat a goods, naming each repeat as "number  name" in
 * one message with the bill number.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class EntPackageSelectionSaveValidator extends AbstractValidator {
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
            // Raw list of goods ids seen so far in this bill; contains is a linear scan.
            List goodsids = new ArrayList(entryentitys.size());
            StringBuilder msg = new StringBuilder(64);
            for (DynamicObject entry : entryentitys) {
                if (entry.get("goods.id") != null) {
                    // The first occurrence is not reported, but each later one is: goods A, B, A,
                    // A lists A twice.
                    if (goodsids.contains(entry.get("goods.id"))) {
                        DynamicObject goods = entry.getDynamicObject("goods");
                        if (msg.length() > 0) {
                            msg.append(",");
                        }
                        msg.append(goods.getString("number")).append("  ").append(goods.getString("name"));
                    }
                    goodsids.add(entry.get("goods.id"));
                }
            }
            if (msg.length() > 0) {
                // %1$s receives the bill number and %2$s the comma-joined repeats.
                String error = String.format(ResManager.loadKDString("套餐“%1$s”包含重复商品：%2$s，请重新选择。",
                    "EntPackageSelectionSaveValidator_0", "scm-ent-opplugin"), new Object[] {info.getString("number"), msg.toString()});
                addErrorMessage(extendedDataEntity, error);
            }
        }
    }
}
