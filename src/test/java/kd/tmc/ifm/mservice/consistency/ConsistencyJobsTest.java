/*
 * Drives IFM's consistency pushes from registration through execution. Before each test, setUp
 * empties the stored entities, the operation log and the registration log. A test then registers
 * pushes through IfmConsistencyServiceHelper and runs the registered service on its recorded
 * param, as the platform would. Afterwards the tests read the registrations in REGS and the
 * cashier operations in OPS, which ops renders as one comparable string. Plugins registered per
 * entity and operation key let a test make a push save a cashier bill or make an operation fail
 * with a message.
 */
package kd.tmc.ifm.mservice.consistency;

import static kd.tmc.fbp.common.enums.ConsistencySceneEnum.*;
import static kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper.*;
import static kd.bos.servicehelper.operation.OperationServiceHelper.registerPlugin;
import static kd.tmc.ifm.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.*;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.session.*;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;
import kd.tmc.ifm.mservice.consistency.bean.IfmConsistencyInfo;
import kd.tmc.ifm.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.ifm.mservice.consistency.service.*;

class ConsistencyJobsTest {

    private static final List<DTXHandle> REGS = DTX.getLog();
    private static final List<OperationServiceHelper.Executed> OPS = OperationServiceHelper.getLog();

    @BeforeEach
    void setUp() { reset(); }

    private static List<Object> ids(Object... ids) { return Arrays.asList(ids); }

    /**
     * Pushes register only when the related-app setting names cfm, so runs call this first;
     * pushesNeedCfmAndIds expects nothing registered without it.
     */
    private static void cfm() { save("ifm_relateappset", 1, "relateapp", "cfm"); }

    /**
     * Reads the RecPayConsistencyCtx from registration i's param and renders it as service name,
     * ids, cashier entity and trans-handle entity, e.g. deleteRecPayService[1, 2]cas_paybill
     * ifm_transhandlebill.
     */
    private static String ctx(int i) {
        RecPayConsistencyCtx c = (RecPayConsistencyCtx) REGS.get(i).getParam().get("RecPayConsistencyCtx");
        return REGS.get(i).getServiceName() + c.getBusinessIds() + c.getRecPayName() + " " + c.getTransHandleName();
    }

    /**
     * Saves a cashier bill with the given status. A cas_paybill keeps each source in an entry
     * row's e_sourcebillid, and a cas_recbill keeps only the first source in sourcebillid. For
     * example, bill(true, 21, "A", 1, 2) saves pay bill 21 with rows for sources 1 and 2.
     */
    private static void bill(boolean pay, long id, String status, long... srcs) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long src : srcs) {
            rows.addNew().set("e_sourcebillid", src);
        }
        save(pay ? "cas_paybill" : "cas_recbill", id, "billstatus", status,
                pay ? "entry" : "sourcebillid", pay ? rows : (Object) srcs[0]);
    }

    private static String ops() {
        // The cas_ prefix is stripped, so receivingrec on cas_recbill 11 prints as receivingrec
        // recbill[11].
        return Arrays.toString(OPS.stream().map(e -> e.key + " " + e.entity.replace("cas_", "") + e.ids).toArray());
    }

    /**
     * REGS is cleared first, so index 0 is always this call's registration even after earlier runs
     * in the same test.
     */
    private static CommonDtxResponse run(AbstractIfmConsistencyService s, ConsistencySceneEnum scene, Object... ids) {
        cfm();
        REGS.clear();
        asyncPushRecPayInfo(scene, ids(ids));
        return (CommonDtxResponse) s.execute(REGS.get(0).getParam(), null);
    }

    /**
     * Source bill 1 has no cashier bill yet, so the service must call the source entity's push
     * key. The plugin answers that call by saving bill 9 in status C, which then gets only the
     * final pay or receivingrec step. The push's variables, sorted by the TreeMap, must equal
     * vars, and the final step must carry the same variables plus WF=TRUE.
     */
    private static void check(AbstractIfmConsistencyService s, ConsistencySceneEnum scene, String entity, String key,
            String trans, String vars) {
        boolean pay = trans.contains("handle");
        registerPlugin(entity, key, (t, o) -> {
            bill(pay, 9, "C", (Long) t[0]);
            return null;
        });
        assertEquals(trans, run(s, scene, 1L).get("transBillEntity"));
        assertEquals("[" + key + " " + entity + "[1], " + (pay ? "pay paybill" : "receivingrec recbill") + "[9]]", ops());
        Map<String, String> v = new TreeMap<>(OPS.get(0).variables);
        assertEquals(vars, v.toString());
        v.put("WF", "TRUE");
        assertEquals(v, OPS.get(1).variables);
    }

    /**
     * Expects the user id as a Long under currUserId, the info object itself under asyncPushInfo,
     * and a callback only on the push that set one.
     */
    @Test
    void asyncPushRegistersInfo() {
        RequestContext.get().setUserId("7");
        DTXCallback cb = result -> { };
        IfmConsistencyInfo info = IfmConsistencyInfo.build("bt", "svc", ids(1L, 2L)).setCallback(cb);
        asyncPush(info);
        asyncPush(IfmConsistencyInfo.build("bt", "svc", ids(3L)));
        DTXHandle r = REGS.get(0);
        assertEquals("bt 1,2 tmc ifm svc",
                r.getBusinessType() + " " + r.getBusinessInfo() + " " + r.getCloud() + " " + r.getApp() + " " + r.getServiceName());
        assertSame(info, r.getParam().get("asyncPushInfo"));
        assertEquals(7L, r.getParam().get("currUserId"));
        assertSame(cb, r.getCallback());
        assertNull(REGS.get(1).getCallback());
    }

    @Test
    void asyncPushRollsBackOnFailure() {
        // A blank service name is rejected. When reading the callback throws, that same exception
        // must surface and REGS must stay empty.
        assertThrows(KDBizException.class, () -> asyncPush(IfmConsistencyInfo.build("bt", "", ids(1L))));
        RuntimeException boom = new RuntimeException();
        IfmConsistencyInfo info = new IfmConsistencyInfo() {
            public String getServiceName() { return "svc"; }
            public String getBusinessIdStr() { return "1"; }
            public DTXCallback getCallback() { throw boom; }
        }.setCallback(result -> { });
        assertSame(boom, assertThrows(RuntimeException.class, () -> asyncPush(info)));
        assertTrue(REGS.isEmpty());
    }

    @Test
    void pushesNeedCfmAndIds() {
        save("ifm_relateappset", 2, "relateapp", "other");
        asyncPush("bt", "svc", ids(1L));
        asyncPushRecPayInfo(LOANBILL_PUSH_REC, ids(1L));
        cfm();
        asyncPush("bt", "svc", null);
        asyncPushRecPayInfo(LOANBILL_PUSH_REC, ids());
        assertTrue(REGS.isEmpty());
        asyncPush("bt", "svc", ids(1L));
        asyncPushRecPayInfo(LOANBILL_PUSH_REC, ids(2L, 3L));
        assertEquals("1", REGS.get(0).getBusinessInfo());
        assertTrue(ctx(1).startsWith("loanBillPushRecService[2, 3]"));
        assertTrue(REGS.stream().allMatch(r -> r.getCallback() instanceof PushCasBillDtxCallback));
    }

    @Test
    void asyncDelRecPayInfoPicksEntities() {
        DynamicObject[] bills = {object("ifm_x", 1), object("ifm_x", 2)};
        asyncDelRecPayInfo(DELETE_RECPAY, new DynamicObject[0], true);
        asyncDelRecPayInfo(DELETE_RECPAY, bills, true);
        asyncDelRecPayInfo(DELETE_RECPAY, bills, false);
        assertEquals(2, REGS.size());
        assertEquals("deleteRecPayService[1, 2]cas_paybill ifm_transhandlebill", ctx(0));
        assertEquals("deleteRecPayService[1, 2]cas_recbill ifm_rectransbill", ctx(1));
    }

    @Test
    void loanBillService() {
        check(new LoanBillPushRecService(), LOANBILL_PUSH_REC, "cfm_loanbill", "genrecbill", "ifm_rectransbill",
                "{settleautopush=true}");
    }

    @Test
    void currentIntService() {
        check(new CurrentIntPushRecService(), CURRENTINT_PUSH_REC, "ifm_currentintbill", "pushandsaverec",
                "ifm_rectransbill", "{}");
    }

    @Test
    void interestBillService() {
        check(new InterestBillPushPayService(), INTERESTBILL_PUSH_PAY, "cfm_interestbill", "genpaybill",
                "ifm_transhandlebill", "{isLock=true, settleautopush=true}");
    }

    @Test
    void repaymentBillService() {
        check(new RePaymenBillPushPayService(), REPAYMENTBILL_PUSH_PAY, "cfm_repaymentbill", "caspaysaveandpush",
                "ifm_transhandlebill", "{isLock=true, settleautopush=true}");
    }

    @Test
    void drivesByStatusOncePerBillPushesUnbilled() {
        bill(false, 11, "A", 1);
        bill(false, 12, "B", 2);
        bill(false, 13, "C", 3);
        bill(true, 21, "A", 1, 2);
        bill(true, 22, "B", 3);
        bill(true, 23, "C", 4);
        run(new LoanBillPushRecService(), LOANBILL_PUSH_REC, 1L, 2L, 3L);
        run(new InterestBillPushPayService(), INTERESTBILL_PUSH_PAY, 1L, 2L, 3L, 4L);
        assertEquals("[submit recbill[11], audit recbill[11], receivingrec recbill[11], audit recbill[12], receivingrec"
                + " recbill[12], receivingrec recbill[13], submit paybill[21], audit paybill[21], pay paybill[21], audit"
                + " paybill[22], pay paybill[22], pay paybill[23]]", ops());
        OPS.clear();
        run(new LoanBillPushRecService(), LOANBILL_PUSH_REC, 1L, 5L);
        run(new InterestBillPushPayService(), INTERESTBILL_PUSH_PAY, 1L, 5L);
        assertEquals("[genrecbill cfm_loanbill[5], submit recbill[11], audit recbill[11], receivingrec recbill[11], "
                + "genpaybill cfm_interestbill[5], submit paybill[21], audit paybill[21], pay paybill[21]]", ops());
    }

    @Test
    void failuresAreCollected() {
        registerPlugin("cas_recbill", "submit", (t, o) -> "no submit");
        registerPlugin("cas_recbill", "receivingrec", (t, o) -> "no rec");
        registerPlugin("cas_paybill", "pay", (t, o) -> "no pay");
        bill(false, 11, "A", 1);
        bill(false, 12, "C", 2);
        bill(true, 21, "C", 1);
        bill(true, 22, "C", 2);
        String rec = assertThrows(KDBizException.class,
                () -> run(new LoanBillPushRecService(), LOANBILL_PUSH_REC, 1L, 2L)).getMessage();
        String pay = assertThrows(KDBizException.class,
                () -> run(new RePaymenBillPushPayService(), REPAYMENTBILL_PUSH_PAY, 1L, 2L)).getMessage();
        assertTrue(rec.contains("11, error: no submit") && rec.contains("12, error: no rec"), rec);
        assertTrue(pay.contains("21, error: no pay") && pay.contains("22, error: no pay"), pay);
        assertEquals("[submit recbill[11], receivingrec recbill[12], pay paybill[21], pay paybill[22]]", ops());
    }

    @Test
    void responseAndUserRestore() {
        RequestContext rc = RequestContext.get();
        rc.setUserId("7");
        run(new LoanBillPushRecService(), LOANBILL_PUSH_REC, 1L, 2L);
        Object param = REGS.get(0).getParam();
        LoanBillPushRecService s = new LoanBillPushRecService();
        rc.setUserId("9");
        s.execute(param, null);
        assertEquals(9L, rc.getCurrUserId());
        rc.setUserId(null);
        CommonDtxResponse r = (CommonDtxResponse) s.execute(param, null);
        assertEquals(7L, rc.getCurrUserId());
        assertEquals("[1,2] loanbill_pushrec " + rc.getTraceId(),
                r.get("businessIdStr") + " " + r.get("businessType") + " " + r.get("traceId"));
    }
}
