/*
 * Recomputes the thawable amount (funthawamt) of every audited amount-freeze bill on each internal
 * account that still has a positive total frozen amount. updateData collects those account IDs,
 * then calls processAccount once per account. processAccount reads that account's audited freeze
 * and thaw bills, newest audit date first, takes the total frozen amount from the newest row, and
 * hands it out to the freeze bills in that order before batch-updating them. The entry point runs
 * the whole job in a new transaction and reports the number of bills written.
 */
package kd.tmc.ifm.mservice.upgrade;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;

/**
 * @Description: 内部账户可解冻金额数据升级（针对单据，多笔冻结单据解冻单据解冻情况处理）
 * 按审核日期倒序，将账户当前冻结总金额依次分配给各笔金额冻结单据，作为其可解冻金额。
 */
public class InnerAccountFrozenAmtThawAmountUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(InnerAccountFrozenAmtThawAmountUpgradeService.class);

    /**
     * 查询账户ID
     */
    private static final String SQL_QUERY_VALID_ACCOUNT =
            "select distinct faccountid from t_ifm_accountfrozen where ffrozentype = 'amount_frozen' " +
            "and fbillstatus = 'C' and ftotalfrozenamount > 0";

    /**
     * 查询出按审核日期排序后的单据,解冻单据和冻结单据均需要查出
     */
    private static final String SQL_QUERY_SINGLE_ACCOUNT_BILL =
            "select fid, ffrozentype, ffrozenamount, ftotalfrozenamount from t_ifm_accountfrozen where " +
            "ffrozentype in ('amount_frozen', 'amount_thaw') and fbillstatus = 'C' and faccountid = %s order by fauditdate desc";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        log.info("内部账户冻结/解冻金额冻结单据可解冻金额数据升级，开始");
        long startNano = System.nanoTime();
        UpgradeResult result = new UpgradeResult();
        // The level is set before any work, so it is "warning" whether or not the run fails.
        result.setEl("warning");
        int allUpdateDataCount = 0;
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                allUpdateDataCount += updateData();
            } catch (Exception e) {
                log.error("历史数据升级失败",e);
                String exceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                result.setErrorInfo(exceptionMsg);
                result.setSuccess(false);
            }
        }
        long endNano = System.nanoTime();
        // Integer division truncates, e.g. 2,500,000 ns becomes 2 ms.
        long costMillis = (endNano - startNano) / 1000000L;
        log.info("内部账户冻结/解冻金额冻结单据可解冻金额数据升级，结束，共处理 {} 条单据，任务耗时：{} 毫秒",
                allUpdateDataCount, costMillis);
        return result;
    }

    /**
     * 更新数据
     */
    private int updateData() {
        // 待处理列表
        List<Long> waitProcessAccountIds = new LinkedList<>();
        // 1、获取所有账户ID
        try (DataSet accountDataSet = DB.queryDataSet("queryAccountsByAmtFrozen", DBRouteConst.TMC, SQL_QUERY_VALID_ACCOUNT)) {
            if (accountDataSet.isEmpty()) {
                return 0;
            }
            // 遍历
            for (Row row : accountDataSet) {
                Long accountId = row.getLong("faccountid");
                if (EmptyUtil.isNoEmpty(accountId)){
                    waitProcessAccountIds.add(accountId);
                }
            }
        }
        log.info("待处理账户数量：{}", waitProcessAccountIds.size());
        // 更新单据数量，记录处理的金额冻结单据数量
        int allUpdatedCount = 0;
        // 失败账户数量
        int failedAccountCount = 0;
        // Each account is handled on its own; an exception is logged and counted, so the remaining
        // accounts are still processed, and the failed accounts are reported afterwards.
        for (Long accountId : waitProcessAccountIds) {
            try {
                allUpdatedCount += processAccount(accountId);
            }catch (Exception e) {
                log.error("处理账户ID[{}]时出现异常", accountId, e);
                failedAccountCount++;
            }
        }
        log.info("成功处理账户数量：{}", waitProcessAccountIds.size() - failedAccountCount);
        if (failedAccountCount > 0) {
            throw new KDBizException(String.format("failed accounts: %d", failedAccountCount));
        }
        return allUpdatedCount;
    }

    /**
     * 处理单个账户
     */
    private int processAccount(Long accountId) {
        // 更新参数列表
        List<Object[]> updateParamsList = new LinkedList<>();
        // The account ID is a Long, so it is formatted into the SQL as a plain numeric literal.
        String querySql = String.format(SQL_QUERY_SINGLE_ACCOUNT_BILL, accountId);
        try (DataSet amtFrozenBillDataSet =
                     DB.queryDataSet("queryAmtFrozenBySingleAccount", DBRouteConst.TMC, querySql)) {

            // 已分配的解冻金额
            BigDecimal assignedThawAmount = BigDecimal.ZERO;
            // 当前账户冻结总金额
            BigDecimal totalFrozenAmount = null;

            for (Row amtFrozenBill : amtFrozenBillDataSet) {
                // 因为是按审核日期降序排列，第一条记录为最新的记录，下面就用这笔记录冻结总金额来计算每笔冻结单据的可解冻金额
                if (Objects.isNull(totalFrozenAmount)) {
                    // This is read before thaw rows are skipped, so a thaw bill that is the newest
                    // row still supplies the total.
                    totalFrozenAmount = amtFrozenBill.getBigDecimal("ftotalfrozenamount");
                }
                // 排除解冻单据，只处理冻结单据
                if (InnerAccountFrozenTypeEnum.isAmountThaw(amtFrozenBill.getString("ffrozentype"))) {
                    continue;
                }
                // 当前冻结单据ID
                Long billId = amtFrozenBill.getLong("fid");
                // 当前冻结单据的冻结金额
                BigDecimal frozenAmount = amtFrozenBill.getBigDecimal("ffrozenamount");
                // 当前账户剩余可分配解冻金额 = 当前冻结总金额 - 已分配的解冻金额
                BigDecimal remainingAmount = totalFrozenAmount.subtract(assignedThawAmount);
                // 分配后的解冻金额
                BigDecimal thawAmount;
                // 如果当前单据的冻结金额小于剩余可分配金额，那么当前单据的可解冻金额为当前单据的冻结金额，否则为剩余可分配金额
                if (remainingAmount.compareTo(frozenAmount) > 0) {
                    thawAmount = frozenAmount;
                } else if (remainingAmount.compareTo(BigDecimal.ZERO) > 0) {
                    thawAmount = remainingAmount;
                } else {
                    thawAmount = BigDecimal.ZERO;
                }
                // The order matches the placeholders: funthawamt, then fid, then faccountid.
                Object[] params = {thawAmount, billId, accountId};
                updateParamsList.add(params);
                // 更新已分配的解冻金额
                assignedThawAmount = assignedThawAmount.add(thawAmount);
            }
        }

        // 批量更新
        if (!updateParamsList.isEmpty()) {
            String updateSql = "update t_ifm_accountfrozen set funthawamt = ? where fid = ? and faccountid = ?";
            DB.executeBatch(DBRouteConst.TMC, updateSql, updateParamsList);
        }
        // The count includes freeze bills whose thawable amount was set to zero.
        return updateParamsList.size();
    }
}
