/*
 * Tests the pool conflict rule and pool upsert on upload-request save, and the edit-time check of
 * EntGoodsEditValidator. The store helper seeds six products and one single-row request per id
 * given. Each test then saves or validates and compares the joined messages, success ids or stored
 * pools.
 */
package kd.scm.ent.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.scm.ent.JobTestBase;
import kd.scm.ent.opplugin.validator.EntGoodsEditValidator;

/** Pool conflict check and unique keys, through ent_prodrequest save and EntGoodsEditValidator. */
class ProdPoolRulesTest extends JobTestBase {
    /**
     * A closed price period, appended to pool JSON, that request periods are compared against.
     */
    private static final String Q1 = ",'priceeffectdate':'2026-01-01','priceinvaliddate':'2026-03-31'";
    /**
     * Appended to a request row: price type B with one ladder row for quantities 1 to 10 at price
     * 8.
     */
    private static final String LAD = ",'pricetype':'B','subentryentity':[{'qtyfrom':1,'qtyto':10,'ladprice':8}]";

    /** Products 1..6 (Pi, Ni), the pools and upload requests Ri (id i) with one row each. */
    private static void store(String pools, String... rows) {
        StringBuilder s = new StringBuilder("{'ent_prodmanage':[");
        for (int i = 1; i <= 6; i++) {
            s.append(i > 1 ? "," : "").append("{'id':" + i + ",'number':'P" + i + "','name':'N" + i + "'}");
        }
        s.append("],'ent_prodpool':[" + pools + "],'ent_prodrequest':[");
        // rows alternates a request id and the rest of its row JSON, so it must have even length;
        // rows[i] is also the goods id and the R number.
        for (int i = 0; i < rows.length; i += 2) {
            s.append(i > 0 ? "," : "").append("{'id':" + rows[i] + ",'billno':'R" + rows[i]
                + "','biztype':'1','billstatus':'A','entryentity':[{'goods':" + rows[i] + rows[i + 1] + "}]}");
        }
        data(s + "]}");
    }

    /**
     * Expected line for request Ri about product Pi, ending in the newline that messages adds.
     */
    private static String conflict(int i) {
        return "R" + i + ": 商品P" + i + "存在价格有效期、可见组织及供货区域重叠的商品池。\n";
    }

    @Test
    void requestSaveRefusesOnlyOverlappingPeriods() {
        // Request 1 starts the day after its pool ends. Request 2 starts on its pool's last day.
        // Request 3 lies far after a pool with no end date. Request 4 has no start date.
        store("{'id':21,'goods':1" + Q1 + "},{'id':22,'goods':2" + Q1 + "},{'id':23,'goods':3,'priceeffectdate':'2026-01-01'},"
            + "{'id':24,'goods':4" + Q1 + "}",
            "1", ",'protocol':31,'priceeffectdate':'2026-04-01','priceinvaliddate':'2026-12-31'",
            "2", ",'protocol':31,'priceeffectdate':'2026-03-31','priceinvaliddate':'2026-12-31'",
            "3", ",'protocol':31,'priceeffectdate':'2030-01-01','priceinvaliddate':'2030-12-31'",
            "4", ",'protocol':31,'priceinvaliddate':'2026-12-31'");
        OperationResult r = op("save", "ent_prodrequest", 1L, 2L, 3L, 4L);
        // disjoint passes; overlapping, stored open-ended and requested open-started periods conflict
        assertEquals(conflict(2) + conflict(3) + conflict(4), messages(r));
        assertEquals(Arrays.asList(1L), r.getSuccessPkIds());
        // Request 1's protocol 31 differs from pool 21's empty protocol, so one pool is added:
        // four stored plus one gives five.
        assertEquals(5, MemoryStore.get().records("ent_prodpool").size());
    }

    @Test
    void requestSaveUpdatesPoolOfSameKeyAndCreatesNewOnes() {
        // Request 5 has no protocol, matching pool 25's key, so it updates that pool. Request 6
        // has protocol 31 and no pool, so one is created.
        store("{'id':25,'goods':5,'taxprice':1" + Q1 + ",'priceentry':[{'ladprice':3},{'ladprice':4}]}",
            "5", ",'taxprice':9,'priceeffectdate':'2026-02-01','priceinvaliddate':'2026-12-31'" + LAD,
            "6", ",'protocol':31,'taxprice':7" + LAD);
        OperationResult r = op("save", "ent_prodrequest", 5L, 6L);
        assertTrue(r.isSuccess(), messages(r));
        List<DynamicObject> pools = MemoryStore.get().records("ent_prodpool");
        assertEquals(2, pools.size());
        // The new pool is whichever of the two records is not id 25.
        DynamicObject old = load("ent_prodpool", 25), neu = pools.get(pools.get(0).getLong("id") == 25 ? 1 : 0);
        // the stored pool of key (P5, no protocol) changed instead of conflicting
        assertEquals("9 2026-02-01 B [8]", old.getBigDecimal("taxprice").intValue() + " "
            + new SimpleDateFormat("yyyy-MM-dd").format(old.getDate("priceeffectdate")) + " " + old.getString("pricetype")
            + " " + ladders(old));
        assertTrue(neu.getString("number").startsWith("PRODPOOL-"), neu.getString("number"));
        assertEquals("N6 A 6 31 7 [8]", neu.getString("name") + " " + neu.getString("status") + " " + neu.getLong("goods")
            + " " + neu.getLong("protocol") + " " + neu.getBigDecimal("taxprice").intValue() + " " + ladders(neu));
    }

    /**
     * Renders a pool's ladder prices in row order as ints, e.g. [3,4].
     */
    private static String ladders(DynamicObject pool) {
        StringBuilder s = new StringBuilder("[");
        for (DynamicObject row : pool.getDynamicObjectCollection("priceentry")) {
            s.append(s.length() > 1 ? "," : "").append(row.getBigDecimal("ladprice").intValue());
        }
        return s + "]";
    }

    /**
     * Builds one protocolentry row: a visibility flag, an org tag list, a region-restriction flag,
     * then a region tag or other fields.
     */
    private static String row(String visible, String orgs, String restriction, String regions) {
        return "{'entry_isgoodvisible':" + visible + ",'entrybigorgnamelist_tag':'" + orgs
            + "','entry_regionrestriction':'" + restriction + "'," + regions + "}";
    }

    @Test
    void editCountsOrgsAndRegionsOnlyWhenRestricted() {
        String r81 = "'entrybigaddresslist_tag':'[81]'", r82 = "'entrybigaddresslist_tag':'[82]'";
        // Each product gets a fixed first row (visible, org 71, restricted, region 81) plus the
        // matching row here. Product i's outcome is position i of the string below.
        String[] b = {row("true", "[72]", "1", r81), row("false", "[72]", "1", r81), row("true", "[]", "1", r81),
            row("true", "[71]", "1", r82), row("true", "[71]", "0", r82), row("true", "[71]", "1", "'prodpool':26")};
        StringBuilder s = new StringBuilder("{'ent_prodpool':[{'id':26,'addressentry':[{'address':81}]}],'ent_prodmanage':[");
        for (int i = 1; i <= b.length; i++) {
            s.append(i > 1 ? "," : "").append("{'id':" + i + ",'number':'P" + i + "','protocolentry':["
                + row("true", "[71]", "1", r81) + "," + b[i - 1] + "]}");
        }
        data(s + "]}");
        String got = "";
        for (long i = 1; i <= b.length; i++) {
            // Validates each product alone with isSaveFromEdit set; + marks success and - refusal.
            got += validate("ent_prodmanage", new EntGoodsEditValidator(), option("isSaveFromEdit=1"), i).isSuccess() ? "+" : "-";
        }
        // 1 orgs disjoint; 2 orgs not visible; 3 empty org list; 4 regions disjoint; 5 regions not restricted;
        // 6 the stored regions of the row's pool
        assertEquals("+--+--", got);
        // Product 2's refusal is reported as the overlap message under its number.
        assertEquals("P2: 商品P2存在价格有效期、可见组织及供货区域重叠的商品池。\n",
            messages(validate("ent_prodmanage", new EntGoodsEditValidator(), option("isSaveFromEdit=1"), 2L)));
    }
}
