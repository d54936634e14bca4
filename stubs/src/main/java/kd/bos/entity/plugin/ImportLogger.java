// Stand-in for the host platform (kd.bos): import log.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> lines = new ArrayList<>();

    public ImportLogger log(Integer index, String msg) {
        lines.add("row " + index + ": " + msg);
        return this;
    }

    /** Marks the last logged row as refused (its line is already kept). */
    public ImportLogger fail() {
        return this;
    }

    /** Every logged line (host extra). */
    public List<String> getLines() {
        return lines;
    }

    public static class ImportLog {
        private final String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }
    }
}
