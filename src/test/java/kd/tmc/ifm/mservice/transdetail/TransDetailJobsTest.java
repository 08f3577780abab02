/*
 * Checks the static methods of TransDetailService against in-memory stores. Each test seeds
 * entities through TestData or raw SQL on the TMC route, calls one service method, and then
 * compares what is stored, the entries in OperationServiceHelper's operation log, or the messages
 * queued under "kd.tmc.ifm.trans". The helpers flatten results into strings: primary keys are
 * joined by commas, field values by spaces, and log entries are written as "key entity ids" joined
 * by "; ". That way each expectation is one string comparison. Dates come from day(offset), where
 * a larger offset gives a later day, with an hour added by at.
 */
package kd.tmc.ifm.mservice.transdetail;

import static kd.tmc.ifm.mservice.transdetail.TransDetailService.*;
import static kd.tmc.fbp.common.constant.DBRouteConst.TMC;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.mq.TmcMQParam;
import kd.tmc.fbp.common.mq.TmcMQTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.TestData;

class TransDetailJobsTest {

    static final String TD = "ifm_transdetail", TH = "ifm_transhandlebill", RT = "ifm_rectransbill";

    @BeforeEach
    void setUp() {
        // Each test starts from an emptied state: TestData is reset, queued trans messages are
        // dropped, and the detail table is cleared directly because some tests insert into it with
        // plain SQL.
        TestData.reset();
        TmcMQParam.getSent("kd.tmc.ifm.trans").clear();
        DB.execute(TMC, "delete from t_bei_transdetail", new Object[0]);
    }

    static Date day(int offset) {
        return DateUtils.getLastDay(DateUtils.getCurrentDate(), -offset);
    }

    static Date at(Date day, int hour) {
        // The hour is added as milliseconds, 3600000 per hour, so at(d, 9) is nine hours past d's
        // stored time.
        return new Date(day.getTime() + hour * 3600000L);
    }

    /**
     * obj only builds an unsaved object, whereas detail saves a transaction-detail row so that
     * service queries can find it.
     */
    static DynamicObject obj(String entity, long id, Object... fields) {
        return TestData.object(entity, id, fields);
    }

    static DynamicObject detail(long id, Object... fields) {
        return TestData.save(TD, id, fields);
    }

    /**
     * Saves a detail in currency 2 with bizdate on the given day and biztime that many hours into
     * it; a null balance stays null so that rebuild tests can see it filled in.
     */
    static void td(long id, long acct, Date day, int hour, int debit, int credit, Integer balance) {
        detail(id, "accountbank", acct, "currency", 2L, "bizdate", day, "biztime", at(day, hour), "debitamount",
                BigDecimal.valueOf(debit), "creditamount", BigDecimal.valueOf(credit),
                "transbalance", balance == null ? null : BigDecimal.valueOf(balance));
    }

    /**
     * Builds unsaved receipt bill 7 with defaults and saves payee account 10 with bank 11 so the
     * bank can be resolved from the account; payee bank id 20 doubles as the settle center id in
     * the first test. Extra arguments are name/value pairs set after the defaults, so they
     * override them.
     */
    static DynamicObject recBill(Object... fields) {
        TestData.save("bd_accountbanks", 10, "bank", obj("r", 11));
        DynamicObject bill = obj(RT, 7, "payeeaccountbank", obj("r", 10), "payeebank", obj("r", 20),
                "payeeorg", obj("r", 40), "scorg", obj("r", 50), "currency", obj("r", 60), "description", "d", "actrecamt",
                new BigDecimal("100"), "bankcheckflag", "f", "payername", "P", "payerbankname", "PB",
                "payeracctbanknum", "PN");
        for (int i = 0; i < fields.length; i += 2) {
            bill.set((String) fields[i], fields[i + 1]);
        }
        return bill;
    }

    static String vals(DynamicObject o, String names) {
        return Arrays.stream(names.split(" ")).map(o::getString).collect(Collectors.joining(" "));
    }

    static String ids(Collection<DynamicObject> objects) {
        return objects.stream().map(o -> "" + o.getPkValue()).collect(Collectors.joining(","));
    }

    static String stored(String entity) {
        return ids(Arrays.asList(all(entity)));
    }

    static DynamicObject[] all(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", null);
    }

    /**
     * Renders a queued message as its transdetailids array and its ispay flag, for example "[1, 2]
     * true".
     */
    static String msg(TmcMQParam p) {
        return Arrays.toString((Object[]) p.getParams().get("transdetailids")) + " " + p.getParams().get("ispay");
    }

    static String ops() {
        return OperationServiceHelper.getLog().stream().map(e -> e.key + " " + e.entity + " " + e.ids)
                .collect(Collectors.joining("; "));
    }

    @Test
    void createTransDetailSavesReceiptRecord() {
        // The settle center gets id 20, the same id recBill gives payeebank, and its acceptdate
        // day(-2) is expected to replace the bill's bizdate day(-5).
        TestData.save("ifm_settlecenter", 20, "acceptdate", day(-2));
        // Payer account 30 has an empty name, so oppunit is expected to fall back to the bill's
        // payername P, while oppbank and oppbanknumber come from the account (OB, 6222).
        TestData.save("bd_accountbanks", 30, "bank", obj("r", 31, "name", "OB"),
                "bankaccountnumber", "6222", "name", "");
        createTransDetail(recBill("bizdate", day(-5), "payeracctbank", 30L));
        DynamicObject[] saved = all(TD);
        assertEquals("save " + TD + " [" + saved[0].getPkValue() + "]", ops());
        // Expected mapping: company from payeeorg 40, bank 11 from payee account 10, creditamount
        // from actrecamt 100.
        assertEquals("40 50 60 10 11 d 100 f OB 6222 P", vals(saved[0],
                "company scorg currency accountbank bank description creditamount bankcheckflag oppbank oppbanknumber oppunit"));
        assertEquals(day(-2), saved[0].getDate("bizdate"));
        long offset = saved[0].getDate("biztime").getTime() - day(-2).getTime();
        // biztime must fall inside the accept day, from 0 up to but not including 86400000 ms
        // after its start.
        assertTrue(offset >= 0 && offset < 86400000L);
        // A handle bill (TH) is expected to be rejected with KDBizException.
        assertThrows(KDBizException.class, () -> createTransDetail(obj(TH, 7)));
    }

    @Test
    void createTransDetailsSetsIdsWithoutSaving() {
        // No settle center 20 is saved here, so the bill's own bizdate day(-5) is kept. Without a
        // payer account, the opposite-bank fields come from payerbankname, payeracctbanknum and
        // payername.
        List<DynamicObject> details = createTransDetails(recBill("bizdate", day(-5)));
        assertEquals(1, details.size());
        assertTrue(details.get(0).getPkValue() instanceof Long);
        assertEquals(day(-5), details.get(0).getDate("bizdate"));
        assertEquals("PB PN P", vals(details.get(0), "oppbank oppbanknumber oppunit"));
        TestData.save("bd_accountbanks", 32, "bank", obj("r", 33, "name", "OB"), "name", "N");
        // Without a bizdate on the bill the current date is expected, and the payer account's name
        // N replaces payername.
        DynamicObject noDate = createTransDetails(recBill("payeracctbank", 32L)).get(0);
        assertEquals(DateUtils.getCurrentDate(), noDate.getDate("bizdate"));
        assertEquals("N", noDate.getString("oppunit"));
        // The details carry Long ids, yet nothing is stored and no save is logged.
        assertEquals("", stored(TD));
        assertEquals("", ops());
    }

    @Test
    void asyncDeleteTransDetailSendsIdsAndPayFlag() {
        detail(1, "sourcebillid", 7L, "sourcebilltype", TH);
        detail(2, "sourcebillid", 7L, "sourcebilltype", TH);
        detail(3, "sourcebillid", 7L, "sourcebilltype", RT);
        // One message is expected per bill that has details. Handle bill 7 sends ids 1 and 2 with
        // ispay true, and receipt bill 7 sends 3 with false. Receipt bill 8 has none and sends
        // nothing. All rows stay stored because only a message is queued.
        asyncDeleteTransDetail(obj(TH, 7));
        asyncDeleteTransDetail(obj(RT, 7));
        asyncDeleteTransDetail(obj(RT, 8));
        List<TmcMQParam> sent = TmcMQParam.getSent("kd.tmc.ifm.trans");
        assertEquals(2, sent.size());
        assertEquals(TmcMQTypeEnum.ASYNC_DEL_TRANSDETAIL, sent.get(0).getType());
        assertEquals("[1, 2] true", msg(sent.get(0)));
        assertEquals("[3] false", msg(sent.get(1)));
        assertEquals("1,2,3", stored(TD));
    }

    @Test
    void revertTransDetailCancelsAccountedMatchesThenDeletes() {
        // Detail 1 has receredtype 1 and a matched entry row, 2 lacks the entry row, and 3 has
        // receredtype 0. So only 1 is expected to have its match cancelled before details 1 to 3
        // are deleted. Detail 4 belongs to bill 8 and survives.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addNew().set("billid", 1L);
        detail(1, "sourcebillid", 7L, "sourcebilltype", TH, "receredtype", "1", "recedbillentry", rows);
        detail(2, "sourcebillid", 7L, "sourcebilltype", TH, "receredtype", "1");
        detail(3, "sourcebillid", 7L, "sourcebilltype", TH, "receredtype", "0", "recedbillentry", rows);
        detail(4, "sourcebillid", 8L, "sourcebilltype", TH, "receredtype", "1", "recedbillentry", rows);
        revertTransDetail(obj(TH, 7, "transtype", "release"));
        assertEquals("cancelmatch bei_intelrec [1]; delete " + TD + " [1, 2, 3]", ops());
        assertEquals("4", stored(TD));
        OperationServiceHelper.getLog().clear();
        // The id-array overload with true is expected to cancel against bei_intelpay, not the
        // bei_intelrec logged for the release bill above.
        revertTransDetail(new Object[]{4L}, true);
        assertEquals("cancelmatch bei_intelpay [4]; delete " + TD + " [4]", ops());
        assertEquals("", stored(TD));
    }

    @Test
    void updateBalanceAfterShiftsLaterDaysOnlyForPastDate() {
        // Each row is id, account, currency and date; the SQL gives every row a balance of 100.
        Object[][] rows = {{1L, 1L, 2L, day(-3)}, {2L, 1L, 2L, day(-2)}, {3L, 1L, 2L, day(1)},
                {4L, 9L, 2L, day(-2)}, {5L, 1L, 9L, day(-2)}};
        for (Object[] row : rows) {
            DB.execute(TMC, "insert into t_bei_transdetail values (?, ?, ?, ?, 100)", row);
        }
        // Shifting by -50 from day(-3) should change only account 1, currency 2 rows dated after
        // that day: rows 2 and 3 go from 100 to 50. Row 1 on day(-3) itself keeps 100, and rows 4
        // and 5 differ in account or currency. The second call, from day(0), changes nothing even
        // though row 3 lies after it.
        updateTransDetailBalanceAfter(1L, 2L, new BigDecimal("-50"), day(-3));
        updateTransDetailBalanceAfter(1L, 2L, new BigDecimal("7"), day(0));
        List<String> balances = new ArrayList<>();
        for (Row row : DB.queryDataSet("t", TMC,
                "select fid, ftransbalance from t_bei_transdetail order by fid")) {
            balances.add(row.getLong("fid") + ":" + row.getBigDecimal("ftransbalance").intValue());
        }
        assertEquals("[1:100, 2:50, 3:50, 4:100, 5:100]", balances.toString());
    }

    @Test
    void rebuildBalanceRunsFromPreviousBalanceInTimeOrder() {
        td(1, 1, day(-6), 9, 0, 0, 300);
        td(2, 1, day(-5), 9, 0, 0, 1000);
        td(3, 1, day(-3), 11, 0, 50, null);
        td(4, 1, day(-3), 9, 200, 0, null);
        td(5, 1, day(1), 9, 0, 0, 9999);
        td(6, 9, day(-3), 8, 1, 0, 5);
        // Worked trace: the last balance before day(-3) is row 2's 1000. The day(-3) rows then run
        // by biztime. Row 4 at hour 9, with debit 200, gives 800; row 3 at hour 11, with credit
        // 50, gives 850. So balance = previous - debit + credit. Rows on other days and account 9
        // keep their stored balances.
        rebuildTransDetailBalance(1L, 2L, day(-3));
        DynamicObject[] all = all(TD);
        String balances = Arrays.stream(all).map(o -> o.getPkValue() + ":" + o.getString("transbalance"))
                .collect(Collectors.joining(" "));
        assertEquals("1:300 2:1000 3:850 4:800 5:9999 6:5", balances);
    }

    @Test
    void existTransDetailOnlyForLaterDateOrTime() {
        td(1, 1, day(-3), 10, 0, 0, null);
        // The only row is account 1 on day(-3) at hour 10. An earlier day, or an earlier hour on
        // that day, finds it; the same hour does not; and another currency or account never
        // matches.
        assertTrue(existTransDetail(1L, 2L, day(-4), at(day(-4), 23)));
        assertTrue(existTransDetail(1L, 2L, day(-3), at(day(-3), 9)));
        assertFalse(existTransDetail(1L, 2L, day(-3), at(day(-3), 10)));
        assertFalse(existTransDetail(1L, 9L, day(-4), at(day(-4), 0)));
        assertFalse(existTransDetail(9L, 2L, day(-4), at(day(-4), 0)));
    }

    @Test
    void getTransDetailFromDbByBillAndByIds() {
        detail(1, "sourcebillid", 7L, "sourcebilltype", RT);
        detail(2, "sourcebillid", 7L, "sourcebilltype", TH);
        detail(3, "sourcebillid", 8L, "sourcebilltype", RT);
        // By bill, both the source id and the source type must match; by ids, rows load whatever
        // bill they belong to.
        assertEquals("1", ids(Arrays.asList(getTransDetailFromDB(obj(RT, 7)))));
        assertEquals("2,3", ids(Arrays.asList(getTransDetailFromDB(Arrays.<Object>asList(2L, 3L)))));
    }

    @Test
    void deleteTransBillCancelsOnlyWhenABillExists() {
        TestData.save(TH, 6);
        // Handle bill 6 is saved and 5 is not. The call with true is expected to log one canclepay
        // over both ids, and the call with false logs nothing.
        deleteTransBill(new Object[]{5L, 6L}, true);
        deleteTransBill(new Object[]{5L, 6L}, false);
        assertEquals("canclepay " + TH + " [5, 6]", ops());
    }

    @Test
    void deleteCasPayRecBillWalksBackByStatus() {
        // Expected walk-back per status: D runs cancelpay, unaudit, delete; C runs unaudit,
        // delete; B runs unsubmit, delete; A runs delete only; G runs nothing, so bill 4 is the
        // one left stored. Receipt bill 6 in status D, with false, runs cancelrec, unaudit,
        // delete.
        String[] statuses = {"D", "C", "B", "G", "A"};
        for (int i = 0; i < statuses.length; i++) {
            TestData.save("cas_paybill", i + 1, "billstatus", statuses[i]);
        }
        TestData.save("cas_recbill", 6, "billstatus", "D");
        deleteCasPayRecBill(new Object[]{1L, 2L, 3L, 4L, 5L}, true);
        deleteCasPayRecBill(new Object[]{6L}, false);
        assertEquals("cancelpay cas_paybill [1]; unaudit cas_paybill [1]; delete cas_paybill [1]; "
                + "unaudit cas_paybill [2]; delete cas_paybill [2]; unsubmit cas_paybill [3]; delete cas_paybill [3]; "
                + "delete cas_paybill [5]; cancelrec cas_recbill [6]; unaudit cas_recbill [6]; delete cas_recbill [6]", ops());
        assertEquals("4", stored("cas_paybill"));
    }

    @Test
    void getDetailCollsBySourceBills() {
        detail(11, "sourcebillid", 1L);
        detail(12, "sourcebillid", 2L);
        detail(13, "sourcebillid", 3L);
        // Details are picked by sourcebillid; a null or empty id list gives null rather than an
        // empty collection.
        assertEquals("11,12", ids(getDetailColls(Arrays.asList(1L, 2L))));
        assertNull(getDetailColls(null));
        assertNull(getDetailColls(new ArrayList<>()));
    }

    @Test
    void botpRelationsLinkDetailsToCashierBills() {
        // Handle bill 100 reaches cas_paybill 300 through acceptance bill 200, so its detail links
        // via bei_intelpay. Receipt bills link straight to their cas_recbill source, and bill 102,
        // with another source type, gets no relation.
        TestData.save(TH, 100, "sourcebilltype", "ifm_payacceptancebill", "sourcebillid", 200L);
        TestData.save("ifm_payacceptancebill", 200, "sourcebilltype", "cas_paybill", "sourcebillid", 300L);
        TestData.save(RT, 101, "sourcebilltype", "cas_recbill", "sourcebillid", 301L);
        TestData.save(RT, 102, "sourcebilltype", "ifm_other", "sourcebillid", 302L);
        TestData.save(RT, 103, "sourcebilltype", "cas_recbill", "sourcebillid", 303L);
        // Debit amounts decide which detail links. For handle bill 100 only detail 1, with debit
        // 10, links. For receipt bill 101 only detail 3, with debit 0, links.
        Object[][] details = {{1L, 100L, TH, 10}, {2L, 100L, TH, 0}, {3L, 101L, RT, 0}, {4L, 101L, RT, 5},
                {5L, 102L, RT, 0}, {6L, 103L, RT, 0}};
        for (Object[] d : details) {
            detail((Long) d[0], "sourcebillid", d[1], "sourcebilltype", d[2], "debitamount", BigDecimal.valueOf((Integer) d[3]));
        }
        SaveBotpRelation.createTransDetailIntelRelation(new DynamicObject[]{obj(TH, 100),
                obj(RT, 101), obj(RT, 102)});
        // saveRelation takes the detail itself, so detail 9 links to 303 while detail 6 of the
        // same bill gets no relation.
        SaveBotpRelation.saveRelation(new DynamicObject[]{obj(TD, 9, "sourcebillid", 103L,
                "sourcebilltype", RT, "debitamount", BigDecimal.ZERO)});
        String relations = Arrays.stream(all("botp_relation"))
                .map(o -> vals(o, "sourceentity sourceid targetentity targetid")).collect(Collectors.joining("; "));
        assertEquals("bei_intelpay 1 cas_paybill 300; bei_intelrec 3 cas_recbill 301; bei_intelrec 9 cas_recbill 303",
                relations);
    }
}
