// Stand-in for the host platform (kd.bos): console that starts operations, validators and imports.
package kd.bos.console;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.impt.ImportEntry;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Console {
    private static final String USAGE = "usage: <data.json> op <entity> <key> <id,id,...> [name=value ...]\n"
        + "       <data.json> validate <entity> <ValidatorClass> <id,id,...> [name=value ...]\n"
        + "       <data.json> import <entity> <PluginClass> <rows.json>";

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.out.println(USAGE);
            System.exit(2);
        }
        Path dataFile = Paths.get(args[0]);
        MemoryStore.get().loadJson(read(dataFile));
        try {
            OperateOption option = OperateOption.create();
            for (int i = 5; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
            if ("import".equals(args[1])) {
                List<Map<String, Object>> rows = (List)JSON.parseArray(read(Paths.get(args[4])));
                ApiResult r = ImportEntry.run(args[2], className(args[3], "kd.scm.ent.opplugin."), rows);
                System.out.println(r.getSuccess() ? "success" : r.getMessage());
            } else {
                String[] parts = args[4].split(",");
                Object[] ids = new Object[parts.length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = Long.valueOf(parts[i].trim());
                }
                OperationResult r;
                if ("op".equals(args[1])) {
                    r = OperationServiceHelper.executeOperate(args[3], args[2], ids, option);
                } else if ("validate".equals(args[1])) {
                    AbstractValidator v = (AbstractValidator)Class
                        .forName(className(args[3], "kd.scm.ent.opplugin.validator.")).newInstance();
                    r = OperationServiceHelper.executeValidate(args[2], v, ids, option);
                } else {
                    System.out.println(USAGE);
                    System.exit(2);
                    return;
                }
                if (r.isSuccess()) {
                    System.out.println("success");
                }
                for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                    System.out.println(info.getMessage());
                }
            }
        } catch (Throwable e) {
            System.out.println(e.getMessage() != null ? e.getMessage() : e.toString());
            System.exit(1);
        }
        Files.write(dataFile, MemoryStore.get().toJson().getBytes(StandardCharsets.UTF_8));
    }

    private static String className(String name, String pkg) {
        return name.contains(".") ? name : pkg + name;
    }

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }
}
