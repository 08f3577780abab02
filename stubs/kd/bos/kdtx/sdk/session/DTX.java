/*
 * Stand-in for the host platform's distributed transactions: it keeps the log of committed
 * registrations and runs no service.
 */
package kd.bos.kdtx.sdk.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;

public class DTX {

    private static final List<DTXHandle> LOG = new ArrayList<>();

    public static DTXHandle requiresNew(String businessType, DBRoute route, boolean async) {
        return new DTXHandle(businessType, async);
    }

    public static List<DTXHandle> getLog() {
        return LOG;
    }
}
