/*
 * Generates payment bills from cfm_repaymentbill source bills through the caspaysaveandpush
 * operation, then submits, audits and pays them through doPay, reporting ifm_transhandlebill as
 * the trans bill entity.
 */
package kd.tmc.ifm.mservice.consistency.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;

/**
 * @description：还款单下推付款单和付款交易处理最终一致性服务类
 */
public class RePaymenBillPushPayService extends AbstractIfmConsistencyService {

    private static final Log logger = LogFactory.getLog(RePaymenBillPushPayService.class);

    @Override
    public void doExecute(CommonParam commonParam, Object lastReturn) {
        logger.info("还款单下推付款单和付款交易处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParam));

        RecPayConsistencyCtx ctx = (RecPayConsistencyCtx) commonParam.get("RecPayConsistencyCtx");
        OperateOption operateOption = OperateOption.create();
        // Both settleautopush and isLock stay on this option for the push and for each submit,
        // audit and pay operation that doPay runs.
        operateOption.setVariableValue("settleautopush", "true");
        // 锁账户
        operateOption.setVariableValue("isLock", "true");
        // The entity name set here is the one doPay pushes from, so it must be set first.
        ctx.setBizEntityName("cfm_repaymentbill");
        doPay(ctx, operateOption, "caspaysaveandpush");
        logger.info("还款单下推付款单成功。");
    }

    @Override
    public String getTransBillEntity() {
        // This value is published in the response under "transBillEntity".
        return "ifm_transhandlebill";
    }
}
