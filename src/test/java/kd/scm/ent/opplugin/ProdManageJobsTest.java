/*
 * Tests ent_prodmanage save, submit, save from edit, info change, create change and download, and
 * the EntProdImport and EntProdImportNew imports, on the in-memory store. BASE seeds two
 * suppliers, a 13 tax rate, protocol 10, and goods classes of levels 3 and 2. Helpers find
 * products by number, run an import from single-quoted JSON rows, read a product's protocolentry
 * rows, and compare decimals by value.
 */
package kd.scm.ent.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.impt.ImportEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.ent.JobTestBase;

/** ent_prodmanage operations and imports, then the rules they rest on. */
class ProdManageJobsTest extends JobTestBase {
    private static final String PM = "ent_prodmanage", POOL = "ent_prodpool";
    /**
     * Class C3 is level 3 with long number C1.C2.C3; C2 is level 2, which the imports refuse.
     */
    private static final String BASE = "'bd_supplier':[{'id':1,'number':'S1'},{'id':2,'number':'S2'}],"
        + "'bd_taxrate':[{'id':5,'number':'VAT13','taxrate':13}],'ent_protocol':[{'id':10,'billno':'PRO-1'}],"
        + "'mdr_goodsclass':[{'id':6,'number':'C3','longnumber':'C1.C2.C3','level':3},"
        + "{'id':7,'number':'C2','longnumber':'C1.C2','level':2}]";
    /**
     * Import row template: number, supplier S1, extra fields that each end with a comma, and a raw
     * tax price literal, so null or '' can be passed.
     */
    private static final String ROW = "{'number':'%s','supplier':{'number':'S1'},%s'taxprice':%s}";

    /**
     * Loads the first product with the number, or null when none exists.
     */
    private static DynamicObject prod(String number) {
        DynamicObject[] found = BusinessDataServiceHelper.load(PM, "", new QFilter("number", "=", number).toArray());
        return found.length == 0 ? null : found[0];
    }

    /**
     * Joins the rows into a JSON array, turns single quotes into double, parses it to maps and
     * runs the named import plugin on ent_prodmanage.
     */
    private static ApiResult imp(String plugin, String... rows) {
        List<Map<String, Object>> list =
            (List)JSON.parseArray(("[" + String.join(",", rows) + "]").replace('\'', '"'));
        return ImportEntry.run(PM, "kd.scm.ent.opplugin." + plugin, list);
    }

    private static DynamicObjectCollection entries(long id) {
        return load(PM, id).getDynamicObjectCollection("protocolentry");
    }

    /**
     * compareTo ignores scale, so 5 and 5.00 are equal.
     */
    private static void dec(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal)actual), expected + " vs " + actual);
    }

    @Test
    void saveZeroesTaxPriceAddsPoolUnlinksUnauditedAndRefusesBarcode() {
        // P1 (status A) has pools 21 and 23 (status B) but no entries. P2 (C) links pool 22. P4
        // (C) links pool 24, which has protocol 10.
        data("{" + BASE + ",'ent_prodpool':[{'id':21,'goods':101},{'id':22,'goods':102},{'id':23,'goods':101,"
            + "'status':'B'},{'id':24,'goods':104,'protocol':10}],'ent_prodmanage':["
            + "{'id':101,'number':'P1','status':'A','supplier':1,'barcode':'B1'},"
            + "{'id':102,'number':'P2','status':'C','supplier':1,'barcode':'B2','taxprice':3,"
            + "'protocolentry':[{'id':31,'prodpool':22}]},{'id':104,'number':'P4','status':'C','supplier':1,"
            + "'protocolentry':[{'id':34,'prodpool':24}]}]}");
        OperationResult r0 = op("save", PM, 101L, 102L, 104L); assertTrue(r0.isSuccess(), messages(r0));
        dec("0", load(PM, 101).get("taxprice"));
        // Save gives P1 a new pool in its first entry. Unaudited pool 21 loses its goods, while
        // pool 23 in status B keeps them.
        long newPool = entries(101).get(0).getLong("prodpool");
        assertNotNull(load(POOL, newPool));
        assertEquals(101, load(POOL, newPool).getLong("goods"));
        assertEquals(0, load(POOL, 21).getLong("goods"));
        assertEquals(101, load(POOL, 23).getLong("goods")); // submitted pool keeps its goods
        assertEquals(1, entries(102).size());
        assertEquals(2, entries(104).size()); // its only pool has a protocol
        assertEquals(102, load(POOL, 22).getLong("goods"));
        // P3 reuses P1's barcode B1 under the same supplier, so its save is refused.
        data("{'ent_prodmanage':[{'id':103,'number':'P3','status':'A','supplier':1,'barcode':'B1'}]}");
        OperationResult r = op("save", PM, 103L);
        assertFalse(r.isSuccess());
        assertTrue(messages(r).contains("商品“P3”的条形码“B1”已被商品“P1”使用"), messages(r));
    }

    @Test
    void submitLinksPoolsToProductAndSetsStatusB() {
        // Pool 21 has a protocol but no goods and is linked by P1. Pool 22 names P1 as goods but
        // is not linked. P2, with no status, holds barcode B1.
        data("{" + BASE + ",'ent_prodpool':[{'id':21,'protocol':10},{'id':22,'goods':101}],'ent_prodmanage':["
            + "{'id':101,'number':'P1','status':'A','supplier':1,'barcode':'B0',"
            + "'protocolentry':[{'id':31,'protocol':10,'prodpool':21}]},{'id':102,'number':'P2','supplier':1,'barcode':'B1'},"
            + "{'id':103,'number':'P3','status':'A','supplier':1,'barcode':'B1'}]}");
        // P3 shares B1 with stored P2, so submit fails and P3 stays in status A.
        OperationResult bad = op("submit", PM, 103L);
        assertTrue(messages(bad).contains("已被商品“P2”使用"), messages(bad));
        assertEquals("A", load(PM, 103).getString("status"));
        assertTrue(op("submit", PM, 101L).isSuccess());
        assertEquals("B", load(PM, 101).getString("status"));
        // After submit, both of P1's entries point at pools whose goods are P1, while unlinked
        // pool 22 loses its goods.
        assertEquals(2, entries(101).size());
        for (DynamicObject e : entries(101)) {
            assertEquals(101, load(POOL, e.getLong("prodpool")).getLong("goods"));
        }
        assertEquals(0, load(POOL, 22).getLong("goods"));
    }

    @Test
    void saveFromEditCreatesAuditedPoolsCopiesEntryValuesAndDeletesListedPools() {
        // P1 (status C) has three entries. 31 has a protocol and no pool. 32 links pool 21 with
        // prices, visibility, a date, region tags and an escaped-JSON ladder. 33 links listed pool
        // 23.
        data("{" + BASE + ",'bd_measureunits':[{'id':2}],'bos_org':[{'id':3}],'bd_currency':[{'id':4}],"
            + "'bd_admindivision':[{'id':301},{'id':302}],'ent_prodpool':[{'id':21,'goods':101,'mallstatus':'C'},"
            + "{'id':22,'goods':101},{'id':23,'goods':101,'mallstatus':'B','taxprice':7}],'ent_prodmanage':["
            + "{'id':101,'number':'P1','status':'C','supplier':1,'unit':2,'createorg':3,'curr':4,'protocolentry':["
            + "{'id':31,'protocol':10,'entry_taxprice':11.3},"
            + "{'id':32,'prodpool':21,'entry_taxprice':9,'entry_price':8,'entry_pricetype':'B',"
            + "'entry_isgoodvisible':true,'entry_priceeffectdate':'2026-07-01','entrybigaddresslist_tag':'[301,302]',"
            + "'entrypricelist':'[{\\'qtyfrom\\':1,\\'qtyto\\':10,\\'ladprice\\':8.5}]'},"
            + "{'id':33,'prodpool':23,'entry_taxprice':5}]},{'id':102,'number':'P2','status':'C'}]}");
        // deleteProdPoolIds removes pool 21 even though product 102 has no entries; the pool is
        // then stored again for the next save.
        assertTrue(op("save", PM, option("isSaveFromEdit=true", "deleteProdPoolIds=21"), 102L).isSuccess());
        assertNull(load(POOL, 21)); // no protocol entries: the listed pool is still deleted
        data("{'ent_prodpool':[{'id':21,'goods':101,'mallstatus':'C'}]}");
        assertTrue(op("save", PM, option("isSaveFromEdit=true", "deleteProdPoolIds=22"), 101L).isSuccess());
        // Entry 31 had no pool, so save created one in status C with an auditor and audit date,
        // goods P1 and tax price 11.3.
        DynamicObject made = load(POOL, entries(101).get(0).getLong("prodpool"));
        assertEquals("C", made.getString("status"));
        assertEquals(1, made.getLong("auditor"));
        assertNotNull(made.getDate("auditdate"));
        assertEquals(101, made.getLong("goods"));
        dec("11.3", made.get("taxprice"));
        // Entry 32's values go onto pool 21, with unit, create org as audit org, and currency from
        // the product. The region tag [301,302] becomes two address rows.
        DynamicObject p = load(POOL, 21);
        dec("9", p.get("taxprice"));
        dec("8", p.get("price"));
        assertEquals("B", p.getString("pricetype"));
        assertTrue(p.getBoolean("isgoodvisible"));
        assertEquals("2026-07-01", p.getString("priceeffectdate"));
        assertEquals(2, p.getLong("unit"));
        assertEquals(3, p.getLong("auditorg"));
        assertEquals(4, p.getLong("curr"));
        assertEquals(302, p.getDynamicObjectCollection("addressentry").get(1).getLong("address"));
        assertEquals(2, p.getDynamicObjectCollection("addressentry").size());
        dec("8.5", p.getDynamicObjectCollection("priceentry").get(0).get("ladprice"));
        // Pool 22 was listed for deletion. Pool 23 (mallstatus B) keeps tax price 7 although entry
        // 33 says 5.
        assertNull(load(POOL, 22));
        dec("7", load(POOL, 23).get("taxprice"));
    }

    @Test
    void infoChangeRefusesUnauditedProduct() {
        data("{'ent_prodmanage':[{'id':101,'number':'P1','status':'C'},{'id':102,'number':'P2','status':'A'}]}");
        assertTrue(op("infochange", PM, 101L).isSuccess());
        OperationResult r = op("infochange", PM, 102L);
        assertFalse(r.isSuccess());
        assertTrue(messages(r).contains("商品“P2”未审核，不能进行信息变更"), messages(r));
    }

    @Test
    void createChangeSavesBillOrCancelsOnOpenBill() {
        // Product 103 already has change bill CHG-1 in confirm status A.
        data("{" + BASE + ",'ent_prodmanage':[{'id':101,'number':'P1','status':'C','supplier':1,'thumbnail':'a.png'},"
            + "{'id':103,'number':'P3','status':'C','supplier':1}],"
            + "'ent_prodchange_manage':[{'id':401,'billno':'CHG-1','prod':103,'cfmstatus':'A'}]}");
        assertTrue(op("createchange", PM, 101L).isSuccess());
        DynamicObject[] bills = BusinessDataServiceHelper.load("ent_prodchange_manage", "",
            new QFilter("prod", "=", 101L).toArray());
        assertEquals(1, bills.length);
        assertEquals("1", bills[0].getString("origin"));
        assertEquals("a.png", bills[0].getString("oldthumbnail"));
        OperationResult r = op("createchange", PM, 103L);
        assertFalse(r.isSuccess());
        assertTrue(r.getMessage().contains("商品P3已存在未确认的信息变更单CHG-1"), r.getMessage());
    }

    @Test
    void downloadTakesDownProductsRefusesOtherPoolsAndSyncs() {
        // P1's only pool 21 has mallstatus B. P3's pool 23 has C, which download refuses.
        data("{" + BASE + ",'ent_prodpool':[{'id':21,'mallstatus':'B'},{'id':23,'mallstatus':'C'}],'ent_prodmanage':["
            + "{'id':101,'number':'P1','mallstatus':'B','protocolentry':[{'id':31,'prodpool':21}]},"
            + "{'id':103,'number':'P3','mallstatus':'B','protocolentry':[{'id':33,'prodpool':23}]}]}");
        String log = out(() -> assertTrue(op("download", PM, 101L).isSuccess()));
        assertEquals("C", load(PM, 101).getString("mallstatus"));
        // Taking P1 down prints a search sync line with its id.
        assertTrue(log.contains("search sync pmm_prodmanage [101]"), log);
        OperationResult r = op("download", PM, 103L);
        assertTrue(messages(r).contains("仅支持对待上架或已上架的商品下架"), messages(r));
        assertEquals("B", load(PM, 103).getString("mallstatus"));
    }

    @Test
    void importFillsClassPriceOriginAndRefusesNonLevel3Class() {
        data("{" + BASE + "}");
        // P3 is valid, P4's class C2 is not level 3, P5 has no tax rate and P6 a null tax price.
        ApiResult r = imp("EntProdImport", String.format(ROW, "P3", "'category':{'number':'C3'},'taxrateid':{'number':'VAT13'},", "5.65"),
            String.format(ROW, "P4", "'category':{'number':'C2'},'taxrateid':{'number':'VAT13'},", "1.13"),
            String.format(ROW, "P5", "'category':{'number':'C3'},", "2"),
            String.format(ROW, "P6", "'category':{'number':'C3'},'taxrateid':{'number':'VAT13'},", "null"));
        DynamicObject p = prod("P3");
        assertEquals("C1.C2.C3", p.getString("catlongnumber"));
        // P3's price is 5.65 / 1.13 = 5.00, and its shop price keeps the tax price 5.65.
        dec("5.00", p.get("price"));
        dec("13", p.get("taxrate"));
        dec("5.65", p.get("shopprice"));
        assertEquals("1", p.getString("origin"));
        assertNull(prod("P4"));
        assertTrue(r.getMessage().contains("row 2: 商品分类应为三级分类"), r.getMessage());
        // P5 is still saved, with price equal to its tax price 2, and also gets a row-3 message
        // asking for a tax rate code.
        dec("2", prod("P5").get("price"));
        assertTrue(r.getMessage().contains("row 3: 请填写税率编码"), r.getMessage());
        assertTrue(r.getMessage().contains("row 4: 含税单价不能为空"), r.getMessage());
        assertNull(prod("P6"));
    }

    @Test
    void batchImportRefusesRowsWithMessagesAndRepublishesSoldPools() {
        // P1 exists with pool 21 at mallstatus B and pool 22 at A.
        data("{" + BASE + ",'ent_prodmanage':[{'id':101,'number':'P1','supplier':1}],"
            + "'ent_prodpool':[{'id':21,'goods':101,'mallstatus':'B'},{'id':22,'goods':101,'mallstatus':'A'}]}");
        String[] box = new String[1];
        // P1 updates product 101. P4 has a bad class, P5 no tax rate, P6 no class and P7 an empty
        // tax price.
        String log = out(() -> box[0] = imp("EntProdImportNew",
            String.format(ROW, "P1", "'id':101,'category':{'number':'C3'},'taxrateid':{'number':'VAT13'},", "5.65"),
            String.format(ROW, "P4", "'category':{'number':'C2'},'taxrateid':{'number':'VAT13'},", "1"),
            String.format(ROW, "P5", "'category':{'number':'C3'},", "2"),
            String.format(ROW, "P6", "'taxrateid':{'number':'VAT13'},", "3"),
            String.format(ROW, "P7", "'category':{'number':'C3'},'taxrateid':{'number':'VAT13'},", "''")).getMessage());
        DynamicObject p = load(PM, 101);
        assertEquals("C1.C2.C3", p.getString("catlongnumber"));
        dec("5.00", p.get("price"));
        assertEquals("1", p.getString("origin"));
        // Only pool 21, at mallstatus B, is republished after the update.
        assertTrue(log.contains("soldpublish ent_prodpool [21]"), log);
        assertTrue(box[0].contains("row 2: 商品分类应为三级分类。") && box[0].contains("row 3: 税率编码不能为空。")
            && box[0].contains("row 4: 商品分类不能为空。") && box[0].contains("row 5: 含税单价不能为空。"), box[0]);
        // Unlike EntProdImport, this import creates none of the rows with messages, P5 included.
        assertNull(prod("P4"));
        assertNull(prod("P5"));
        assertNull(prod("P6"));
        assertNull(prod("P7"));
    }

    @Test
    void barcodeRuleSkipsBlankAllowsOtherSupplierAndChecksTheBatchItself() {
        // P1 and P2 of supplier 1 hold B1 and B2. P3 has no barcode, P4 a blank one, and P5 reuses
        // B1 under supplier 2.
        data("{" + BASE + ",'ent_prodmanage':[{'id':101,'number':'P1','supplier':1,'barcode':'B1','status':'C'},"
            + "{'id':102,'number':'P2','supplier':1,'barcode':'B2','status':'C'},{'id':103,'number':'P3','supplier':1,'status':'C'},"
            + "{'id':104,'number':'P4','supplier':1,'barcode':' ','status':'C'},"
            + "{'id':105,'number':'P5','supplier':2,'barcode':'B1','status':'C'},{'id':106,'number':'P6','supplier':1}]}");
        // Blank barcodes are skipped, and a barcode held under another supplier is allowed.
        assertTrue(op("save", PM, 103L, 104L, 105L).isSuccess());
        DynamicObject a = load(PM, 101), b = load(PM, 102);
        // P1 and P2 swap barcodes in one batch. Stored values of batch products give way to the
        // batch values, so there is no conflict.
        a.set("barcode", "B2");
        b.set("barcode", "B1");
        assertTrue(OperationServiceHelper.executeOperate("save", PM, new DynamicObject[] {a, b}, null).isSuccess());
        assertEquals("B2", load(PM, 101).getString("barcode"));
        // Two new products (id 0) with the same supplier and barcode refuse each other, one
        // message each.
        DynamicObject n1 = BusinessDataServiceHelper.newDynamicObject(PM), n2 = BusinessDataServiceHelper.newDynamicObject(PM);
        for (DynamicObject n : new DynamicObject[] {n1, n2}) {
            n.set("number", "N");
            n.set("supplier", 2L);
            n.set("barcode", "B9");
        }
        OperationResult r = OperationServiceHelper.executeOperate("save", PM, new DynamicObject[] {n1, n2}, null);
        assertEquals(2, r.getAllErrorOrValidateInfo().size(), messages(r));
        assertNull(prod("N"));
    }

    @Test
    void downloadKeepsStatusWithAllProtocolsAndChecksOnlySelectedPools() {
        // Pool 21 has mallstatus A and 22 has C. P2 links both, and P3 links none.
        data("{" + BASE + ",'ent_prodpool':[{'id':21,'mallstatus':'A'},{'id':22,'mallstatus':'C'}],'ent_prodmanage':["
            + "{'id':101,'number':'P1','mallstatus':'B','protocolentry':[{'id':31,'protocol':10,'prodpool':21}]},"
            + "{'id':102,'number':'P2','mallstatus':'B','protocolentry':[{'id':32,'protocol':10,'prodpool':22},"
            + "{'id':33,'protocol':10,'prodpool':21}]},{'id':103,'number':'P3','mallstatus':'B'}]}");
        assertTrue(op("download", PM, 101L, 103L).isSuccess());
        assertEquals("B", load(PM, 101).getString("mallstatus"));
        // P2's pool 22 fails the check. Naming only pool 21 in selectedProdPoolIds limits the
        // check to that pool.
        assertFalse(op("download", PM, 102L).isSuccess());
        assertTrue(op("download", PM, option("selectedProdPoolIds=21"), 102L).isSuccess());
    }

    @Test
    void importKeepsGivenOriginAndPricesWithoutKnownRate() {
        data("{" + BASE + "}");
        // P1 gives origin 2 and an unknown tax rate X, P2 an unknown class C9, and P3 no class.
        imp("EntProdImport", String.format(ROW, "P1", "'origin':'2','category':{'number':'C3'},'taxrateid':{'number':'X'},", "4"),
            String.format(ROW, "P2", "'category':{'number':'C9'},'taxrateid':{'number':'VAT13'},", "4"),
            String.format(ROW, "P3", "'taxrateid':{'number':'VAT13'},", "4"));
        imp("EntProdImportNew", String.format(ROW, "P4", "'origin':'3','category':{'number':'C3'},'taxrateid':{'number':'X'},", "4"));
        // A given origin is kept, and with no known rate the price equals the tax price 4. Rows
        // with an unknown or missing class are not created.
        assertEquals("2", prod("P1").getString("origin"));
        dec("4", prod("P1").get("price"));
        assertNull(prod("P2"));
        assertNull(prod("P3"));
        assertEquals("3", prod("P4").getString("origin"));
        dec("4", prod("P4").get("price"));
    }

    @Test
    void saveFromEditOfUnauditedProductKeepsLaddersAndAddressesUnlessTypeBAndTagGiven() {
        // Unaudited P1 has entry 31 with a protocol and no pool, and entry 32 linking pool 21 with
        // price type A and a ladder tag.
        data("{" + BASE + ",'bd_admindivision':[{'id':301}],'ent_prodpool':[{'id':21,'mallstatus':'C',"
            + "'addressentry':[{'id':41,'address':301}],'priceentry':[{'id':42,'ladprice':6}]}],'ent_prodmanage':["
            + "{'id':101,'number':'P1','status':'A','protocolentry':[{'id':31,'protocol':10},"
            + "{'id':32,'protocol':10,'prodpool':21,'entry_pricetype':'A','entrypricelist':'[{\\'ladprice\\':1}]'}]}]}");
        assertTrue(op("save", PM, option("isSaveFromEdit=1"), 101L).isSuccess());
        // For the unaudited product, the pool made for entry 31 is in status C but has no goods.
        DynamicObject made = load(POOL, entries(101).get(0).getLong("prodpool"));
        assertEquals("C", made.getString("status"));
        assertEquals(0, made.getLong("goods"));
        assertEquals(2, entries(101).size());
        DynamicObject p = load(POOL, 21);
        // Type A with a ladder tag leaves pool 21's ladder of 6 and its address 301 unchanged.
        assertEquals("A", p.getString("pricetype"));
        dec("6", p.getDynamicObjectCollection("priceentry").get(0).get("ladprice"));
        assertEquals(301, p.getDynamicObjectCollection("addressentry").get(0).getLong("address"));
    }
}
