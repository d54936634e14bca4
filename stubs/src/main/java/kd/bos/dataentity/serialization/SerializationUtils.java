// Stand-in for the host platform (kd.bos): JSON serialization (fastjson).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> c) {
        return JSON.parseObject(json, c);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> c) {
        return JSON.parseArray(json, c);
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
