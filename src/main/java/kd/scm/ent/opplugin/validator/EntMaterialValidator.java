/*
 * Rejects a bill whose entry rows repeat a goods number, unless the bill's protocol has
 * differentarea set. A first pass counts each goods number in a per-bill map. A second pass puts
 * each number counted more than once into a set, and those numbers are joined with commas into one
 * error for the bill.
 */
package kd.scm.ent.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 校验重复商品
 *
 */
public class EntMaterialValidator extends AbstractValidator {

    public void validate() {

        // Each bill is checked independently and can get at most one error.
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            // Goods are counted per bill, so only repeats within one bill fail.
            Map<String, Integer> materialMap = new HashMap<String, Integer>(1024);
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObject protocolid = dynamicObject.getDynamicObject("protocolid");
            // 启用跨区后，不校验商品重复与否
            if (null != protocolid && protocolid.getBoolean("differentarea")) {
                continue;
            }
            DynamicObjectCollection entryCols = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCols) {
                // Rows without goods are skipped in both passes, so the map lookup in the second
                // pass always finds a count.
                if (null == row.getDynamicObject("goods")) {
                    continue;
                }
                // Duplicates are keyed by goods number, not by id.
                String materialName = row.getDynamicObject("goods").getString("number");
                int count = 0;
                if (null != materialMap.get(materialName)) {
                    count = materialMap.get(materialName).intValue();
                }
                count++;
                materialMap.put(materialName, count);
            }
            StringBuilder strBuilder = new StringBuilder();
            // The set lists each duplicate once: numbers G1, G2, G1 give counts {G1:2, G2:1} and
            // the message "G1". HashSet order is not fixed, so the names can appear in any order.
            Set<String> nameSet = new HashSet<String>(1024);
            for (DynamicObject row : entryCols) {
                if (null == row.getDynamicObject("goods")) {
                    continue;
                }
                String materialName = row.getDynamicObject("goods").getString("number");
                int count = materialMap.get(materialName).intValue();
                if (count > 1) {
                    nameSet.add(materialName);
                }
            }
            for (String name : nameSet) {
                strBuilder.append(name).append(',');
            }
            if (strBuilder.length() > 0) {
                // Drops the trailing comma added after the last name.
                String msg = strBuilder.substring(0, strBuilder.length() - 1);
                addErrorMessage(extendedDataEntity, ResManager
                    .loadKDString("存在重复录入的商品，请修改：{0}。", "EntMaterialValidator_0", "scm-ent-opplugin", msg));
            }
        }
    }
}
