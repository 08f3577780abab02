/*
 * Helpers of IFM trans bills.
 */
package kd.tmc.ifm.helper;

import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;

public class TransBillHelper {

    /** The sync info of a trans bill and its cas pay bill: one detail with the status and bank check flag. */
    public static SyncStatusInfo getBaseSyncStatusInfo(Long transBillId, Long payBillId, String status, String bankCheckFlag) {
        SyncStatusInfo info = new SyncStatusInfo();
        info.setBankBillId(transBillId);
        info.setPayBillId(payBillId);
        SyncStatusDetail detail = new SyncStatusDetail();
        detail.setEbStatus(status);
        detail.setBankCheckFlag(bankCheckFlag);
        info.getDetailList().add(detail);
        return info;
    }
}
