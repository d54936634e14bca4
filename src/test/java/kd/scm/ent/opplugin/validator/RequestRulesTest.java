/*
 * Checks two request-bill rule sets by running whole operations on ent_prodrequest: save runs the
 * protocol check, and submit runs the submit check. Each test builds one store with store(...),
 * which adds protocols 31 and 32 and products 1..12, plus the pools, requests or change bills that
 * case needs. It then runs op(...) over chosen ids and compares the joined messages and the
 * success ids. req and g build the request text that store receives.
 */
package kd.scm.ent.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.scm.ent.JobTestBase;

/** EntProdProtocolValidator through ent_prodrequest save, EntProdRequestSubmitValidator through submit. */
class RequestRulesTest extends JobTestBase {
    /**
     * Header fragments that req appends: U sets biztype '1' and D sets biztype '2', both with
     * billstatus 'A'. The upload tests use U and the download test uses D.
     */
    private static final String U = ",'biztype':'1','billstatus':'A'", D = ",'biztype':'2','billstatus':'A'";
    /**
     * Both price dates, put on the rows under protocol 32 in the submit test, so R9 and R10 draw
     * no date messages while R7 under protocol 31 does.
     */
    private static final String DATES = ",'priceeffectdate':'2026-01-01','priceinvaliddate':'2026-12-31'";

    /** Protocols 31 (XY-1) and 32 (PX, taken down), products 1..12 (Pi, Ni; P8 without thumbnail), more records. */
    private static void store(String more) {
        // Protocol 31 carries entry 3101, which is the protocolentry value that R6's third row
        // holds in the submit test.
        StringBuilder s = new StringBuilder("{'ent_protocol':[{'id':31,'billno':'XY-1','protocolstatus':'B',"
            + "'entryentity1':[{'id':3101}]},{'id':32,'protocolname':'PX','protocolstatus':'D'}],'ent_prodmanage':[");
        // Only product 8 is built without 'thumbnail', and R8's submit fault relies on that. Every
        // product has supplier 5, the same supplier req gives each request.
        for (int i = 1; i <= 12; i++) {
            s.append(i > 1 ? "," : "").append("{'id':" + i + ",'number':'P" + i + "','name':'N" + i + "','supplier':5"
                + (i == 8 ? "" : ",'thumbnail':'t'") + "}");
        }
        // more must be one or more complete top-level entries, because it is placed after the
        // products list and before the closing brace.
        data(s + "]," + more + "}");
    }

    /** Request Ri with the header fields and rows. */
    private static String req(int id, String head, String rows) {
        // rows is the inner text of entryentity; an empty string gives a bill with no rows, as R1
        // in the submit test.
        return "{'id':" + id + ",'billno':'R" + id + "','supplier':5" + head + ",'entryentity':[" + rows + "]}";
    }

    /** A row of goods i under protocol 31. */
    private static String g(int i) {
        return "{'goods':" + i + ",'protocol':31}";
    }

    @Test
    void uploadRefusesListedPoolsAndPendingUploads() {
        // R1's goods sit in a pool with mallstatus B and salestatus A, so R1 is refused with
        // protocol 31's bill number XY-1. R3 has no pool, but R93 is an unsaved upload of the same
        // goods still in billstatus A, and it is named.
        store("'ent_prodpool':[{'goods':1,'protocol':31,'mallstatus':'B','salestatus':'A'},"
            + "{'goods':2,'protocol':31,'mallstatus':'C','salestatus':'A'},{'goods':4,'protocol':31,'mallstatus':'B','salestatus':'B'}],'ent_prodrequest':[" + req(1, U, g(1)) + ","
            + req(2, U, g(2)) + "," + req(3, U, g(3)) + "," + req(4, U, g(4)) + "," + req(93, U, g(3)) + ","
            + req(94, ",'biztype':'1','billstatus':'B','cfmstatus':'B'", g(4)) + "," + req(95, D, g(4)) + "]");
        // Only 1..4 are saved; 93..95 are existing bills that the check reads.
        OperationResult r = op("save", "ent_prodrequest", 1L, 2L, 3L, 4L);
        // a taken-down pool, a pool off sale, a submitted-and-confirmed upload and a pending download do not block
        assertEquals("R1: 商品P1已上架，关联协议XY-1。\nR3: 商品P3正在上架申请中，关联上架申请单：R93。\n", messages(r));
        assertEquals(Arrays.asList(2L, 4L), r.getSuccessPkIds());
    }

    @Test
    void batchConflictOrNoGoodsFailsWholeSave() {
        // R5 and R6 put product 5 in the same batch under protocols 31 and 32. Their overlap fails
        // every bill, so R7, though valid, gets no pool and keeps a null cfmstatus.
        store("'ent_prodrequest':[" + req(5, U, "{'goods':5,'protocol':31}") + "," + req(6, U, "{'goods':5,'protocol':32}")
            + "," + req(7, U, g(7)) + "," + req(8, U, "{'taxprice':1}") + "," + req(9, D, "{'taxprice':1}") + "]");
        OperationResult r = op("save", "ent_prodrequest", 5L, 6L, 7L);
        assertTrue(messages(r).startsWith("商品P5存在价格有效期、可见组织及供货区域重叠的商品池。"), messages(r));
        assertTrue(r.getSuccessPkIds().isEmpty() && MemoryStore.get().records("ent_prodpool").isEmpty());
        assertNull(load("ent_prodrequest", 7).getString("cfmstatus"));
        // R8 and R9 each have a row with only a price and no goods, and both biztypes get the same
        // message.
        assertEquals("请至少录入一行商品。\n", messages(op("save", "ent_prodrequest", 8L)));
        assertEquals("请至少录入一行商品。\n", messages(op("save", "ent_prodrequest", 9L)));
    }

    @Test
    void downloadRefusesTakenDownPoolsAndPendingDownloads() {
        // Pool mallstatus C refuses goods 1. Goods 2's pool in B passes, and the open upload R94
        // on goods 2 does not block a download.
        store("'ent_prodpool':[{'goods':1,'protocol':31,'mallstatus':'C'},{'goods':2,'protocol':31,'mallstatus':'B'}],"
            + "'ent_prodrequest':[" + req(1, D, g(1)) + "," + req(2, D, g(2)) + "," + req(3, D, g(3)) + ","
            + req(93, D, g(3)) + "," + req(94, U, g(2)) + "]");
        OperationResult r = op("save", "ent_prodrequest", 1L, 2L, 3L);
        assertEquals("R1: 商品P1已下架。\nR3: 商品P3正在下架申请中，关联下架申请单：R93。\n", messages(r));
        assertEquals(Arrays.asList(2L), r.getSuccessPkIds());
    }

    @Test
    void submitRefusesEachFaultOfItsBill() {
        // Row fields that satisfy the class and settlement-price checks, so the other faults stand
        // alone.
        String ok = ",'class':61,'taxprice':5";
        // The change bill for product 11 in billstatus B blocks R11; product 12's change bill in C
        // with cfmstatus B does not.
        store("'ent_prodchange_manage':[{'prod':11,'billstatus':'B'},{'prod':12,'billstatus':'C','cfmstatus':'B'}],"
            + "'ent_prodrequest':[" + req(1, U + ",'cfmstatus':'C'", "") + "," + req(2, U + ",'cfmstatus':'D'", "{'goods':2" + ok + "}")
            + "," + req(3, ",'biztype':'1','billstatus':'B'", "{'goods':3,'class':61}") + "," + req(4, U, "{'class':61}") + ","
            + req(5, U, "{'goods':5,'class':61,'pricetype':'B'},{'goods':5" + ok + ",'pricetype':'B','subentryentity':"
                + "[{'ladprice':8},{'ladprice':0}]},{'goods':5" + ok + ",'pricetype':'B','subentryentity':[{'ladprice':8}]}")
            + "," + req(6, U, "{'goods':6,'taxprice':5},{'class':61},{'protocolentry':3101}") + ","
            + req(7, U, "{'goods':7" + ok + ",'protocol':31}") + "," + req(8, U, "{'goods':8" + ok + "}") + ","
            + req(9, U, "{'goods':9" + ok + ",'protocol':32" + DATES + "}") + ","
            + req(10, ",'biztype':'1','billstatus':'D'", "{'goods':10" + ok + ",'protocol':32" + DATES + "}") + ","
            + req(11, U, "{'goods':11" + ok + "}") + "," + req(12, U, "{'goods':12" + ok + "}") + "]");
        OperationResult r = op("submit", "ent_prodrequest", 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L);
        String p = "请填写“商品明细”第";
        // R1 (no rows) and R2 report only their refused cfmstatus C or D. R5's pricetype B rows
        // need a nonzero ladder price in every sub-row, so only the third row passes. R6's third
        // row, holding only a protocol entry, draws nothing. R7 lacks the dates protocol 31 needs,
        // R8's product lacks a thumbnail, and R9 names protocol PX in status D. R11's message
        // comes before R1's.
        assertEquals("R11: 商品P11存在进行中的变更单，不允许提交。\nR1: 不同意的上架申请不允许再次提交。\n"
            + "R2: 不同意的上架申请不允许再次提交。\nR3: 此单据已提交，不允许再次提交。\nR3: " + p + "1行“结算价”。\n"
            + "R4: 至少录入一条商品信息。\nR5: 第1行没有设置阶梯价。\nR5: 第2行没有设置阶梯价。\n"
            + "R6: " + p + "1行“商品分类”。\nR6: " + p + "2行“商品编码”。\n"
            + "R7: " + p + "1行“价格生效日期”。\nR7: " + p + "1行“价格失效日期”。\n"
            + "R8: 商品：N8(P8)需完善商品主图信息，请检查。\nR9: 协议【PX】已失效/终止/作废，上架申请单不能提交。\n", messages(r));
        // R10, in billstatus D under protocol 32 with both dates, and R12 pass.
        assertEquals(Arrays.asList(10L, 12L), r.getSuccessPkIds());
    }
}
