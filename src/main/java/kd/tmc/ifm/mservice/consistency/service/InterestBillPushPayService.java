/*
 * Generates payment bills from cfm_interestbill source bills through the genpaybill operation,
 * then submits, audits and pays them through doPay, reporting ifm_transhandlebill as the trans
 * bill entity.
 */
package kd.tmc.ifm.mservice.consistency.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;

/**
 * @Description: 付息单下推付款单和付款交易处理最终一致性服务类
 */
public class InterestBillPushPayService extends AbstractIfmConsistencyService {

    private static Log logger = LogFactory.getLog(InterestBillPushPayService.class);

    @Override
    public void doExecute(CommonParam commonParam, Object lastReturn) {
        logger.info("付息单下推付款单和付款交易处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParam));

        RecPayConsistencyCtx ctx = (RecPayConsistencyCtx) commonParam.get("RecPayConsistencyCtx");
        OperateOption operateOption = OperateOption.create();
        // The settleautopush and isLock flags ride on the same option into both the push and every
        // follow-up payment operation, and doPay adds WF to it.
        operateOption.setVariableValue("settleautopush", "true");
        // 锁账户
        operateOption.setVariableValue("isLock", "true");
        // The push in doPay runs on this entity, so it must be set before doPay is called.
        ctx.setBizEntityName("cfm_interestbill");
        doPay(ctx, operateOption, "genpaybill");
        logger.info("付息单下推付款单成功。");
    }

    @Override
    public String getTransBillEntity() {
        // This value is published in the response under "transBillEntity".
        return "ifm_transhandlebill";
    }
}
