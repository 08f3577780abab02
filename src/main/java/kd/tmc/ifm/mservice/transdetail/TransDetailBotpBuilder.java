/*
 * Finds the cashier bill behind a transaction detail, for its BOTP link: the cas_paybill behind an
 * ifm_transhandlebill, or the cas_recbill that an ifm_rectransbill came from.
 */
package kd.tmc.ifm.mservice.transdetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;

public class TransDetailBotpBuilder {

    private final DynamicObject transDetail;

    private TransDetailBotpBuilder(DynamicObject transDetail) {
        this.transDetail = transDetail;
    }

    public static TransDetailBotpBuilder builder(DynamicObject transDetail) {
        return new TransDetailBotpBuilder(transDetail);
    }

    /** The id of the cashier bill behind the detail; null when none. */
    public Long getCasSrcId() {
        String sourceBillType = transDetail.getString("sourcebilltype");
        if (!"ifm_transhandlebill".equals(sourceBillType) && !"ifm_rectransbill".equals(sourceBillType)) {
            return null;
        }
        DynamicObject transBill = BusinessDataServiceHelper.loadSingle(transDetail.get("sourcebillid"), sourceBillType,
                "id,sourcebillid,sourcebilltype");
        if (transBill == null) {
            return null;
        }
        long casSrcId = "ifm_transhandlebill".equals(sourceBillType) ? BankBillSyncStatusHelper.getCasPayBillId(transBill)
                : "cas_recbill".equals(transBill.getString("sourcebilltype")) ? transBill.getLong("sourcebillid") : 0L;
        return casSrcId == 0L ? null : casSrcId;
    }
}
