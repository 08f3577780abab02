/*
 * Creates, queries, rebalances and removes the ifm_transdetail records that business bills
 * generate. A record is tied to its bill through sourcebillid plus the entity name of the bill.
 * Creation picks a builder from the bill and either saves the result at once or only assigns
 * global ids. Removal reverses any accounted matching on bei_intelpay or bei_intelrec first,
 * waits, and then deletes, or it hands the ids to an asynchronous message. The balance helpers
 * keep transbalance consistent, either by shifting later days in SQL or by recomputing one day's
 * running balance in biztime order.
 */
package kd.tmc.ifm.mservice.transdetail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.mq.TmcMQParam;
import kd.tmc.fbp.common.mq.TmcMQTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.InnerAccountBalanceHelper;

public class TransDetailService {

    private static final Log logger = LogFactory.getLog(TransDetailService.class);

    /**
     * 生成并保存交易流水
     *
     * @param bill 业务单据对象
     */
    public static DynamicObject[] createTransDetail(DynamicObject bill) {
        // 获取交易流水生成器
        AbstractTransDetailBuilder builder = AbstractTransDetailBuilder.createBuilder(bill);
        // 生成交易流水数据
        List<DynamicObject> transdetails = builder.build();
        // 保存交易流水
        TransDetailService.saveTransDetail(transdetails);
        // 返回交易流水数据
        return transdetails.toArray(new DynamicObject[0]);
    }

    /**
     * 批量生成交易流水
     */
    public static List<DynamicObject> createTransDetails(DynamicObject bill) {
        // 获取交易流水生成器
        AbstractTransDetailBuilder builder = AbstractTransDetailBuilder.createBuilder(bill);
        // 生成交易流水数据
        List<DynamicObject> transdetails = builder.build();
        // 批量生成流水的ID
        long[] idArr = DB.genGlobalLongIds(transdetails.size());
        // Ids come from one batch call and are assigned by index. Unlike createTransDetail nothing
        // is saved here, so the caller must persist the records.
        for (int i = 0; i < transdetails.size(); i++) {
            transdetails.get(i).set("id", idArr[i]);
        }
        return transdetails;
    }

    /**
     * 异步删除单据对应的交易流水
     *
     * @param bill 业务单据对象
     */
    public static void asyncDeleteTransDetail(DynamicObject bill) {
        // Looks up records by this bill's id and entity name. When there are none, no message is
        // sent.
        DynamicObjectCollection transDetails = getTransDetails(bill);
        if (EmptyUtil.isEmpty(transDetails)) {
            return;
        }
        // Only the Long ids and the pay flag travel in the message. Nothing is deleted here.
        Object[] ids = transDetails.stream().map(o -> o.getLong("id")).toArray();
        // 判断是付款单流水还是收款单流水
        boolean isPay = StringUtils.equals(bill.getDynamicObjectType().getName(), "ifm_transhandlebill");

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("transdetailids", ids);
        paramMap.put("ispay", isPay);

        // The actual deletion happens wherever this message is consumed, on the kd.tmc.ifm.trans
        // route.
        TmcMQParam.build(TmcMQTypeEnum.ASYNC_DEL_TRANSDETAIL, paramMap).sendMessageInDbTranscation("kd.tmc.ifm.trans");

    }

    /**
     * 1、反向勾对前台记录（收/付）
     * 2、删除流水
     *
     * @param bill 业务单据对象
     */
    public static void revertTransDetail(DynamicObject bill) {
        // A bill with no generated records returns without touching matching or deleting.
        DynamicObjectCollection transDetails = getTransDetails(bill);
        if (EmptyUtil.isEmpty(transDetails)) {
            return;
        }
        Object[] pks = transDetails.stream().map(o -> o.getLong("id")).toArray();
        // 判断是付款单流水还是收款单流水
        boolean isPay = StringUtils.equals(bill.getDynamicObjectType().getName(), "ifm_transhandlebill");
        // 释放类型按收款处理
        if (Objects.equals(bill.getString("transtype"), TransTypeEnum.RELEASE.getValue())) {
            // A release-type bill is reversed on the receipt side even when the bill is an
            // ifm_transhandlebill.
            isPay = false;
        }
        // 逆向勾对
        revertTransDetail(pks, isPay);
    }

    public static void revertTransDetail(Object[] transDetailIds, boolean isPay) {
        // A null or empty id array does nothing.
        if (EmptyUtil.isNoEmpty(transDetailIds)) {
            QFilter filter = new QFilter("id", "in", transDetailIds);
            // Loads receredtype and recedbillentry, the two fields the cancel-match filter checks.
            DynamicObject[] transDynColls = TmcDataServiceHelper.load("ifm_transdetail",
                    "id,receredtype,recedbillentry", filter.toArray());
            // Matching is cancelled before deletion, so records that are still matched are not
            // deleted.
            cancelMatchTransDetail(isPay, transDynColls);
            // 反向勾兑完成，休眠3s
            try {
                // Waits 3 s after the cancel match before deleting. An interrupt only ends the
                // wait early, and the delete still runs.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            TmcOperateServiceHelper.execOperate("delete", "ifm_transdetail",
                    transDetailIds, OperateOption.create());
        }
    }

    private static void cancelMatchTransDetail(boolean isPay, DynamicObject[] transDynColls) {
        // Only records whose receredtype equals ACCOUNTED and that have a non-empty recedbillentry
        // are sent to cancelmatch. Unmatched records are simply deleted later.
        Object[] pks = Arrays.stream(transDynColls)
                .filter((v) -> StringUtils.equals(ReceredtypeEnum.ACCOUNTED.getValue(), v.getString("receredtype")))
                .filter((r) -> EmptyUtil.isNoEmpty(r.getDynamicObjectCollection("recedbillentry")))
                .map(DataEntityBase::getPkValue).toArray();
        if (EmptyUtil.isNoEmpty(pks)) {
            // The pay flag picks the entity whose cancelmatch operation runs against these record
            // ids.
            String entityName = isPay ? "bei_intelpay" : "bei_intelrec";
            // Runs without its own transaction, so it joins whatever transaction the caller is in.
            TmcOperateServiceHelper.execOperateNoTransaction("cancelmatch", entityName,
                    pks, OperateOption.create());
        }
    }

    /**
     * 保存
     *
     * @param transDetails 交易流水
     */
    public static void saveTransDetail(List<DynamicObject> transDetails) {
        // Saves through the save operation of ifm_transdetail, not a direct data save, so that
        // operation's logic applies.
        TmcOperateServiceHelper.execOperate("save", "ifm_transdetail",
                transDetails.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /**
     * 更新指定银行账户交易流水余额
     *
     * @param accBankId 银行账号id
     * @param currencyId 币种id
     * @param addAmount 新增的金额（可正可负）
     * @param bizDate 更新指定日期之后流水的账户余额
     */
    public static void updateTransDetailBalanceAfter(Long accBankId, Long currencyId, BigDecimal addAmount, Date bizDate) {
        // 业务日期早于当天时更新之后日期流水的余额
        Date currentDate = DateUtils.getCurrentDate();
        // Only past dates shift later balances. A bizDate of today or later changes nothing, and a
        // null bizDate throws. For example, with addAmount -50, bizDate the 3rd and today the 5th,
        // rows dated the 4th and 5th drop by 50, while rows on the 3rd itself stay unchanged
        // because of the strict >.
        if (bizDate.before(currentDate)) {
            String transSQLOther = "update t_bei_transdetail "
                    + " set ftransbalance = ftransbalance + ? where faccountbankid = ? and fcurrencyid = ? and fbizdate > ?";
            TmcDataServiceHelper.execute(DBRouteConst.TMC, transSQLOther, 
                    new Object[]{addAmount, accBankId, currencyId, bizDate});
        }
    }

    /**
     * 重算数据库流水余额
     *
     * @param accBankId 银行账号id
     * @param currencyId 币种id
     * @param bizDate 业务日期（更新指定日期流水余额）
     */
    public static void rebuildTransDetailBalance(Long accBankId, Long currencyId, Date bizDate) {
        // A null or empty result both mean no records on that day, so nothing is recomputed.
        List<DynamicObject> transDetails = getTransDetails(accBankId, currencyId, bizDate);
        if (transDetails == null || transDetails.size() == 0) {
            return;
        }
        // The opening figure is the helper's balance for the day that getLastDay(bizDate, 1)
        // returns.
        BigDecimal lastDayAmount = InnerAccountBalanceHelper.getBalance(accBankId, currencyId, DateUtils.getLastDay(bizDate, 1));
        BigDecimal transAmt = BigDecimal.ZERO;
        for (DynamicObject transObj : transDetails) {
            BigDecimal payAmt = transObj.getBigDecimal("debitamount");
            BigDecimal recAmt = transObj.getBigDecimal("creditamount");
            // Builds a running total of credit minus debit. For example, with an opening of 1000,
            // a debit of 200 and then a credit of 50 give balances of 800 and 850.
            transAmt = transAmt.subtract(payAmt).add(recAmt);
            BigDecimal balanceAmt = lastDayAmount.add(transAmt);
            transObj.set("transbalance", balanceAmt);
        }
        // All of the day's records are saved back together with their new transbalance.
        SaveServiceHelper.save(transDetails.toArray(new DynamicObject[0]));
    }

    /**
     * 获取银行账号指定日期内的所有流水
     *
     * @param acctBankId 银行账号id
     * @param currencyId 币种Id
     * @param fromDate 业务日期
     */
    private static List<DynamicObject> getTransDetails(Long acctBankId, Long currencyId, Date fromDate) {
        QFilter qFilter = new QFilter("accountbank.id", "=", acctBankId);
        qFilter.and(new QFilter("currency", "=", currencyId));
        // Matches one exact business date, not a range starting from it.
        qFilter.and(new QFilter("bizdate", "=", fromDate));

        // 按时间排序查出
        DynamicObject[] transObjs = BusinessDataServiceHelper.load("ifm_transdetail",
                "id, bizdate, biztime,debitamount,creditamount, transbalance", new QFilter[]{qFilter}, "biztime asc");
        if (transObjs == null || transObjs.length == 0) {
            // Returns null rather than an empty list when nothing matches.
            return null;
        }
        return Arrays.asList(transObjs);
    }

    /**
     * 查询指定银行账户当日流水，是否存在日期最新的数据

     * @param acctBankId 银行账号id
     * @param currencyId 币种 id
     * @param bizDate 业务日期
     * @param bizTime 业务时间
     * @return 查询指定日期是否存在日期+时间晚于生成时间的流水
     */
    public static boolean existTransDetail(Long acctBankId, Long currencyId, Date bizDate, Date bizTime) {
        QFilter accFilter = new QFilter("accountbank.id", "=", acctBankId);
        accFilter.and(new QFilter("currency", "=", currencyId));
        // A record counts as later when its bizdate is after the given date, or when it falls on
        // the same date with a later biztime. For example, for the 3rd at 10:00, a record on the
        // 3rd at 11:00 or on the 4th counts, but one on the 3rd at 09:00 does not.
        QFilter dateFilter = new QFilter("bizdate", ">", bizDate);

        QFilter timeFilter = new QFilter("bizdate", "=", bizDate);
        timeFilter.and(new QFilter("biztime", ">", bizTime));
        dateFilter.or(timeFilter);
        // accFilter is copied before and-ing, so the account and currency filter stays combined
        // with the whole date-or-time clause.
        QFilter finalQFilter = accFilter.copy().and(dateFilter);

        int count = TmcDataServiceHelper.count("ifm_transdetail", finalQFilter.toArray());
        return count != 0;
    }

    /**
     * 获取单据对应的交易流水
     *
     * @param bill 业务单据
     */
    private static DynamicObjectCollection getTransDetails(DynamicObject bill) {
        // Matches both the bill id and its entity name, so equal ids from different bill types are
        // kept apart. Only the id is returned.
        QFilter transQFilter = new QFilter("sourcebillid", "=", bill.getPkValue())
                .and("sourcebilltype", "=", bill.getDataEntityType().getName());
        return QueryServiceHelper.query("ifm_transdetail", "id", transQFilter.toArray());
    }

    /**
     * 获取业务单据对应的流水
     *
     * @param bill 业务单据对象
     * @return 交易流水
     */
    public static DynamicObject[] getTransDetailFromDB(DynamicObject bill) {
        // Uses the same match as getTransDetails(bill), but loads full objects with the fields
        // needed for amounts, balances and matching state.
        QFilter transQFilter = new QFilter("sourcebillid", "=", bill.getPkValue());
        transQFilter.and("sourcebilltype", "=", bill.getDataEntityType().getName());
        return BusinessDataServiceHelper.load("ifm_transdetail",
                "id,debitamount,creditamount,transbalance,accountbank.id,currency.id,bizdate,biztime,biztype,receredtype,recedbillentry",
                new QFilter[]{transQFilter});
    }

    /**
     * 根据流水的id批量获取流水
     *
     * @param transBillIds  流水ID
     */
    public static DynamicObject[] getTransDetailFromDB(List<Object> transBillIds) {
        // Loads the records by their own ids, with the same field list as the bill-based overload.
        QFilter transQFilter = new QFilter("id", "in", transBillIds);
        return BusinessDataServiceHelper.load("ifm_transdetail",
                "id,debitamount,creditamount,transbalance,accountbank.id,currency.id,bizdate,biztime,biztype,receredtype,recedbillentry",
                new QFilter[]{transQFilter});
    }

    /**
     * 对存在的ifm_transhandlebill或ifm_rectransbill执行取消付款操作
     * @param ids id
     * @param isPay 是否付款
     */
    public static void deleteTransBill(Object[] ids, boolean isPay) {
        // The pay flag picks the bill entity. The canclepay operation runs only if at least one of
        // the ids exists there.
        String entityName = isPay ? "ifm_transhandlebill" : "ifm_rectransbill";
        if(TmcDataServiceHelper.exists(entityName, new QFilter("id","in",ids).toArray())){
            TmcOperateServiceHelper.execOperate("canclepay", entityName,
                    ids, OperateOption.create());
        }
    }

    /**
     * 撤销并删除资金收付款单
     * @param ids id
     * @param isPay 是否付款
     */
    public static void deleteCasPayRecBill(Object[] ids, boolean isPay) {
        String entityName = isPay ? "cas_paybill" : "cas_recbill";
        String cancelKey = isPay ? "cancelpay" : "cancelrec";
        QFilter filter = new QFilter("id","in",ids);
        // Bills in status G are left out of the query and are not touched.
        filter.and("billstatus","!=", "G");
        DynamicObjectCollection payBills = QueryServiceHelper.query(entityName, "id,billstatus",
                filter.toArray());
        if(EmptyUtil.isNoEmpty(payBills)){
            for(DynamicObject payBill : payBills){
                String billStatus = payBill.getString("billstatus");
                Object[] billIds = new Object[]{payBill.get("id")};
                // Works down from the current status. A paid bill is cancelled and then treated as
                // audited, so it is unaudited and deleted but not unsubmitted. A submitted bill is
                // unsubmitted and then deleted.
                if(StringUtils.equals(billStatus,BillStatusEnum.PAYED.getValue())){
                    TmcOperateServiceHelper.execOperate(cancelKey, entityName, billIds, OperateOption.create(), true);
                    billStatus = BillStatusEnum.AUDIT.getValue();
                }
                if(StringUtils.equals(billStatus,BillStatusEnum.AUDIT.getValue())){
                    TmcOperateServiceHelper.execOperate("unaudit", entityName, billIds,
                            OperateOption.create(), true);
                }
                if(StringUtils.equals(billStatus,BillStatusEnum.SUBMIT.getValue())){
                    TmcOperateServiceHelper.execOperate("unsubmit", entityName, billIds,
                            OperateOption.create(), true);
                }
                // Every bill that reaches this point is deleted, whatever its status was.
                TmcOperateServiceHelper.execOperate("delete", entityName, billIds, OperateOption.create(), true);
            }
        }
    }

    public static DynamicObjectCollection getDetailColls(List<Long> transBillIds) {
        // A null or empty input returns null, not an empty collection.
        if(EmptyUtil.isEmpty(transBillIds)){
            return null;
        }
        // The ids are matched against sourcebillid, so they are source bill ids, not the ids of
        // the detail records.
        QFilter transQFilter = new QFilter("sourcebillid", "in", transBillIds);
        DynamicObjectCollection transBills = QueryServiceHelper.query("ifm_transdetail",
                "id,sourcebillid,billno", new QFilter[]{transQFilter});
        if(EmptyUtil.isEmpty(transBills)){
            return  transBills;
        }
        return transBills;
    }
}
