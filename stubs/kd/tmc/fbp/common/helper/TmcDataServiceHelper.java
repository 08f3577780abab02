/*
 * Stand-in for the treasury common library's data helper, handing on to the platform stand-in.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters);
    }

    public static int count(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }
}
