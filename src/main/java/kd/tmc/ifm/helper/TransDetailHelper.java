/*
 * Helpers of internal transaction details (ifm_transdetail).
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransDetailHelper {

    /** A new detail with what every builder shares: the source bill, its number, zero amounts, not matched. */
    public static DynamicObject createTransDetail(DynamicObject bill) {
        DynamicObject transDetail = BusinessDataServiceHelper.newDynamicObject("ifm_transdetail");
        // Together with sourcebilltype, which is the passed bill's entity name such as
        // ifm_rectransbill, this lets TransDetailBotpBuilder.getCasSrcId reload the bill behind a
        // detail.
        transDetail.set("sourcebillid", bill.getPkValue());
        transDetail.set("sourcebilltype", bill.getDataEntityType().getName());
        transDetail.set("billno", bill.getString("billno"));
        // Both sides start at zero instead of null, so the side a detail does not book still reads
        // as 0.
        transDetail.set("debitamount", BigDecimal.ZERO);
        transDetail.set("creditamount", BigDecimal.ZERO);
        // New details start Pending, and matchBillByBankCheckFlag loads only Pending details, so
        // this is what makes a detail eligible for matching.
        transDetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
        return transDetail;
    }

    /**
     * Matches each pending detail to the cashier bill (cas_paybill when isPay, else cas_recbill)
     * with the same bank check flag, and saves the matched ones as accounted.
     */
    public static void matchBillByBankCheckFlag(List<Long> transDetailIds, boolean isPay) {
        String billEntity = isPay ? "cas_paybill" : "cas_recbill";
        // Filtering on Pending skips unknown ids and details already accounted, so calling again
        // with the same ids adds no second recedbillentry row.
        DynamicObject[] transDetails = BusinessDataServiceHelper.load("ifm_transdetail", "id,bankcheckflag,receredtype,recedbillentry",
                new QFilter("id", "in", transDetailIds).and("receredtype", "=", ReceredtypeEnum.Pending.getValue()).toArray());
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject transDetail : transDetails) {
            String bankCheckFlag = transDetail.getString("bankcheckflag");
            // A detail with an empty bank check flag is never matched. Otherwise queryOne takes
            // one cashier bill with the same flag, and a detail with no such bill stays Pending
            // and is not saved.
            DynamicObject bill = EmptyUtil.isEmpty(bankCheckFlag) ? null : QueryServiceHelper.queryOne(billEntity, "id",
                    new QFilter[]{new QFilter("bankcheckflag", "=", bankCheckFlag)});
            if (bill != null) {
                // The matched cashier bill becomes a new recedbillentry row and the detail turns
                // Accounted; only details changed here are collected for saving.
                DynamicObject entry = transDetail.getDynamicObjectCollection("recedbillentry").addNew();
                entry.set("billentity", billEntity);
                entry.set("billid", bill.getLong("id"));
                transDetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                matched.add(transDetail);
            }
        }
        // When nothing matched, an empty array is passed.
        SaveServiceHelper.save(matched.toArray(new DynamicObject[0]));
    }
}
