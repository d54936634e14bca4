// Stand-in for the host platform (kd.bos): server clock (system property now=yyyy-MM-dd fixes it).
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class TimeServiceHelper {
    public static Date now() {
        String now = System.getProperty("now");
        return now == null ? new Date() : DynamicObject.toDate(now);
    }
}
