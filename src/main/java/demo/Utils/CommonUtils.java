/*
 * Turns JSON text into nested Maps and Lists, turns objects back into JSON text, and gives second
 * timestamps. It also holds the two request codes that MainActivity matches in its permission and
 * settings results.
 */
package demo.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonUtils {

    // 请求存储权限
    public static final int Code_PERMISSION = 1001;
    // 打开安装未知应用设置
    public static final int Code_INSTALLPACKAGES = 1002;

    /**
     * json 字符串转 Map: nested objects come back as Map, arrays as List. Text that is not a JSON
     * object gives an empty map.
     */
    public static Map jsonStrToObject(String jsonStr) {
        try {
            // Text that does not parse as an object is caught here and gives an empty map.
            return toMap(new JSONObject(jsonStr));
        } catch (JSONException e) {
            return new HashMap();
        }
    }

    private static Map toMap(JSONObject json) throws JSONException {
        Map map = new HashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * Conversion recurses, so {"a":[1,{"b":2}]} gives a map whose key a holds the list [1, {b=2}].
     */
    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, so {"a":null} keeps the key a with a null value.
        return value == JSONObject.NULL ? null : value;
    }

    // 对象转 json 字符串
    public static String ObjectTojsonStr(Object object) {
        return String.valueOf(JSONObject.wrap(object));
    }

    // 秒级时间戳
    public static int getSecondTimestampTwo(Date date) {
        if (null == date) {
            return 0;
        }
        // Milliseconds are divided by 1000 and the fraction dropped, so 1500000000999 ms gives
        // 1500000000.
        return (int) (date.getTime() / 1000);
    }
}
