/*
 * Stand-in for the treasury common library's message: a sent message is kept, type and params,
 * under its route.
 */
package kd.tmc.fbp.common.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TmcMQParam {

    private static final Map<String, List<TmcMQParam>> SENT = new HashMap<>();

    private final TmcMQTypeEnum type;
    private final Map<String, Object> params;

    private TmcMQParam(TmcMQTypeEnum type, Map<String, Object> params) {
        this.type = type;
        this.params = params;
    }

    public static TmcMQParam build(TmcMQTypeEnum type, Map<String, Object> params) {
        return new TmcMQParam(type, params);
    }

    public void sendMessageInDbTranscation(String route) {
        getSent(route).add(this);
    }

    public static List<TmcMQParam> getSent(String route) {
        return SENT.computeIfAbsent(route, key -> new ArrayList<>());
    }

    public TmcMQTypeEnum getType() {
        return type;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
