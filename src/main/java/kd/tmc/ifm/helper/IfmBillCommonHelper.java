/*
 * Common checks of IFM bills.
 */
package kd.tmc.ifm.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IfmBillCommonHelper {

    /** Whether IFM's related-app setting names the app. */
    public static boolean isRelateAppSet(String appId) {
        return QueryServiceHelper.exists("ifm_relateappset", new QFilter[]{new QFilter("relateapp", "=", appId)});
    }
}
