// Stand-in for the host platform (kd.bos): the import entry point of the host.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

public class ImportEntry {
    /** Imports rows through the plug-in; the logs of every row are printed and joined into the message. */
    public static ApiResult run(String entity, String pluginClass, List<Map<String, Object>> rows) {
        Object plugin;
        try {
            plugin = Class.forName(pluginClass).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + pluginClass, e);
        }
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            data.add(new ImportBillData(new JSONObject(rows.get(i)), i + 1));
        }
        // an IImportPlugin's rows are saved by the base batch plug-in
        BatchImportPlugin batch = plugin instanceof BatchImportPlugin ? (BatchImportPlugin)plugin
            : new BatchImportPlugin();
        batch.setEntity(entity);
        if (plugin instanceof IImportPlugin) {
            List<ImportBillData> passed = new ArrayList<>();
            for (ImportBillData d : data) {
                List<ImportLogger.ImportLog> logs = new ArrayList<>();
                if (((IImportPlugin)plugin).beforeImportData(d.getData(), new HashMap<>(), logs)) {
                    passed.add(d);
                }
                logs.forEach(l -> logger.log(d.getStartIndex(), l.getMsg()));
            }
            data = passed;
        } else {
            batch.beforeSave(data, logger);
        }
        ApiResult result = batch.save(data, logger);
        logger.getLines().forEach(System.out::println);
        if (!logger.getLines().isEmpty()) {
            result.setMessage(String.join("\n", logger.getLines()));
        }
        return result;
    }
}
