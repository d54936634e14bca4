/*
 * Tests bill operations run through the operation engine on the in-memory store. They cover
 * change-bill submit and confirm, pool audit, upload and download requests, protocol confirm, SPU
 * save, attribute-value save and supplier-request submit. PROD and REQS seed shared products, an
 * SPU, pools and requests. Each test loads data, runs op, then reloads records and checks fields,
 * messages or printed output.
 */
package kd.scm.ent.opplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.ent.JobTestBase;

/** Change bills, pool audit, listing requests, protocols, SPU, attribute values, supplier requests. */
class BillJobsTest extends JobTestBase {
    private static final String CHG = "ent_prodchange_manage", PM = "ent_prodmanage", POOL = "ent_prodpool",
        REQ = "ent_prodrequest", PRO = "ent_protocol", SUP = "ent_suprequest";
    /**
     * P1 (status A) is the SPU main product with one attribute row, 1011 of value 311. P2 (status
     * C) is also in SPU1. P3 (status A) has barcode 690003 and origin 1.
     */
    private static final String PROD = "'ent_prodmanage':[{'id':101,'number':'P1','name':'Pen','status':'A',"
        + "'supplier':1,'thumbnail':'pen.png','spunumber':'SPU1','mulmodel':true,'spumainprod':true,"
        + "'prodattributeentry':[{'id':1011,'prodattributevalue':311}]},{'id':102,'number':'P2','status':'C',"
        + "'supplier':1,'thumbnail':'p.png','spunumber':'SPU1'},{'id':103,'number':'P3','status':'A','supplier':1,"
        + "'thumbnail':'i.png','barcode':'690003','origin':'1'}],'ent_spu':[{'id':501,'number':'SPU1',"
        + "'spuskumapentry':[{'goods':101},{'goods':102,'spumainprod':true}]}]";
    // 701 good; 702 barcode of P3; 703 disagreed, and its period overlaps pool 611 of P3
    private static final String REQS = ",'ent_prodpool':[{'id':620,'goods':101,'protocol':10,'status':'A',"
        + "'taxprice':1},{'id':611,'goods':103,'protocol':11,'mallstatus':'B','salestatus':'A',"
        + "'priceeffectdate':'2026-01-01','priceinvaliddate':'2026-12-31'}],'ent_prodrequest':[{'id':701,"
        + "'billno':'R1','billstatus':'A','biztype':'1','supplier':1,'entryentity':[{'goods':101,'class':6,"
        + "'protocol':10,'taxprice':12,'shopprice':13,'pricetype':'A','priceeffectdate':'2026-07-01',"
        + "'priceinvaliddate':'2026-12-31','subentryentity':[{'qtyfrom':1,'ladprice':9}]},{'goods':102,"
        + "'class':6,'taxprice':3,'pricetype':'B','subentryentity':[{'qtyfrom':1,'ladprice':5}]}]},{'id':702,"
        + "'billno':'R2','billstatus':'B','biztype':'1','supplier':1,'entryentity':[{'goods':102,"
        + "'barcode':'690003','taxprice':3}]},{'id':703,'billno':'R3','billstatus':'A','cfmstatus':'C',"
        + "'biztype':'1','supplier':1,'entryentity':[{'goods':103,'class':6,'protocol':10,'taxprice':3,"
        + "'priceeffectdate':'2026-07-01','priceinvaliddate':'2026-08-31'}]}]";

    /**
     * Collects field from each row in order, for list comparisons.
     */
    private static List<Long> ids(List<DynamicObject> rows, String field) {
        List<Long> l = new ArrayList<>();
        rows.forEach(r -> l.add(r.getLong(field)));
        return l;
    }

    /**
     * Checks the confirmer field holds 1 and the date equals TimeServiceHelper.now().
     */
    private static void confirmed(DynamicObject o, String by, String at) {
        assertEquals(1L, o.getLong(by));
        assertEquals(TimeServiceHelper.now(), o.getDate(at));
    }

    @Test
    void changeSubmitSetsAOrRefusesSubmittedAndEmptyBills() {
        // C1 is new with a row, C2 and C3 are already A and B, C4 has no entryentity, and C5 was
        // disagreed (C).
        data("{'ent_prodchange_manage':[{'id':1,'billno':'C1','entryentity':[{'chgfield':'name'}]},{'id':2,"
            + "'billno':'C2','cfmstatus':'A','entryentity':[{}]},{'id':3,'billno':'C3','cfmstatus':'B',"
            + "'entryentity':[{}]},{'id':4,'billno':'C4'},{'id':5,'billno':'C5','cfmstatus':'C','entryentity':[{}]}]}");
        String m = messages(op("submit", CHG, 1L, 2L, 3L, 4L, 5L));
        assertEquals("A", load(CHG, 1).getString("cfmstatus"));
        assertEquals("B", load(CHG, 1).getString("billstatus"));
        assertEquals("A", load(CHG, 5).getString("cfmstatus")); // a disagreed bill may be submitted again
        // The refused empty bill C4 keeps a null status.
        assertNull(load(CHG, 4).getString("cfmstatus"));
        // Each refusal is prefixed with its bill number.
        assertTrue(m.contains("C2: 单据“C2”已提交") && m.contains("C3: 单据“C3”已提交") && m.contains("C4: 单据“C4”没有"), m);
    }

    @Test
    void confirmAgreeAppliesFieldPictureAttributeAndDetachesSpu() {
        // The bill renames by value and flags prodattributeentry. Its attribute row points back to
        // product row 1011 through srcbillentryid and carries value 312.
        data("{" + PROD + ",'ent_prodpool':[{'id':601,'goods':101}],'ent_prodchange_manage':[{'id':1,'prod':101,"
            + "'thumbnail':'new.png','entryentity':[{'chgfield':'name','newvalue':'Pen2'},"
            + "{'entryname':'prodattributeentry'}],'prodattributeentry':[{'srcbillentryid':1011,'prodattributevalue':312}]}]}");
        assertTrue(op("confirmagree", CHG, 1L).isSuccess());
        DynamicObject p = load(PM, 101), b = load(CHG, 1);
        assertEquals("Pen2", p.getString("name"));
        assertEquals("new.png", p.getString("thumbnail"));
        assertEquals(312L, p.getDynamicObjectCollection("prodattributeentry").get(0).getLong("prodattributevalue"));
        // Changing attributes detaches P1 from SPU1: spunumber is cleared, mulmodel turns false,
        // and its map row goes, leaving only P2.
        assertNull(p.getString("spunumber"));
        assertFalse(p.getBoolean("mulmodel"));
        assertEquals(asList(102L), ids(load("ent_spu", 501).getDynamicObjectCollection("spuskumapentry"), "goods"));
        assertEquals("B", b.getString("cfmstatus"));
        confirmed(b, "cfm", "cfmdate");
    }

    @Test
    void confirmAgreeWithoutAttributeChangeKeepsSpuAndSetsReferences() {
        // Bill 1 sets the unit as basedata by id 77 and bill 2 renames; neither touches
        // attributes.
        data("{" + PROD + ",'ent_prodchange_manage':[{'id':1,'prod':101,'thumbnail':'pen.png',"
            + "'entryentity':[{'chgfield':'unit','infotype':'basedata','basedataid':77}]},{'id':2,'prod':101,"
            + "'thumbnail':'pen.png','entryentity':[{'chgfield':'name','newvalue':'Pen2'}]}]}");
        assertTrue(op("confirmagree", CHG, 1L, 2L).isSuccess());
        DynamicObject p = load(PM, 101);
        assertEquals(77L, p.getLong("unit"));
        assertEquals("Pen2", p.getString("name"));
        assertEquals("B", load(CHG, 1).getString("cfmstatus"));
        // Without an attribute row, the SPU link, the attribute value 311 and both SPU map rows
        // stay.
        assertEquals("SPU1", p.getString("spunumber"));
        assertTrue(p.getBoolean("mulmodel"));
        assertEquals(311L, p.getDynamicObjectCollection("prodattributeentry").get(0).getLong("prodattributevalue"));
        assertEquals(2, load("ent_spu", 501).getDynamicObjectCollection("spuskumapentry").size());
    }

    @Test
    void confirmDisagreeSetsCWithOpinionConfirmerAndDate() {
        data("{'ent_prodchange_manage':[{'id':1,'cfmstatus':'A'},{'id':2,'cfmopinion':'old'}]}");
        // Bill 1 is disagreed with an opinion option, bill 2 without one.
        assertTrue(op("confirmdisagree", CHG, option("opinion=no"), 1L).isSuccess());
        assertTrue(op("confirmdisagree", CHG, 2L).isSuccess());
        DynamicObject b = load(CHG, 1);
        assertEquals("C", b.getString("cfmstatus"));
        assertEquals("no", b.getString("cfmopinion"));
        confirmed(b, "cfm", "cfmdate");
        assertEquals("old", load(CHG, 2).getString("cfmopinion")); // no option: the stored opinion stays
    }

    @Test
    void poolAuditAddsPoolsToProductAndDropsStaleEntries() {
        // Product 101 already lists pools 602 (mallstatus F), 603 (B) and 604; pool 605 has no
        // goods.
        data("{'ent_prodmanage':[{'id':101,'protocolentry':[{'prodpool':602},{'prodpool':603},{'prodpool':604}]}],"
            + "'ent_prodpool':[{'id':601,'goods':101},{'id':602,'goods':101,'mallstatus':'F'},"
            + "{'id':603,'goods':101,'mallstatus':'B'},{'id':604,'goods':101},{'id':605}]}");
        assertTrue(op("audit", POOL, 601L, 604L, 605L).isSuccess());
        // 603 is kept and 602 dropped, and the audited pools 601 and 604 follow in audit order, so
        // 604 appears once, after 601.
        assertEquals(asList(603L, 601L, 604L), ids(load(PM, 101).getDynamicObjectCollection("protocolentry"), "prodpool"));
        // A pool without goods is still audited to status C.
        assertEquals("C", load(POOL, 605).getString("status"));
    }

    @Test
    void requestSaveUpsertsPoolsAndRefusesConflicts() {
        data("{" + PROD + REQS + "}");
        // R1 saves and is marked E. R2 is refused for reusing P3's barcode. R3 is refused for
        // overlapping pool 611.
        String m = messages(op("save", REQ, 701L, 702L, 703L));
        assertEquals("E", load(REQ, 701).getString("cfmstatus"));
        assertNull(load(REQ, 702).getString("cfmstatus"));
        DynamicObject pool = load(POOL, 620);
        // Pool 620 held P1 with protocol 10, matching R1's first row, so it takes that row's tax
        // price 12 and its single ladder row.
        assertEquals(12, pool.getBigDecimal("taxprice").intValue());
        assertEquals(1, pool.getDynamicObjectCollection("priceentry").size());
        assertEquals(3, MemoryStore.get().records(POOL).size()); // 620 updated, one new for P2
        assertTrue(m.contains("R2: 商品“P2”与已有供应商端暂存的商品“P3”") && m.contains("R3: 商品P3存在"), m);
    }

    @Test
    void requestSubmitClearsTypeALaddersCopiesPricesAndStartsWorkflow() {
        data("{" + PROD + REQS + "}");
        // A one-element array lets the lambda passed to out hand the messages back.
        String[] m = new String[1];
        data("{'ent_prodrequest':[{'id':704,'billno':'R4','billstatus':'A','biztype':'1','supplier':1,"
            + "'entryentity':[{'goods':102,'class':6,'taxprice':3}]}]}");
        // out captures what the run prints, including a pmm_prodaudit line per bill that starts a
        // workflow.
        String o = out(() -> m[0] = messages(op("submit", REQ, 701L, 703L, 704L)));
        DynamicObject b = load(REQ, 701), p = load(PM, 101);
        assertEquals("A", b.getString("cfmstatus"));
        assertEquals("B", b.getString("billstatus"));
        // R1's first row has price type A, so its ladder is cleared; the second row is type B and
        // keeps its ladder.
        assertEquals(0, b.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").size());
        assertEquals(1, b.getDynamicObjectCollection("entryentity").get(1).getDynamicObjectCollection("subentryentity").size());
        // R1's prices 12 and 13 are copied onto P1, which is in status A.
        assertEquals(12, p.getBigDecimal("taxprice").intValue());
        assertEquals(13, p.getBigDecimal("shopprice").intValue());
        assertEquals(0, load(PM, 102).getBigDecimal("taxprice").signum()); // status C: not copied
        assertTrue(o.contains("pmm_prodaudit for 701") && o.contains("pmm_prodaudit for 704"), o);
        assertEquals(101, load(POOL, 620).getLong("goods")); // the saved pool keeps its goods
        // R3 has confirm status C, so it is refused and keeps bill status A.
        assertTrue(m[0].contains("R3: 不同意"), m[0]);
        assertEquals("A", load(REQ, 703).getString("billstatus"));
    }

    @Test
    void requestDeleteDropsOnlyUnauditedUnlistedPoolsAndDraftGoods() {
        // Only pool 621 matches a row (P1, protocol 10) with status A and no mallstatus. 622 has
        // status C, 623 has status B and mallstatus B, and 624's empty protocol matches no row.
        data("{" + PROD + ",'ent_prodpool':[{'id':621,'goods':101,'protocol':10,'status':'A'},{'id':622,'goods':103,"
            + "'protocol':10,'status':'C'},{'id':623,'goods':102,'status':'B','mallstatus':'B'},{'id':624,'goods':101}],"
            + "'ent_prodrequest':[{'id':701,'biztype':'1','entryentity':[{'goods':101,'protocol':10},{'goods':103,"
            + "'protocol':10},{'goods':102}]}]}");
        assertTrue(op("delete", REQ, 701L).isSuccess());
        assertNull(load(REQ, 701));
        assertEquals(asList(622L, 623L, 624L), ids(MemoryStore.get().records(POOL), "id"));
        // Products P1 and P3 (status A) go with the request; P2 in status C stays.
        assertNull(load(PM, 101));
        assertNull(load(PM, 103));
        assertNotNull(load(PM, 102));
    }

    @Test
    void downloadRequestSaveAndDeleteLeavePoolsAlone() {
        // With biztype 2, save leaves pool 621's tax price at 1 and delete leaves the pool in
        // place.
        data("{" + PROD + ",'ent_prodpool':[{'id':621,'goods':102,'protocol':10,'status':'A','mallstatus':'B','taxprice':1}],"
            + "'ent_prodrequest':[{'id':702,'biztype':'2','entryentity':[{'goods':102,'protocol':10,'taxprice':5}]}]}");
        assertTrue(op("save", REQ, 702L).isSuccess());
        assertEquals(1, load(POOL, 621).getBigDecimal("taxprice").intValue());
        assertTrue(op("delete", REQ, 702L).isSuccess());
        assertNotNull(load(POOL, 621));
    }

    @Test
    void protocolConfirmSetsStatusConfirmorAndDate() {
        // Confirm status starts at B. The protocol's period contains the clock, so it ends as
        // protocol status B and confirm status C.
        data("{'ent_protocol':[{'id':11,'effectdate':'2026-06-01','invaliddate':'2026-12-31','confirmstatus':'B'}]}");
        assertTrue(op("confirm", PRO, 11L).isSuccess());
        DynamicObject p = load(PRO, 11);
        assertEquals("B", p.getString("protocolstatus"));
        assertEquals("C", p.getString("confirmstatus"));
        confirmed(p, "confirmor", "confirmdate");
    }

    @Test
    void protocolStatusFollowsDayBoundsAndSource() {
        // The clock is set to the last second of a day, so the invalid date must count through its
        // whole day.
        System.setProperty("now", "2026-06-15 23:59:59");
        data("{'ent_protocol':[{'id':10,'effectdate':'2026-06-16','invaliddate':'2026-12-31'},{'id':11,"
            + "'effectdate':'2026-06-15','invaliddate':'2026-06-15'},{'id':12,'effectdate':'2026-01-01',"
            + "'invaliddate':'2026-06-14'},{'id':13,'prosource':'2','effectdate':'2025-01-01','invaliddate':'2025-12-31'},"
            + "{'id':14}]}");
        assertTrue(op("confirm", PRO, 10L, 11L, 12L, 13L, 14L).isSuccess());
        StringBuilder s = new StringBuilder();
        for (long id = 10; id < 15; id++) {
            s.append(load(PRO, id).getString("protocolstatus"));
        }
        assertEquals("ABCBA", s.toString()); // not yet, whole last day, expired, source 2, no dates
    }

    @Test
    void protocolUnconfirmResetsStatusFields() {
        data("{'ent_protocol':[{'id':14,'protocolstatus':'B','confirmstatus':'C','confirmor':1,'confirmdate':'2026-06-01'}]}");
        assertTrue(op("unconfirm", PRO, 14L).isSuccess());
        DynamicObject p = load(PRO, 14);
        assertEquals("", p.getString("protocolstatus"));
        assertEquals("B", p.getString("confirmstatus"));
        assertNull(p.get("confirmor"));
        assertNull(p.getDate("confirmdate"));
    }

    @Test
    void spuSaveCopiesMainProdFlagOrIsRefused() {
        data("{" + PROD + "}");
        // SPU2's only map row is marked for display as main but names no goods.
        data("{'ent_spu':[{'id':502,'number':'SPU2','spuskumapentry':[{'displaymainprod':true}]}]}");
        String m = messages(op("save", "ent_spu", 501L, 502L));
        // Saving SPU1 copies each map row's main flag onto its product: P1's row has none and
        // turns false, P2's turns true.
        assertFalse(load(PM, 101).getBoolean("spumainprod"));
        assertTrue(load(PM, 102).getBoolean("spumainprod"));
        assertTrue(m.contains("SPU2: 搜索显示"), m);
        assertTrue(op("save", "ent_spu", option("source=pmm_prodmanage"), 502L).isSuccess()); // product side: no check
    }

    @Test
    void attributeValueSaveSetsCOrRefusesPurchaserValues() {
        // RED has origin 1 and is saved to status C. BLUE has origin 2 and is refused with the
        // purchaser-maintained message, staying A.
        data("{'ent_prodattributevalue':[{'id':1,'number':'RED','origin':'1','status':'A'},"
            + "{'id':2,'number':'BLUE','origin':'2','status':'A'}]}");
        String m = messages(op("save", "ent_prodattributevalue", 1L, 2L));
        assertEquals("C", load("ent_prodattributevalue", 1).getString("status"));
        assertEquals("A", load("ent_prodattributevalue", 2).getString("status"));
        assertTrue(m.contains("BLUE: 不能修改"), m);
    }

    @Test
    void supRequestSubmitTakesJbflbzGroupAndSupplierContactsAndStartsWorkflow() {
        // Supplier 1 has a group detail under standard JBFLBZ (group 3) and one under X (group 9);
        // supplier 2 has none. Request 201 carries an old linkman and a suggestion.
        data("{'bd_supplier':[{'id':1,'linkman':'Li','bizpartner_phone':'555'},{'id':2}],'bd_suppliergroupstandard':"
            + "[{'id':2,'number':'JBFLBZ'},{'id':8,'number':'X'}],'bd_suppliergroupdetail':[{'id':4,'standard':2,"
            + "'group':3,'supplier':1},{'id':5,'standard':8,'group':9,'supplier':1}],'ent_suprequest':[{'id':201,"
            + "'supplier':1,'linkman':'old','suggestion':'fix'},{'id':202,'supplier':2,'group':9}]}");
        String o = out(() -> assertTrue(op("submit", SUP, 201L, 202L).isSuccess()));
        DynamicObject r = load(SUP, 201);
        assertEquals(3L, r.getLong("group"));
        assertEquals(9L, load(SUP, 202).getLong("group")); // no JBFLBZ detail: group kept
        assertEquals("Li", r.getString("linkman"));
        assertEquals("555", r.getString("phone"));
        assertEquals("", r.getString("suggestion"));
        assertEquals("A", r.getString("cfmstatus"));
        // Both suppliers get mallstatus A, whether or not a JBFLBZ group was found.
        assertEquals("A", load("bd_supplier", 1).getString("mallstatus"));
        assertEquals("A", load("bd_supplier", 2).getString("mallstatus"));
        // One workflow line is printed per request.
        assertTrue(o.contains("pmm_supplieraudit for 201") && o.contains("pmm_supplieraudit for 202"), o);
    }
}
