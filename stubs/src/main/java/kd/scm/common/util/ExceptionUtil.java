// Stand-in for the shared library kd.scm.common: error message helper.
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("; "));
    }
}
