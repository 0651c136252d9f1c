// Stand-in for the manufacturing data app's JSON helper: a JSON array back as a list, whole numbers
// as Long.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    @SuppressWarnings("unchecked")
    public static <T> List<T> jsonToList(String json) {
        List<Object> list = new ArrayList<>();
        for (Object item : JSON.parseArray(json)) {
            list.add(item instanceof Integer ? Long.valueOf((Integer) item) : item);
        }
        return (List<T>) list;
    }
}
