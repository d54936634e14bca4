/*
 * Applies confirmed product change bills to their products inside the operation transaction.
 * beginOperationTransaction groups the selected bills by product, loads those products, and runs
 * chgEffect once per bill; chgEffect writes field, attribute and picture changes onto the product
 * and adds to a shared map any product that must leave its SPU. The products are then saved and
 * synced to search, and the product pools of those products are run through the "soldpublish"
 * operation. Next, the SPU mapping rows of detached products are removed. The bills, now carrying
 * their confirmation data, are saved last.
 */
package kd.scm.ent.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;
import kd.scm.malcore.util.prodinfochange.factory.MalProdInfoChangeFactory;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;
import kd.scm.malcore.util.prodinfochange.handle.Impl.PicturePropChangeHandleImpl;
import kd.scm.malcore.util.prodinfochange.handle.Impl.ProdAttributeEntryChangeHandleImpl;

/**
 * 商品信息变更单确认同意
 */
public class EntProdManageChangeCfmAgreeOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The old and new thumbnail and picture1 to picture4 pairs are loaded so that each bill
        // carries them when it is passed whole to the picture change handle in chgEffect.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("prod");
        fieldKeys.add("srcdata");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("cfmdate");
        fieldKeys.add("cfm");
        fieldKeys.add("entryentity.chgfield");
        fieldKeys.add("entryentity.oldvalue");
        fieldKeys.add("entryentity.newvalue");
        fieldKeys.add("entryentity.fieldname");
        fieldKeys.add("entryentity.infotype");
        fieldKeys.add("entryentity.basedataid");
        fieldKeys.add("entryentity.entryname");
        fieldKeys.add("entryentity.srcbillentryid");
        fieldKeys.add("entryentity.entryseq");
        fieldKeys.add("oldthumbnail");
        fieldKeys.add("thumbnail");
        fieldKeys.add("oldpicture1");
        fieldKeys.add("picture1");
        fieldKeys.add("oldpicture2");
        fieldKeys.add("picture2");
        fieldKeys.add("oldpicture3");
        fieldKeys.add("picture3");
        fieldKeys.add("oldpicture4");
        fieldKeys.add("picture4");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dynamicObjects = e.getDataEntities();//获取所有勾选的单据
        //获取参与确认的商品id
        Map<Long,List<DynamicObject>> prodIdAndDynMap = new HashMap<>(dynamicObjects.length);
        // Holds one id per bill, so a product with two bills appears twice; the list feeds the
        // search sync and the product pool filter.
        List<Long> prodIds = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Groups bills by product, e.g. two bills for product 7 give 7 -> [bill1, bill2], so
            // both are applied to the same loaded product object.
            prodIdAndDynMap.computeIfAbsent(dynamicObject.getLong("prod_id"), k -> new ArrayList<>()).add(dynamicObject);
            prodIds.add(dynamicObject.getLong("prod_id"));
        }
        //获取参与确认的商品
        QFilter qFilter = new QFilter("id", "in", prodIdAndDynMap.keySet());
        String selectFields = DynamicObjectUtil.getSelectfields("ent_prodmanage",false);
        // Besides the generic fields, mulmodel, the attribute entry and the protocol entry are
        // loaded, because chgEffect may clear mulmodel and the attribute handle works on
        // prodattributeentry.
        DynamicObject[] prods = BusinessDataServiceHelper.load("ent_prodmanage",selectFields+",mulmodel,prodattributeentry.seq," +
                        "prodattributeentry.prodattribute,prodattributeentry.prodattributevalue,prodattributeentry.attributeremark,"+
                        "protocolentry.prodpool,protocolentry.protocol", qFilter.toArray());
        // Keyed by SPU number, holding the ids of products that leave that SPU; chgEffect fills it
        // and the SPU cleanup near the end reads it.
        Map<String ,Set<Long>> spuAndProdMap = new HashMap<>(prods.length);
        for (DynamicObject prod : prods) {
            // Every loaded product has its bills here, since the filter was built from this map's
            // keys. Several bills of one product are applied in the order they were selected.
            for (DynamicObject chgDyn : prodIdAndDynMap.get(prod.getLong("id"))) {
                this.chgEffect(chgDyn, prod,spuAndProdMap);
            }
        }
        // Products are stored once, after every bill has been applied to them.
        SRMStoreDataTraceHelper.saveStoreData(prods);
        //商品同步到搜索平台
        if (!prodIds.isEmpty()){
            // Runs after the product save, so the index refresh sees the changed products.
            PbdMalElasticSearchUtils.MalGoodsBatchSync("pmm_prodmanage",prodIds);
        }

        OperateOption option = OperateOption.create();
        // The option for the nested pool operation carries ignoreValidation and ishasright, both
        // set to the string "true".
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        // 根据商品的结果，反向调用商品池的上架API
        QFilter prodPoolFilter = new QFilter("goods", "in", prodIds);
        // Finds every product pool whose goods field points at one of the changed products.
        DynamicObjectCollection prodPools = QueryServiceHelper.query("ent_prodpool","id", new QFilter[] { prodPoolFilter });
        Object[] prodPoolIds = prodPools.stream().map(prodPool -> prodPool.getLong("id")).toArray();
        OperationResult publishResult = OperationServiceHelper
                .executeOperate("soldpublish", "ent_prodpool",
                        prodPoolIds, option);
        CommonUtil.check(publishResult);
        //存在商品作用与多属性spu下时，移除spu与商品之间的关联
        if(!spuAndProdMap.isEmpty()) {
            QFilter spuFilter = new QFilter("number", "in", spuAndProdMap.keySet());
            // Only the SPU number and the goods column of its SKU mapping entry are needed for the
            // removal below.
            DynamicObject[] spus = BusinessDataServiceHelper.load("ent_spu", "number,spuskumapentry.goods",
                    spuFilter.toArray());//获取多属性spu
            for (DynamicObject spu : spus) {//移除spu下与当前商品关联的多属性值
                Set<Long> spuProdIds = spuAndProdMap.get(spu.getString("number"));
                DynamicObjectCollection entry = spu.getDynamicObjectCollection("spuskumapentry");
                // Example: SPU S1 has mapping rows for goods 5, 6 and 7, and the map holds S1 ->
                // {6}; rows 5 and 7 are kept.
                entry.removeIf(next -> spuProdIds.contains(next.getLong("goods_id")));
            }
            SRMStoreDataTraceHelper.saveStoreData(spus);
        }
        // The bills are saved last, with the status, date and confirming user set by chgEffect.
        SaveServiceHelper.save(dynamicObjects);
    }
    /**
     * Applies a single bill to its loaded product in memory, without saving. It then marks the
     * bill confirmed and, when needed, records the product in spuAndProdMap.
     */
    private void chgEffect(DynamicObject chgDyn,DynamicObject prod,Map<String ,Set<Long>> spuAndProdMap){
        //获取分录数据进行变更
        DynamicObjectCollection entryEntity = chgDyn.getDynamicObjectCollection("entryentity");
        //用于生效数据
        boolean attributeChange = false;
        // 遍历分录的变更数据进行变更
        for (DynamicObject entry : entryEntity) {
            // A row with a blank entryname is a header field change and gets its own handle,
            // chosen from the factory by infotype. A row naming prodattributeentry only raises the
            // flag, so the attribute handle runs once for the whole bill. Rows naming any other
            // entry are skipped here.
            if (StringUtils.isBlank(entry.getString("entryname"))) {
                // 非附属分录信息通过变更信息类型工厂类获取对应的变更工具
                CommonFieldChangeHandle fieldChangeHandle = MalProdInfoChangeFactory.getFieldChangeHandleByInfoType(entry.getString("infotype"));
                // 按照基础资料id、新值进行数据更新
                fieldChangeHandle.changeEffectUpdateProd(entry, prod);
            } else if ("prodattributeentry".equals(entry.getString("entryname"))) {
                attributeChange = true;
            }
        }
        if (attributeChange) {
            // The attribute handle receives the whole bill rather than a single row.
            CommonFieldChangeHandle fieldChangeHandle = new ProdAttributeEntryChangeHandleImpl();
            // 按照基础资料id、新值进行数据更新
            fieldChangeHandle.changeEffectUpdateProd(chgDyn, prod);
        }
        // 主图变更
        CommonFieldChangeHandle fieldChangeHandle = new PicturePropChangeHandleImpl();
        // The picture handle runs for every bill, whether or not it has entry rows.
        fieldChangeHandle.changeEffectUpdateProd(chgDyn, prod);

        // 判断商品的属性是否影响所属的SPU
        if (MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(chgDyn)) {
            // The SPU number is recorded before the next line clears it; swapping the two lines
            // would file the product under a null key.
            spuAndProdMap.computeIfAbsent(prod.getString("spunumber"),s->new HashSet<>()).add(prod.getLong("id"));
            prod.set("spunumber",null);//将商品的spunumber设置为null，即剔除SPU，变更为单SKU
            prod.set("mulmodel",false);//变更为非多型号
        }

        //设置商品信息变更为 已确认
        chgDyn.set("cfmstatus", "B");
        chgDyn.set("cfmdate", TimeServiceHelper.now());
        // The confirming user is whoever runs the operation.
        chgDyn.set("cfm", RequestContext.get().getCurrUserId());
    }
}
