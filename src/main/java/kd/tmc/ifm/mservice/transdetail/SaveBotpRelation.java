/*
 * Links transaction detail records to the fund payment or receipt bills they came from by saving
 * BOTP relations in batches. A detail record is sorted into the pay list or the receipt list by
 * its debit amount and its source bill type. Each kept record becomes a pair of its own id and the
 * source id that TransDetailBotpBuilder reports. Both lists are then written in a single new
 * transaction, so either both are saved or neither is.
 */
package kd.tmc.ifm.mservice.transdetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

import org.apache.commons.lang3.tuple.Pair;

public class SaveBotpRelation {

    /**
     * 生成交易流水智能关联关系
     * 收款智能核对单 生成的 收款交易流水  对应的收款单
     * 付款智能核对单 生成的 付款交易流水  对应的付款单
     */
    public static void createTransDetailIntelRelation(DynamicObject[] objs) {
        // The ids of the given bills are matched against the sourcebillid of the detail records,
        // so only records generated from these bills are linked.
        List<Object> ids = Stream.of(objs).map((v) -> v.get("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("sourcebillid", "in", ids);
        // Only the fields that relationBotpList reads are queried.
        DynamicObjectCollection transDetailObjs = QueryServiceHelper.query("ifm_transdetail",
                "id,debitamount,sourcebillid,sourcebilltype", new QFilter[]{qFilter});

        saveRelation(transDetailObjs);
    }

    /**
     * Private overload for query results. The body matches the public array overload below:
     * collect every pair first, then save them all at once.
     */
    private static void saveRelation(DynamicObjectCollection transDetailObjs) {
        // 批量查找关联关系
        List<Pair<Long,Long>> paySrcTarBotpIdList = new ArrayList<>(10);
        List<Pair<Long,Long>> recSrcTarBotpIdList = new ArrayList<>(10);
        for (DynamicObject obj : transDetailObjs) {
            relationBotpList(obj, paySrcTarBotpIdList, recSrcTarBotpIdList);
        }

        // 批量插入botp关联关系
        batchSaveRelation(paySrcTarBotpIdList, recSrcTarBotpIdList);
    }


    /**
     * Entry point for callers that already hold loaded detail records. It uses the same
     * classification and the same single transaction.
     */
    public static void saveRelation(DynamicObject[] transDetailObjs) {
        // 批量查找关联关系
        List<Pair<Long,Long>> paySrcTarBotpIdList = new ArrayList<>(10);
        List<Pair<Long,Long>> recSrcTarBotpIdList = new ArrayList<>(10);
        for (DynamicObject obj : transDetailObjs) {
            relationBotpList(obj, paySrcTarBotpIdList, recSrcTarBotpIdList);
        }

        // 批量插入botp关联关系
        batchSaveRelation(paySrcTarBotpIdList, recSrcTarBotpIdList);
    }

    /**
     * Skips mismatched records. An ifm_transhandlebill record with zero debit is dropped, and so
     * is an ifm_rectransbill record with a non-zero debit. Any other source type is classified by
     * its debit alone. A null debitamount makes compareTo throw.
     */
    private static void relationBotpList(DynamicObject obj, List<Pair<Long, Long>> paySrcTarBotpIdList,
                                         List<Pair<Long, Long>> recSrcTarBotpIdList) {
        BigDecimal payAmt = obj.getBigDecimal("debitamount");
        String sourceBillType = obj.getString("sourcebilltype");
        if ("ifm_transhandlebill".equals(sourceBillType) && payAmt.compareTo(BigDecimal.ZERO) == 0) {
            // 付款单据来源但付款金额为0的流水不处理
            return;
        } else  if ("ifm_rectransbill".equals(sourceBillType) && payAmt.compareTo(BigDecimal.ZERO) != 0) {
            // 收款单据来源但付款金额不为0的流水不处理
            return;
        }
        // The builder supplies the source id of the fund bill. When it is null, the record yields
        // no pair.
        TransDetailBotpBuilder builder = TransDetailBotpBuilder.builder(obj);
        // 资金收付款单源ID
        Long casSrcId = builder.getCasSrcId();

        if (null != casSrcId) {
            Long pkValue = obj.getLong("id");
            // Zero debit means receipt. For example, an ifm_rectransbill record with debit 0 goes
            // to the receipt list, while an ifm_transhandlebill record with debit 100 goes to the
            // pay list.
            if (payAmt.compareTo(BigDecimal.ZERO) == 0) {
                // Each pair holds the detail record id first and the fund bill source id second,
                // the order passed to batchSaveRelation.
                recSrcTarBotpIdList.add(Pair.of(pkValue, casSrcId));
            } else {
                paySrcTarBotpIdList.add(Pair.of(pkValue, casSrcId));
            }
        }
    }

    private static void batchSaveRelation(List<Pair<Long, Long>> paySrcTarBotpIdList, List<Pair<Long, Long>> recSrcTarBotpIdList) {
        // requiresNew opens a transaction separate from the caller's, so these relations commit or
        // roll back on their own.
        try (TXHandle tx = TX.requiresNew()){
            try {
                // An empty list is skipped, so no save call is made for it.
                if (!paySrcTarBotpIdList.isEmpty()) {
                    TmcBotpHelper.batchSaveRelation("bei_intelpay", "cas_paybill", paySrcTarBotpIdList);
                }
                if (!recSrcTarBotpIdList.isEmpty()) {
                    TmcBotpHelper.batchSaveRelation("bei_intelrec", "cas_recbill", recSrcTarBotpIdList);
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes the pay batch too if the receipt batch
                // fails.
                tx.markRollback();
                throw e;
            }
        }
    }

}
