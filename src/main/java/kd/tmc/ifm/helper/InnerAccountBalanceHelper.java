/*
 * Balances of inner accounts, read from their transaction details.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InnerAccountBalanceHelper {

    /** The balance at the end of the day: that of the latest detail on or before it, 0 when none. */
    public static BigDecimal getBalance(Long accBankId, Long currencyId, Date date) {
        QFilter filter = new QFilter("accountbank.id", "=", accBankId).and("currency", "=", currencyId).and("bizdate", "<=", date);
        DynamicObject[] transDetails = BusinessDataServiceHelper.load("ifm_transdetail", "id,transbalance",
                filter.toArray(), "bizdate desc,biztime desc");
        return transDetails.length == 0 ? BigDecimal.ZERO : transDetails[0].getBigDecimal("transbalance");
    }
}
