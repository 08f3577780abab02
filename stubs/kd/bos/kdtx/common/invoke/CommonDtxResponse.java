/*
 * Stand-in for the host platform's map-shaped distributed-transaction response.
 */
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public class CommonDtxResponse extends HashMap<String, Object> implements DtxResponse {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
