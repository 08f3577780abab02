/*
 * Stand-in for the host platform's eventual-consistency service: the platform calls execute(param,
 * null) with the param it was registered with.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object lastReturn);
}
