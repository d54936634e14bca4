// Stand-in for the host platform (kd.bos): operation options.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> vars = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public boolean containsVariable(String name) {
        return vars.containsKey(name);
    }

    public String getVariableValue(String name) {
        return vars.get(name);
    }

    public void setVariableValue(String name, String value) {
        vars.put(name, value);
    }

    public Map<String, String> getVariables() {
        return vars;
    }
}
