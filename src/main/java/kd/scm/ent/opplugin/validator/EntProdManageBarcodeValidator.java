/*
 * Rejects a product whose non-blank barcode is already held by another product of the same
 * supplier, counting both stored products and others in the same batch. A first pass groups the
 * batch under a supplier|barcode key and gathers the barcodes, suppliers and ids. One query then
 * adds matching stored products to those groups. A last pass reports, for each product, the first
 * other holder in its group.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品条形码校验：同一供应商下，条形码不能被其他商品（已有或本批次）占用，空条形码不校验。
 */
public class EntProdManageBarcodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<String> barcodes = new HashSet<>();
        Set<Long> supIds = new HashSet<>();
        Set<Long> ids = new HashSet<>();
        // key: supplier id|barcode, value: the batch products and stored products holding it
        Map<String, List<DynamicObject>> holders = new HashMap<>();
        for (ExtendedDataEntity ext : getDataEntities()) {
            DynamicObject prod = ext.getDataEntity();
            if (StringUtils.isBlank(prod.getString("barcode"))) {
                continue;
            }
            barcodes.add(prod.getString("barcode"));
            supIds.add(prod.getLong("supplier.id"));
            ids.add(prod.getLong("id"));
            holders.computeIfAbsent(key(prod.getLong("supplier.id"), prod.getString("barcode")),
                    k -> new ArrayList<>()).add(prod);
        }
        if (barcodes.isEmpty()) {
            return;
        }
        // The filter crosses every barcode with every supplier, so it can return pairs no batch
        // product has; the key lookup below drops those as a null list.
        QFilter filter = new QFilter("barcode", "in", barcodes).and(new QFilter("supplier", "in", supIds));
        for (DynamicObject row : QueryServiceHelper.query("ent_prodmanage", "id,number,barcode,supplier",
                filter.toArray())) {
            List<DynamicObject> list = holders.get(key(row.getLong("supplier"), row.getString("barcode")));
            // Stored values of products in the batch are replaced by the batch values.
            if (list != null && !ids.contains(row.getLong("id"))) {
                list.add(row);
            }
        }
        for (ExtendedDataEntity ext : getDataEntities()) {
            DynamicObject prod = ext.getDataEntity();
            if (StringUtils.isBlank(prod.getString("barcode"))) {
                continue;
            }
            // Example: two new products with id 0, supplier 2 and barcode B9 share one group. Each
            // sees the other, so both get a message.
            long id = prod.getLong("id");
            // Every non-blank batch product added its key in the first pass, so this lookup finds
            // a list here.
            for (DynamicObject other : holders.get(key(prod.getLong("supplier.id"), prod.getString("barcode")))) {
                // A new product (id 0) differs from every other one.
                if (other != prod && (id == 0 || other.getLong("id") != id)) {
                    addErrorMessage(ext, ResManager.loadKDString("商品“{0}”的条形码“{1}”已被商品“{2}”使用。",
                            "EntProdManageBarcodeValidator_0", "scm-ent-opplugin",
                            prod.getString("number"), prod.getString("barcode"), other.getString("number")));
                    // One message per product is enough; stopping here keeps further holders from
                    // adding repeats.
                    break;
                }
            }
        }
    }

    /**
     * Example: supplier 1 and barcode "B1" give the key "1|B1".
     */
    private static String key(long supId, String barcode) {
        return supId + "|" + barcode;
    }
}
