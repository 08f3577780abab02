/*
 * Base class for IFM eventual-consistency services run by the distributed transaction framework.
 * execute restores the user, delegates to the subclass's doExecute, and then fills the returned
 * response with the ids, the trans bill entity, the business type and the trace id. doRecive and
 * doPay are the shared steps. Each finds cas bills already generated for the source ids and pushes
 * new bills only for sources that have none. It then drives each bill through its remaining
 * submit, audit and receive-or-pay operations according to its status. All per-bill failures are
 * gathered into a single exception.
 */
package kd.tmc.ifm.mservice.consistency.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;

/**
 * @Description: 内部账户最终一致性服务抽象类
 */
public abstract class AbstractIfmConsistencyService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(AbstractIfmConsistencyService.class);
    /**
     * This one response object is returned on every call; setResponse writes the same four keys
     * each time, so the later values overwrite the earlier ones.
     */
    private CommonDtxResponse response = new CommonDtxResponse();

    @Override
    public DtxResponse execute(Object param, Object lastReturn) {
        // The param must be a CommonParam holding a RecPayConsistencyCtx under the key
        // "RecPayConsistencyCtx"; execute, setResponse and every subclass read it from there.
        CommonParam commonParam = (CommonParam) param;
        try {
            // 设置当前用户
            setCurrentUser(commonParam);
            doExecute(commonParam, lastReturn);
            // The response is filled only after doExecute returns normally; any exception skips
            // it.
            setResponse(commonParam);
        } catch (Exception e) {
            // The context is read again only for the log line; rethrowing lets the failure reach
            // the transaction framework.
            String businessType = ((RecPayConsistencyCtx) commonParam.get("RecPayConsistencyCtx")).getBusinessType();
            logger.error("场景：{}，执行分布式事务失败，错误详情：{}，traceid：{}", businessType, e.getMessage(), RequestContext.get().getTraceId());
            throw e;
        }
        return response;
    }

    public abstract void doExecute(CommonParam commonParam, Object lastReturn);

    /**
     * The user is overridden only when the current context has none (id <= 0) and the param
     * carries one. For example, a context id of 0 with "currUserId" 1001 sets the user to "1001",
     * while a context id of 1001 is left untouched.
     */
    private void setCurrentUser(CommonParam commonParam) {

        long currUserId = RequestContext.get().getCurrUserId();
        Object currentUser = commonParam.get("currUserId");
        if (currUserId <= 0L && EmptyUtil.isNoEmpty(currentUser)) {
            RequestContext.get().setUserId(currentUser.toString());
            logger.info("设置当前登录人{}。", currentUser);
        }
    }

    private void setResponse(CommonParam commonParam) {
        RecPayConsistencyCtx ctx = (RecPayConsistencyCtx) commonParam.get("RecPayConsistencyCtx");
        // The ids are stored as a JSON string, not as a list.
        response.put("businessIdStr", SerializationUtils.toJsonString(ctx.getBusinessIds()));
        response.put("transBillEntity", getTransBillEntity());
        response.put("businessType", ctx.getBusinessType());
        response.put("traceId", RequestContext.get().getTraceId());
    }

    /**
     * Defaults to an empty string. Receive subclasses return ifm_rectransbill and pay subclasses
     * return ifm_transhandlebill, and setResponse publishes the value under "transBillEntity".
     */
    public String getTransBillEntity() {
        return "";
    }

    /**
     * 下推生成收款单并执行收款
     */
    protected void doRecive(RecPayConsistencyCtx ctx, OperateOption option, String pushRecBillOpKey) {

        // Copying the ids into a set collapses duplicates and lets removeAll below run without
        // altering the list held by the context.
        Set<Object> businessIds = new HashSet<>(ctx.getBusinessIds());
        QFilter qFilter = new QFilter("sourcebillid", "in", businessIds);
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,sourcebillid", qFilter.toArray());
        // These are the sources that already have a receipt bill of any status.
        Set<Long> sourceBillIdSet = recBills.stream().map(dataObj -> dataObj.getLong("sourcebillid")).collect(Collectors.toSet());
        // removeAll matches by equals, so a context id is dropped only when it equals one of these
        // Long values.
        businessIds.removeAll(sourceBillIdSet);
        // Only sources without a receipt bill are pushed. For example, ids {1,2,3} with a bill
        // already existing for 2 push only for {1,3}.
        if (!businessIds.isEmpty()) {
            TmcOperateServiceHelper.execOperate(pushRecBillOpKey, ctx.getBizEntityName(), businessIds.toArray(), option);

            // The list is re-queried for all the context's sources, limited to statuses A, B and
            // C, and this replaces recBills. In the {1,2,3} example, the new bills for 1 and 3 and
            // an unfinished bill for 2 are then driven. If every source already had a bill, the
            // first query's rows, of any status, are driven instead.
            qFilter = new QFilter("sourcebillid", "in", ctx.getBusinessIds()).and("billstatus", "in", Arrays.asList("A", "B", "C"));
            recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,sourcebillid", qFilter.toArray());
        }

        // WF is set after the push, so it applies only to the follow-up operations on the receipt
        // bills.
        option.setVariableValue("WF", "TRUE");
        StringBuilder builder = new StringBuilder();
        for (DynamicObject recBill : recBills) {
            List<String> operateKeys = null;
            long recBillId = recBill.getLong("id");
            long sourceBillId = recBill.getLong("sourcebillid");
            // The status decides the remaining steps. A runs submit, audit and receivingrec; B
            // runs audit and receivingrec; C runs only receivingrec; any other status runs
            // nothing.
            switch (recBill.getString("billstatus")) {
                case "A":
                    operateKeys = Arrays.asList("submit", "audit", "receivingrec");
                    break;
                case "B":
                    operateKeys = Arrays.asList("audit", "receivingrec");
                    break;
                case "C":
                    operateKeys = Collections.singletonList("receivingrec");
                    break;
                default:
                    operateKeys = Collections.emptyList();
                    break;
            }

            // Each bill has its own try block, so one failing bill does not stop the others.
            // Within a bill, the remaining steps stop at the first step that fails.
            try {
                for (String operateKey : operateKeys) {
                    TmcOperateServiceHelper.execOperate(operateKey, "cas_recbill", new Object[]{recBillId}, option);
                }
            } catch (Exception e) {
                String error = String.format("receivingrec recbill error, sourcebillid: %d, recBillId: %d, error: %s", sourceBillId, recBillId, e.getMessage());
                builder.append(error).append("\n");
                logger.error(error, e);
            }
        }
        // After every bill has been attempted, a single KDBizException carries one line per failed
        // bill, and it propagates out through execute.
        if (builder.length() > 0) {
            throw new KDBizException(builder.toString());
        }
    }

    /**
     * 下推生成付款单
     */
    protected void doPay(RecPayConsistencyCtx ctx, OperateOption option, String pushPayBillOpKey) {

        Set<Object> businessIds = new HashSet<>(ctx.getBusinessIds());
        // Payment bills are matched through the entry field entry.e_sourcebillid, because the
        // source ids sit on a bill's entry rows.
        QFilter qFilter = new QFilter("entry.e_sourcebillid", "in", businessIds);
        // Querying an entry field returns one row per matching entry, so the same payment bill can
        // appear in several rows.
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,entry.e_sourcebillid", qFilter.toArray());
        Set<Long> sourceBillIdSet = payBills.stream().map(dataObj -> dataObj.getLong("entry.e_sourcebillid")).collect(Collectors.toSet());
        businessIds.removeAll(sourceBillIdSet);
        // As in doRecive, only sources without a payment bill are pushed, and the re-query below
        // then limits the list to all the context's sources with statuses A, B and C.
        if (!businessIds.isEmpty()) {
            TmcOperateServiceHelper.execOperate(pushPayBillOpKey, ctx.getBizEntityName(), businessIds.toArray(), option);

            qFilter = new QFilter("entry.e_sourcebillid", "in", ctx.getBusinessIds()).and("billstatus", "in", Arrays.asList("A", "B", "C"));
            payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,entry.e_sourcebillid", qFilter.toArray());
        }

        // WF applies only to the follow-up operations, not to the push above.
        option.setVariableValue("WF", "TRUE");
        StringBuilder builder = new StringBuilder();
        Set<Long> payBillIds = new HashSet<>(payBills.size());
        for (DynamicObject payBill : payBills) {
            List<String> operateKeys = null;
            long payBillId = payBill.getLong("id");
            // Rows are de-duplicated by bill id, so each payment bill is driven once. The source
            // id shown in an error message comes from that bill's first row.
            if(!payBillIds.add(payBillId)) {
                continue;
            }
            long sourceBillId = payBill.getLong("entry.e_sourcebillid");
            // A runs submit, audit and pay; B runs audit and pay; C runs only pay; any other
            // status runs nothing.
            switch (payBill.getString("billstatus")) {
                case "A":
                    operateKeys = Arrays.asList("submit", "audit", "pay");
                    break;
                case "B":
                    operateKeys = Arrays.asList("audit", "pay");
                    break;
                case "C":
                    operateKeys = Collections.singletonList("pay");
                    break;
                default:
                    operateKeys = Collections.emptyList();
                    break;
            }
            try {
                for (String operateKey : operateKeys) {
                    TmcOperateServiceHelper.execOperate(operateKey, "cas_paybill", new Object[]{payBillId}, option);
                }
            } catch (Exception e) {
                String error = String.format("pay paybill error, sourcebillid: %d, paybillId: %d, error: %s", sourceBillId, payBillId, e.getMessage());
                builder.append(error).append("\n");
                logger.error(error, e);
            }
        }
        // The failures of all payment bills are reported together as one exception.
        if (builder.length() > 0) {
            throw new KDBizException(builder.toString());
        }
    }
}
