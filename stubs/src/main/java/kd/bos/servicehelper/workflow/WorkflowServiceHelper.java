// Stand-in for the host platform (kd.bos): workflow service (logs only).
package kd.bos.servicehelper.workflow;

import java.util.Map;

public class WorkflowServiceHelper {
    public static void tryTriggerProcess(String id, String opKey, String processKey, Map<String, Object> vars) {
        System.out.println("workflow: start " + processKey + " for " + id + " (" + opKey + ")");
    }
}
