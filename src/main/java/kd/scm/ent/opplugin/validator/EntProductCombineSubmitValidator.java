/*
 * Rejects a combined-product bill on submit when none of its rows has a product whose type is the
 * normal-product type. A bill with any row lacking a product is skipped entirely. Errors are
 * attached to each bill rather than thrown.
 */
package kd.scm.ent.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.malcore.constant.ProdTypeConstant;

/**
 * 组合商品提交校验
 */
public class EntProductCombineSubmitValidator extends AbstractValidator {

    /**
     * These are the field keys read from the bill, its entry rows and each row's product.
     */
    public static final String BILL_NUMBER = "billno";
    public static final String BILL_ENTRY = "entryentity";
    public static final String ENTRY_PRODUCT = "product";
    public static final String PRODUCT_TYPE = "prodtype";

    @Override
    public void validate() {
        // 查询数据包
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 单据模型
        DynamicObject model = null;
        // 商品明细数据包
        DynamicObjectCollection entryColl = null;
        // 表体商品信息
        DynamicObject productModel = null;
        // 商品信息内商品类别
        DynamicObject productTypeModel = null;

        // The label lets the null check below leave the inner loop and move straight on to the
        // next bill.
        bills:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取当前数据包的单据模型
            model = dataEntity.getDataEntity();
            // 单据商品明细数据包
            entryColl = model.getDynamicObjectCollection(BILL_ENTRY);
            // 是否包含普通商品
            boolean containsNormal = false;
            // 商品明细有空值时不再校验
            for (DynamicObject entry : entryColl) {
                // Only this bill skips the check; later bills are still checked.
                if (null == entry.getDynamicObject(ENTRY_PRODUCT)) {
                    continue bills;
                }
            }
            // 选择商品-商品类别-是否有普通商品
            for (DynamicObject entry : entryColl) {
                productModel = entry.getDynamicObject(ENTRY_PRODUCT);
                productTypeModel = productModel.getDynamicObject(PRODUCT_TYPE);
                if (null != productTypeModel && ProdTypeConstant.PRODUCT_TYPE_NORMAL_ID
                        .equals(productTypeModel.getPkValue())) {
                    containsNormal = true;
                    break;
                }
            }
            // A bill with no product rows also reaches this point with containsNormal false, so it
            // gets the message too.
            if (!containsNormal) {
                String msg = ResManager.loadKDString("组合商品编码{0}，商品信息中至少选择一个普通商品。",
                        "EntProductCombineSubmitValidator_0", "scm-ent-opplugin", model.getString(BILL_NUMBER));
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
