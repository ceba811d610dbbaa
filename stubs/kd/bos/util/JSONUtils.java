// Platform stand-in: the platform's JSON helper, handing on to fastjson. Text that holds no JSON
// object, broken, empty or "null", fails with an IOException.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> cls) throws IOException {
        try {
            T value = JSON.parseObject(json, cls);
            if (value == null) {
                throw new IOException("no JSON object in: " + json);
            }
            return value;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
