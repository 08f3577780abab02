/*
 * Base of the builders that make the transaction details of a business bill; createBuilder picks
 * the builder for the bill's entity.
 */
package kd.tmc.ifm.mservice.transdetail;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 交易流水生成器
 */
public abstract class AbstractTransDetailBuilder {

    private final DynamicObject bizBill;

    protected AbstractTransDetailBuilder(DynamicObject bizBill) {
        this.bizBill = bizBill;
    }

    public static AbstractTransDetailBuilder createBuilder(DynamicObject bill) {
        String entityName = bill.getDataEntityType().getName();
        if ("ifm_rectransbill".equals(entityName)) {
            return new RecTransDetailBuilder(bill);
        }
        throw new KDBizException("no transaction detail builder for " + entityName);
    }

    public abstract List<DynamicObject> build();

    public DynamicObject getBizBill() {
        return bizBill;
    }

    /** The day the detail counts on: the accept date when set, else the bill's date, else today. */
    protected Date getBizDate(Date acceptDate, Date billBizDate, Date now, boolean isPay) {
        Date date = acceptDate != null ? acceptDate : billBizDate != null ? billBizDate : now;
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /** The business date's day at the time of day of now. */
    protected Date getBizTime(Date bizDate, Date now) {
        Calendar time = Calendar.getInstance();
        time.setTime(now);
        Calendar day = Calendar.getInstance();
        day.setTime(bizDate);
        time.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        return time.getTime();
    }
}
