// Stand-in for the host platform (kd.bos): per-row import plug-in.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
        List<ImportLogger.ImportLog> logs) {
        return true;
    }
}
