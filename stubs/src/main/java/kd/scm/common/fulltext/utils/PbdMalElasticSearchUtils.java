// Stand-in for the shared library kd.scm.common: search sync of goods (no search server here, it only prints).
package kd.scm.common.fulltext.utils;

import java.util.List;

public class PbdMalElasticSearchUtils {
    public static void MalGoodsBatchSync(String entity, List<Long> ids) {
        System.out.println("search sync " + entity + " " + ids);
    }
}
