/*
 * Helpers of settlement centres.
 */
package kd.tmc.ifm.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IfmSettleCenterHelper {

    /** The accept date kept for the settlement centre that is the bank; null when none. */
    public static Date getAcceptDate(Long bankId) {
        DynamicObject settleCenter = QueryServiceHelper.queryOne("ifm_settlecenter", "acceptdate",
                new QFilter[]{new QFilter("id", "=", bankId)});
        return settleCenter == null ? null : settleCenter.getDate("acceptdate");
    }
}
