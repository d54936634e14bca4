/*
 * Runs single validators directly over stored records, and checks the message text and, in two
 * cases, the success ids. Each test loads records with data(...), then calls v, which runs
 * validate for one entity and id list, optionally with an OperateOption built by option(...), and
 * joins the messages. An empty string means every id passed. The id order and the option values
 * are part of what several cases exercise.
 */
package kd.scm.ent.opplugin.validator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.ent.JobTestBase;

/** Validators no plug-in adds, run as an operation runs them. "" = passed. */
class StandaloneValidatorsTest extends JobTestBase {
    static final String PM = "ent_prodmanage", PR = "ent_prodrequest", PS = "pmm_packageselection";

    static String v(String e, AbstractValidator val, Object... ids) {
        return messages(validate(e, val, ids));
    }

    /**
     * Overload with an operate option, used where a validator reads a flag such as isSaveFromEdit
     * or selectedProdPoolIds.
     */
    static String v(String e, AbstractValidator val, OperateOption o, Object... ids) {
        return messages(validate(e, val, o, ids));
    }

    @Test
    void goodsEditEntryRefusesOpenUploadRequests() {
        // R1 and R2 are biztype '1' requests in cfmstatus A and E on goods 1, and both are named.
        // R3 is biztype '2' and R4 is in cfmstatus B, so P2 passes.
        data("{'ent_prodmanage':[{'id':1,'number':'P1'},{'id':2,'number':'P2'}],'ent_prodrequest':["
            + "{'id':5,'billno':'R1','biztype':'1','cfmstatus':'A','entryentity':[{'goods':1}]},"
            + "{'id':6,'billno':'R2','biztype':'1','cfmstatus':'E','entryentity':[{'goods':1}]},"
            + "{'id':7,'billno':'R3','biztype':'2','cfmstatus':'A','entryentity':[{'goods':1},{'goods':2}]},"
            + "{'id':8,'billno':'R4','biztype':'1','cfmstatus':'B','entryentity':[{'goods':2}]}]}");
        assertEquals("", v(PM, new EntGoodsEditEntryOpValidator(), 2));
        assertEquals("P1: 商品存在上架申请单：R1，无法维护。\nP1: 商品存在上架申请单：R2，无法维护。\n",
            v(PM, new EntGoodsEditEntryOpValidator(), 1));
    }

    @Test
    void goodsEditChecksNoProtocolRowsForOverlap() {
        String r = "'entry_regionrestriction':'1'";
        data("{'ent_prodpool':[{'id':21,'addressentry':[{'address':7}]}],'ent_prodmanage':[{'id':1,'number':'P1'},"
            + "{'id':2,'number':'P2','protocolentry':[{},{}]},"
            + "{'id':3,'number':'P3','protocolentry':[{'protocol':9},{'entry_priceinvaliddate':'2026-03-01'},"
            + "{'entry_priceeffectdate':'2026-04-01'}]},"
            + "{'id':4,'number':'P4','protocolentry':[{'entry_isgoodvisible':true,'entrybigorgnamelist_tag':'[101]'},"
            + "{'entry_isgoodvisible':true,'entrybigorgnamelist_tag':'[102]'}]},"
            + "{'id':5,'number':'P5','protocolentry':[{'prodpool':21," + r + "},{" + r + ",'entrybigaddresslist_tag':'[8]'}]},"
            + "{'id':6,'number':'P6','protocolentry':[{'prodpool':21," + r + "},{" + r + ",'entrybigaddresslist_tag':'[7]'}]}]}");
        // Without isSaveFromEdit the validator reports nothing, even for P1 with no rows; with it,
        // P1 must have one row.
        OperateOption o = option("isSaveFromEdit=true");
        assertEquals("", v(PM, new EntGoodsEditValidator(), 1));
        assertEquals("P1: 请至少维护一行价格及可供货区域。\n", v(PM, new EntGoodsEditValidator(), o, 1));
        // P2's two empty rows overlap each other.
        assertEquals("P2: 商品P2存在价格有效期、可见组织及供货区域重叠的商品池。\n", v(PM, new EntGoodsEditValidator(), o, 2));
        // P3's row with protocol 9 is left out, and its other rows end 2026-03-01 and start
        // 2026-04-01. P4's visible rows name orgs 101 and 102. P5's second row restricts to
        // address 8, while pool 21 holds address 7.
        for (int id = 3; id <= 5; id++) {
            assertEquals("", v(PM, new EntGoodsEditValidator(), o, id), "P" + id);
        }
        // P6's second row names address 7, the address of pool 21 on its first row, so the two
        // overlap.
        assertEquals("P6: 商品P6存在价格有效期、可见组织及供货区域重叠的商品池。\n", v(PM, new EntGoodsEditValidator(), o, 6));
    }

    @Test
    void materialCountsGoodsPerBill() {
        data("{'ent_prodmanage':[{'id':1,'number':'P1'},{'id':2,'number':'P2'}],'ent_protocol':[{'id':9,'differentarea':true}],"
            + "'ent_prodrequest':[{'id':1,'billno':'R1','entryentity':[{'goods':1},{'goods':2},{'goods':1}]},"
            + "{'id':2,'billno':'R2','entryentity':[{'goods':1},{},{},{'goods':2}]},"
            + "{'id':3,'billno':'R3','entryentity':[{'goods':1},{'goods':2}]},"
            + "{'id':4,'billno':'R4','protocolid':9,'entryentity':[{'goods':1},{'goods':1}]}]}");
        // Ids run 2, 3, 4, 1. Only R1 repeats goods 1 with nothing else set, and P1 is named once.
        // R2's empty rows are not duplicates, and R4 repeats goods 1 under protocol 9, whose
        // differentarea is true, without a message.
        assertEquals("R1: 存在重复录入的商品，请修改：P1。\n", v(PR, new EntMaterialValidator(), 2, 3, 4, 1));
    }

    @Test
    void packageMainGoodsAllowsSixCombos() {
        StringBuilder s = new StringBuilder("{'pmm_packageselection':[");
        // Each code gives status, enable and isprimary ('t' is true); all nine selections hold
        // goods 1.
        String[] st = {"C1t", "C1t", "C1t", "C1t", "C1t", "C0t", "C1f", "A1t", "A1t"};
        for (int i = 0; i < st.length; i++) {
            s.append(String.format("{'id':%d,'number':'S%d','status':'%c','enable':'%c','entryentity':[{'goods':1,"
                + "'isprimary':%s}]},", i + 1, i + 1, st[i].charAt(0), st[i].charAt(1), st[i].charAt(2) == 't'));
        }
        data(s.append("]}").toString());
        String msg = ": 操作失败，一个主商品最多可设置6种套餐组合，请调整后重试。\n";
        // With S1..S5, S8 makes six and passes; adding S9 makes seven, and both S8 and S9 are
        // refused. S6 (enable '0') and S7 (not primary) must stay out of the count for S8 alone to
        // pass.
        assertEquals("", v(PS, new EntPackageSelectionMainGoodsValidator(), 8));
        assertEquals("S8" + msg + "S9" + msg, v(PS, new EntPackageSelectionMainGoodsValidator(), 8, 9));
    }

    @Test
    void packageSaveRefusesRepeatedGoods() {
        data("{'ent_prodmanage':[{'id':1,'number':'P1','name':'Apple'},{'id':2,'number':'P2'}],'pmm_packageselection':["
            + "{'id':1,'number':'K1','entryentity':[{'goods':1},{'goods':2},{'goods':1}]},"
            + "{'id':2,'number':'K2','entryentity':[{'goods':1},{},{},{'goods':2}]}]}");
        // K1 names goods 1 by number and name, two spaces apart. K2's empty rows between goods 1
        // and 2 are not a repeat.
        assertEquals("K1: 套餐“K1”包含重复商品：P1  Apple，请重新选择。\n", v(PS, new EntPackageSelectionSaveValidator(), 1, 2));
    }

    @Test
    void uploadPoolStatus() {
        data("{'ent_prodpool':[{'id':21,'mallstatus':'A'},{'id':22,'mallstatus':'B'},{'id':23,'mallstatus':'C'}],"
            + "'ent_prodmanage':[{'id':1,'number':'P1','status':'A'},{'id':2,'number':'P2','status':'C','protocolentry':"
            + "[{'prodpool':21}]},{'id':3,'number':'P3','status':'C','protocolentry':[{},{'prodpool':23},{'prodpool':22}]}]}");
        // P1 is in status A. P2's only pool is in mallstatus A. P3 has pool 22 in B, beside an
        // empty row and pool 23 in C.
        assertEquals("P1: 请先审核商品，再发起上架。\nP2: 商品价格生效日期晚于当前日期，待生效后自动上架，无需人工处理。\n"
            + "P3: 商品已上架，无需重复上架，请重新勾选。\n", v(PM, new EntProdManageUploadProdPoolStatusValidator(), 1, 2, 3));
        // With selectedProdPoolIds=23,9, only pool 23 (C) and the unknown id 9 are considered, so
        // P3's pool 22 in B no longer refuses it.
        assertEquals("", v(PM, new EntProdManageUploadProdPoolStatusValidator(), option("selectedProdPoolIds=23,9"), 3));
    }

    @Test
    void uploadProtocolStatus() {
        data("{'ent_protocol':[{'id':31,'protocolstatus':'A'},{'id':32,'protocolstatus':'B'},{'id':33,'protocolstatus':'C'}],"
            + "'ent_prodmanage':[{'id':1,'number':'P1','protocolentry':[{'prodpool':21,'protocol':31},"
            + "{'prodpool':22,'protocol':32},{'prodpool':23},{'protocol':33}]},"
            + "{'id':2,'number':'P2','protocolentry':[{'prodpool':24,'protocol':31},{'prodpool':25,'protocol':33}]}]}");
        // P1 passes although one of its rows names protocol 33 in status C, because that row has
        // no pool. P2's row with pool 25 and protocol 33 is refused.
        assertEquals("P2: 仅支持未生效和生效中的协议或无协议的商品上架。\n",
            v(PM, new EntProdManageUploadProtocolStatusValidator(), 1, 2));
        // Selecting pool 24 leaves only P2's row with protocol 31 in status A.
        assertEquals("", v(PM, new EntProdManageUploadProtocolStatusValidator(), option("selectedProdPoolIds=24"), 2));
    }

    @Test
    void uploadSupplierEffect() {
        data("{'bd_supplier':[{'id':5,'enable':'1','mallstatus':'B'},{'id':6,'enable':'0'},{'id':7,'mallstatus':'C'}],"
            + "'ent_prodmanage':[{'id':1,'number':'P1','supplier':5},{'id':2,'number':'P2','supplier':6},"
            + "{'id':3,'number':'P3','supplier':7}]}");
        // Supplier 5, with enable '1' and mallstatus B, passes. Supplier 6 with enable '0' is
        // disabled. Supplier 7 has no enable value and is reported only as frozen, by its
        // mallstatus C.
        assertEquals("P2: 商家已禁用，商品无法上架。\nP3: 商家已冻结，商品无法上架。\n",
            v(PM, new EntProdManageUploadSupplierEffectValidator(), 1, 2, 3));
    }

    @Test
    void downloadRefusesOpenDownloadRequestOfSameKey() {
        data("{'ent_prodpool':[{'id':21,'goods':1},{'id':22,'goods':2,'protocol':31},{'id':23,'goods':3}],"
            + "'ent_prodmanage':[{'id':1,'number':'P1','protocolentry':[{'prodpool':21}]},"
            + "{'id':2,'number':'P2','protocolentry':[{'prodpool':22}]},{'id':3,'number':'P3','protocolentry':[{'prodpool':23}]}],"
            + "'ent_prodrequest':[{'id':5,'billno':'D1','biztype':'2','cfmstatus':'A','entryentity':[{'goods':1}]},"
            + "{'id':6,'billno':'D2','biztype':'2','cfmstatus':'A','entryentity':[{'goods':2}]},"
            + "{'id':7,'billno':'D3','biztype':'2','cfmstatus':'B','entryentity':[{'goods':3}]},"
            + "{'id':8,'billno':'D4','biztype':'1','cfmstatus':'E','entryentity':[{'goods':3}]}]}");
        // P1's pool 21 and D1 match on goods 1, and neither names a protocol. P2's pool 22 carries
        // protocol 31 while D2's row has none, so P2 passes. D3 is in cfmstatus B and D4 has
        // biztype '1', so P3 passes.
        assertEquals("P1: 商品P1关联了未审批通过下架申请单：D1，请先处理。\n", v(PM, new EntProdMangeDownloadAuditBillValidator(), 1, 2, 3));
        // Pool 9 is not one of P1's pools, so D1 no longer refuses it.
        assertEquals("", v(PM, new EntProdMangeDownloadAuditBillValidator(), option("selectedProdPoolIds=9"), 1));
    }

    @Test
    void reSubmitChecksStatusProtocolAndPools() {
        data("{'ent_protocol':[{'id':31,'protocolstatus':'C'},{'id':32,'protocolstatus':'B'}],'ent_prodpool':["
            + "{'id':21,'goods':1,'protocol':32,'mallstatus':'B'},{'id':22,'goods':2,'protocol':32,'mallstatus':'C'}],"
            + "'ent_prodrequest':[{'id':1,'billno':'Q1','cfmstatus':'A'},"
            + "{'id':2,'billno':'Q2','cfmstatus':'C','biztype':'1','protocolid':31},"
            + "{'id':3,'billno':'Q3','cfmstatus':'D','biztype':'1','protocolid':32,'entryentity':[{'goods':1}]},"
            + "{'id':4,'billno':'Q4','cfmstatus':'C','biztype':'2','protocolid':32,'entryentity':[{'goods':1,'entryresult':'0'},"
            + "{'goods':2,'entryresult':'1'}]},"
            + "{'id':5,'billno':'Q5','cfmstatus':'C','biztype':'2','protocolid':32,'entryentity':[{'goods':2,'entryresult':'0'}]},"
            + "{'id':6,'billno':'Q6','cfmstatus':'D','biztype':'1','entryentity':[{'goods':1,'protocol':32}]}]}");
        // Q1 is in cfmstatus A. Q2's header protocol 31 is in status C. Q3's goods 1 sits in pool
        // 21 of protocol 32 in mallstatus B. Q4 passes: its goods 2 row with entryresult '1' is
        // not refused, and goods 1's pool in B is not. Q5's goods 2 row with result '0' hits pool
        // 22 in C. Q6 has no header protocol, but its row names 32.
        String[] want = {"仅支持选择一条需“重新修改”的申请单发起重新申请，不支持批量处理。", "对于已失效/已终止/已作废的商城协议，不支持快速申请。",
            "对于已关联协议并上架的商品，不支持快速申请。", null, "对于已下架的商品，不支持快速申请。", "对于已关联协议并上架的商品，不支持快速申请。"};
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i] == null ? "" : "Q" + (i + 1) + ": " + want[i] + "\n",
                v(PR, new EntProdRequestReSubmitValidator(), i + 1));
        }
    }

    @Test
    void unAuditRecordAndQueryChecks() {
        data("{'ent_prodpool':[{'id':21,'mallstatus':'B'}],'ent_prodmanage':[{'id':1,'number':'P1','origin':'2'},"
            + "{'id':2,'number':'P2','origin':'1','spunumber':'S'},{'id':3,'number':'P3','origin':'1','protocolentry':[{'protocol':31}]},"
            + "{'id':4,'number':'P4','origin':'1','protocolentry':[{'prodpool':21}]},"
            + "{'id':5,'number':'P5','origin':'1','protocolentry':[{'prodpool':22}]},"
            + "{'id':6,'number':'P6','origin':'1','protocolentry':[{'prodpool':22}]},"
            + "{'id':7,'number':'P7','origin':'1','protocolentry':[{'prodpool':22}]},"
            + "{'id':8,'number':'P8','origin':'1','protocolentry':[{'prodpool':22}]},"
            + "{'id':9,'number':'P9','origin':'1','protocolentry':[{'prodpool':22}]},{'id':10,'number':'P10','origin':'1'}],"
            + "'ent_prodrequest':[{'id':1,'cfmstatus':'E','entryentity':[{'goods':5}]},{'id':2,'cfmstatus':'B','entryentity':[{'goods':9}]}],"
            + "'ent_pricerequest':[{'id':1,'billstatus':'A','entryentity':[{'goods':6}]},{'id':2,'billstatus':'C','entryentity':[{'goods':9}]}],"
            + "'ent_spu':[{'id':1,'number':'SP1','status':'A','spuskumapentry':[{'goods':7},{'goods':5}]},"
            + "{'id':2,'number':'SP2','status':'E','spuskumapentry':[{'goods':9}]}],"
            + "'ent_prodchange_manage':[{'id':1,'prod':8},{'id':2,'prod':10}]}");
        // P5 gets only the upload-request message, though SP1 also lists it, and P5..P9 name pool
        // 22, which is not stored. P9 passes: its request is in cfmstatus B, its price request in
        // billstatus C, and SP2 in status E. P10 passes although change bill 2 names it.
        assertEquals("P1: 不能反审核采购方维护的商品。\nP2: 商品已关联SPU，不允许反审核。\nP3: 商品已关联协议，不允许反审核。\n"
            + "P4: 商品待上架/已上架，不允许反审核。\nP5: 商品已发起上架申请，不允许反审核，请走商品信息变更流程。\n"
            + "P6: 商品已发起调价申请，不允许反审核，请走商品信息变更流程。\nP7: 商品已被SPU“SP1”关联，不允许反审核。\n"
            + "P8: 商品已关联商品变更管理单，不允许反审核。\n", v(PM, new EntProdUnAuditValidator(), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
    }

    @Test
    void productCombineNeedsNormalProduct() {
        data("{'ent_prodmanage':[{'id':1,'prodtype':1},{'id':2,'prodtype':2}],'ent_productcombine':["
            + "{'id':1,'billno':'C1','entryentity':[{'product':2}]},{'id':2,'billno':'C2','entryentity':[{'product':2},{'product':1}]},"
            + "{'id':3,'billno':'C3','entryentity':[{'product':2},{}]}]}");
        // Ids run 3, 1, 2. Only C1, whose sole product 2 has prodtype 2, is refused. C2 includes
        // product 1 with prodtype 1, and C3, product 2 plus an empty row, is not reported.
        assertEquals("C1: 组合商品编码C1，商品信息中至少选择一个普通商品。\n", v("ent_productcombine", new EntProductCombineSubmitValidator(), 3, 1, 2));
    }

    @Test
    void protocolGoodRefusesWholeBatchOnOpenUploadRequest() {
        data("{'ent_protocol':[{'id':1,'entryentity1':[{'id':101}]},{'id':2,'entryentity1':[{'id':102}]}],'ent_prodrequest':["
            + "{'id':5,'billno':'R1','biztype':'1','cfmstatus':'A','entryentity':[{'protocolentry':101}]},"
            + "{'id':6,'billno':'R2','biztype':'1','cfmstatus':'B','entryentity':[{'protocolentry':102}]},"
            + "{'id':7,'billno':'R3','biztype':'2','cfmstatus':'E','entryentity':[{'protocolentry':102}]}]}");
        // Protocol 2 alone passes: R2 is in cfmstatus B and R3 has biztype '2'.
        assertEquals("", v("ent_protocol", new EntProtocolProtocolGoodValidator(), 2));
        OperationResult r = validate("ent_protocol", new EntProtocolProtocolGoodValidator(), 2, 1);
        // Adding protocol 1, whose entry 101 is on R1 (biztype '1', cfmstatus A), gives one
        // message with no bill prefix and no success ids, so protocol 2 fails too.
        assertEquals("所选协议关联的商品正在上架申请中，不支持重复关联商品。关联的上架申请单为：R1。\n", messages(r));
        assertTrue(r.getSuccessPkIds().isEmpty());
    }

    @Test
    void protocolWithoutGoodsOnlyAlone() {
        data("{'ent_protocol':[{'id':1,'billno':'B1'},{'id':2,'billno':'B2','entryentity':[{'goods':1}]},"
            + "{'id':3,'billno':'B3','entryentity':[{'goods':1}]},{'id':4,'billno':'B4'}]}");
        assertEquals("", v("ent_protocol", new EntProtocolUploadGoodsNotExistEntryValidator(), 1));
        // A single protocol without rows passes, and B2 and B3 both have goods.
        assertEquals("", v("ent_protocol", new EntProtocolUploadGoodsNotExistEntryValidator(), 2, 3));
        // With ids 2, 1, 4, the two protocols without rows, B1 and B4, are each refused, while B2
        // passes.
        assertEquals("B1: 当协议为无物料清单的框架协议时，仅支持对单个协议上架。\nB4: 当协议为无物料清单的框架协议时，仅支持对单个协议上架。\n",
            v("ent_protocol", new EntProtocolUploadGoodsNotExistEntryValidator(), 2, 1, 4));
    }
}
