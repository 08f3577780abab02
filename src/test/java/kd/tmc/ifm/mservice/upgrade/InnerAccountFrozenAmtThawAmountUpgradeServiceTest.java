/*
 * Runs InnerAccountFrozenAmtThawAmountUpgradeService.beforeExecuteSqlWithResult over rows written
 * straight into t_ifm_accountfrozen, then reads funthawamt back per row. Each test empties the
 * table first. insert places the audit time in one fixed month with day as a single-digit day of
 * that month, so a higher day means a newer row. The cases cover handing out a total, skipping an
 * account without one, and a failed read.
 */
package kd.tmc.ifm.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;

class InnerAccountFrozenAmtThawAmountUpgradeServiceTest {

    @BeforeEach
    void clear() {
        DB.execute(DBRouteConst.TMC, "delete from t_ifm_accountfrozen", new Object[0]);
    }

    private static void insert(long id, long account, String type, String status, Integer amount, Integer total, int day) {
        DB.execute(DBRouteConst.TMC, "insert into t_ifm_accountfrozen (fid, faccountid, ffrozentype, fbillstatus, "
                + "ffrozenamount, ftotalfrozenamount, fauditdate) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, account, type, status, amount, total, Timestamp.valueOf("2026-03-0" + day + " 10:00:00")});
    }

    /**
     * Gives null for a null thaw amount and fails the test outright when the row is missing.
     */
    private static Integer thawAmount(long id) {
        for (Row row : DB.queryDataSet("t", DBRouteConst.TMC, "select funthawamt from t_ifm_accountfrozen where fid = " + id)) {
            BigDecimal value = row.getBigDecimal("funthawamt");
            return value == null ? null : value.intValue();
        }
        throw new AssertionError("no row " + id);
    }

    private static UpgradeResult upgrade() {
        return new InnerAccountFrozenAmtThawAmountUpgradeService().beforeExecuteSqlWithResult("1", "1", "tmc", "x.sql");
    }

    @Test
    void handsTheNewestTotalOutToFreezesNewestFirst() {
        // Worked case for account 10: the newest completed row, 1 on day 5, carries total 150.
        // That total goes to completed freezes newest first: row 1 takes all 100, row 3 the
        // remaining 50 of its 80, and row 4 gets 0. Thaw row 2, status-B row 5 and account 20,
        // whose total is 0, stay null. For account 30 the newest row is thaw row 7, and its total
        // 70 goes to freeze row 8.
        insert(1, 10, "amount_frozen", "C", 100, 150, 5);
        insert(2, 10, "amount_thaw", "C", 20, 170, 4);
        insert(3, 10, "amount_frozen", "C", 80, 190, 3);
        insert(4, 10, "amount_frozen", "C", 30, 110, 2);
        insert(5, 10, "amount_frozen", "B", 40, 150, 6);
        insert(6, 20, "amount_frozen", "C", 40, 0, 1);
        insert(7, 30, "amount_thaw", "C", 30, 70, 4);
        insert(8, 30, "amount_frozen", "C", 100, 100, 3);

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertEquals(100, (int) thawAmount(1));
        assertEquals(50, (int) thawAmount(3));
        assertEquals(0, (int) thawAmount(4));
        assertNull(thawAmount(2));
        assertNull(thawAmount(5));
        assertNull(thawAmount(6));
        assertEquals(70, (int) thawAmount(8));
    }

    @Test
    void skipsAnAccountWhoseNewestRowHasNoTotal() {
        insert(1, 10, "amount_frozen", "C", 100, 150, 5);
        // Account 40's newest row has no total, so the account is skipped and counted as failed,
        // while account 10 is still filled in.
        insert(2, 40, "amount_frozen", "C", 10, null, 5);
        insert(3, 40, "amount_frozen", "C", 60, 60, 4);

        UpgradeResult result = upgrade();
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("failed accounts: 1"), result.getErrorInfo());
        assertEquals(100, (int) thawAmount(1));
        assertNull(thawAmount(3));
    }

    @Test
    void failsWithTheStackTraceWhenAccountsCannotBeRead() {
        // Renaming the table makes the read fail, and the error info is expected to name the
        // table. The finally block restores the name for later tests.
        DB.execute(DBRouteConst.TMC, "alter table t_ifm_accountfrozen rename to t_ifm_accountfrozen_away", new Object[0]);
        try {
            UpgradeResult result = upgrade();
            assertFalse(result.isSuccess());
            assertTrue(result.getErrorInfo().contains("t_ifm_accountfrozen"), result.getErrorInfo());
        } finally {
            DB.execute(DBRouteConst.TMC, "alter table t_ifm_accountfrozen_away rename to t_ifm_accountfrozen", new Object[0]);
        }
    }
}
