/*
 * Covers how a trans bill's result is written back to its cas_paybill through
 * BankBillSyncStatusHelper, and how DetailMatchDtxCallback matches transaction details afterwards.
 * Each test starts from emptied stores. The helpers build a trans bill whose source is bill 5,
 * build a sync info for trans bill 1 with bank check flag f, and read a stored field. The cases
 * are: registering the async write-back session; writing a status through the cashier; following a
 * trans bill two hops to its pay bill; reverting that bill to TF; and matching details per
 * callback branch.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import java.util.Arrays;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.*;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.TestData;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.helper.TransBillHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CashierWriteBackTest {

    static final String ACC = "ifm_payacceptancebill", PAY = "cas_paybill", DET = "ifm_transdetail";

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    static DynamicObject trans(String sourceType) {
        return TestData.object("ifm_transbill", 1, "sourcebilltype", sourceType, "sourcebillid", 5L);
    }

    static SyncStatusInfo info(long payBillId, String status) {
        return TransBillHelper.getBaseSyncStatusInfo(1L, payBillId, status, "f");
    }

    static String get(String entity, long id, String field) {
        return EntityStore.get(entity, id).getString(field);
    }

    @Test
    void syncPaymentBillRegistersSessionLeavingNullsOut() {
        JournalInfo journal = new JournalInfo();
        journal.setSourceBillId(8L);
        BankBillSyncStatusHelper.syncPaymentBill(info(9, "TS"), journal, Arrays.asList(101L, 102L), true);
        assertEquals(1, DTX.getLog().size());
        DTXHandle h = DTX.getLog().get(0);
        assertEquals("sync_caspaybill", h.getBusinessType());
        assertTrue(h.isAsync());
        assertEquals(Arrays.asList("1", "8"), h.getBusinessInfo());
        assertEquals(Arrays.asList("tmc", "ifm", "transBillWriteBackCasService"), Arrays.asList(h.getCloud(), h.getApp(), h.getServiceName()));
        assertTrue(h.getCallback() instanceof DetailMatchDtxCallback);
        CommonParam p = h.getParam();
        assertEquals(9L, (long) JSON.parseObject((String) p.get("syncInfo"), SyncStatusInfo.class).getPayBillId());
        assertEquals("101,102", p.get("detailIds"));
        assertEquals(8L, (long) JSON.parseObject((String) p.get("journalInfo"), JournalInfo.class).getSourceBillId());
        assertEquals("true", p.get("ispay"));

        BankBillSyncStatusHelper.syncPaymentBill(null, null, null, false);
        h = DTX.getLog().get(1);
        assertEquals(Collections.emptyList(), h.getBusinessInfo());
        assertEquals(Collections.singletonMap("ispay", "false"), h.getParam());
    }

    @Test
    void getSyncStatusInfoGivesTsSuccessInfo() {
        SyncStatusInfo info = BankBillSyncStatusHelper.getSyncStatusInfo(1L, 9L, "f");
        SyncStatusDetail d = info.getDetailList().get(0);
        assertEquals(Arrays.asList(1L, 9L, "TS", "f", "内部金融付款成功"),
                Arrays.asList(info.getBankBillId(), info.getPayBillId(), d.getEbStatus(), d.getBankCheckFlag(), d.getEbStatusMsg()));
    }

    @Test
    void syncBankBillWritesStatusThroughCashier() {
        TestData.save(PAY, 9);
        SyncStatusInfo info = info(9, "TS");
        BankBillSyncStatusHelper.syncBankBill(info);
        assertEquals("TS", get(PAY, 9, "ebstatus"));
        assertEquals("ifm_transhandlebill", info.getSourceType());
    }

    @Test
    void syncBankBillThrowsOnRollbackOnly() {
        KDBizException e = assertThrows(KDBizException.class, () -> BankBillSyncStatusHelper.syncBankBill(info(99, "TS")));
        assertEquals("cas_paybill 99 not found", e.getMessage());
        TestData.save(PAY, 9);
        BankBillSyncStatusHelper.syncBankBill(info(9, "XX"));
        assertNull(get(PAY, 9, "ebstatus"));
    }

    @Test
    void getCasPayBillIdFollowsTwoHops() {
        TestData.save(ACC, 5, "sourcebilltype", PAY, "sourcebillid", 9L);
        assertEquals(9L, BankBillSyncStatusHelper.getCasPayBillId(trans(ACC)));
        assertEquals(0L, BankBillSyncStatusHelper.getCasPayBillId(trans("x")));
        TestData.save(ACC, 5, "sourcebilltype", "x", "sourcebillid", 9L);
        assertEquals(0L, BankBillSyncStatusHelper.getCasPayBillId(trans(ACC)));
        EntityStore.delete(ACC, new Object[]{5L});
        assertEquals(0L, BankBillSyncStatusHelper.getCasPayBillId(trans(ACC)));
    }

    @Test
    void revertCasPayBillSendsTfForCasPayBill() {
        TestData.save(PAY, 9);
        TestData.save(ACC, 5, "sourcebilltype", PAY, "sourcebillid", 9L);
        BankBillSyncStatusHelper.revertCasPayBill(trans(ACC));
        assertEquals("TF", get(PAY, 9, "ebstatus"));
    }

    @Test
    void revertCasPayBillThrowsOrEndsQuietly() {
        TestData.save(ACC, 5, "sourcebilltype", PAY, "sourcebillid", 99L);
        KDBizException e = assertThrows(KDBizException.class, () -> BankBillSyncStatusHelper.revertCasPayBill(trans(ACC)));
        assertEquals("cas_paybill 99 not found", e.getMessage());
        // each below would throw if it went on
        BankBillSyncStatusHelper.revertCasPayBill(trans("x"));
        TestData.save(ACC, 5, "sourcebilltype", PAY);
        BankBillSyncStatusHelper.revertCasPayBill(trans(ACC));
        TestData.save(ACC, 5, "sourcebilltype", "x", "sourcebillid", 99L);
        BankBillSyncStatusHelper.revertCasPayBill(trans(ACC));
        EntityStore.delete(ACC, new Object[]{5L});
        BankBillSyncStatusHelper.revertCasPayBill(trans(ACC));
    }

    @Test
    @SuppressWarnings("unchecked")
    void revertCasPayBillThrowsWhenCashierIsDown() throws Exception {
        TestData.save(PAY, 9);
        TestData.save(ACC, 5, "sourcebilltype", PAY, "sourcebillid", 9L);
        // Takes fi/cas/casEbService out of DispatchServiceHelper's SERVICES map by reflection so
        // the cashier cannot be reached; the finally block puts it back for later tests.
        Field field = DispatchServiceHelper.class.getDeclaredField("SERVICES");
        field.setAccessible(true);
        Map<String, Object> services = (Map<String, Object>) field.get(null);
        Object cas = services.remove("fi/cas/casEbService");
        try {
            assertThrows(IllegalStateException.class, () -> BankBillSyncStatusHelper.revertCasPayBill(trans(ACC)));
        } finally {
            services.put("fi/cas/casEbService", cas);
        }
    }

    /**
     * Builds one branch per argument, each response holding a comma-joined detailIds string, and
     * hands them all to one DetailMatchDtxCallback call.
     */
    static void callback(String... ids) {
        DtxBranch[] branches = new DtxBranch[ids.length];
        for (int i = 0; i < ids.length; i++) {
            CommonDtxResponse r = new CommonDtxResponse();
            r.put("detailIds", ids[i]);
            branches[i] = new DtxBranch(r);
        }
        new DetailMatchDtxCallback().callback(new DtxResult(Arrays.asList(branches)));
    }

    @Test
    void callbackMatchesDetailsOfAllBranches() {
        TestData.save(PAY, 9, "bankcheckflag", "a");
        TestData.save(PAY, 10, "bankcheckflag", "b");
        for (long id = 1; id <= 4; id++) {
            TestData.save(DET, id, "receredtype", "0", "bankcheckflag", id == 2 ? "b" : "a");
        }
        callback("1,2", "2,3");
        for (long id = 1; id <= 3; id++) {
            assertEquals("1", get(DET, id, "receredtype"));
            DynamicObject entry = EntityStore.get(DET, id).getDynamicObjectCollection("recedbillentry").get(0);
            assertEquals(PAY, entry.getString("billentity"));
            assertEquals(id == 2 ? 10L : 9L, entry.getLong("billid"));
        }
        assertEquals("0", get(DET, 4, "receredtype"));
    }

    @Test
    void callbackThrowsWhenPendingAndSkipsNoBranches() {
        TestData.save(PAY, 9, "bankcheckflag", "a");
        TestData.save(DET, 1, "receredtype", "0", "bankcheckflag", "a");
        TestData.save(DET, 2, "receredtype", "0", "bankcheckflag", "z");
        TestData.save(DET, 3, "receredtype", "0");
        callback();
        callback("");
        assertEquals("0", get(DET, 1, "receredtype"));
        KDBizException e = assertThrows(KDBizException.class, () -> callback("1,2", "3"));
        assertEquals("内部交易明细自动匹配失败，请稍后重试。", e.getMessage());
        assertEquals(Arrays.asList("1", "0", "0"), Arrays.asList(get(DET, 1, "receredtype"), get(DET, 2, "receredtype"), get(DET, 3, "receredtype")));
    }
}
