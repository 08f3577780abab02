/*
 * Generates receipt bills from ifm_currentintbill source bills through the pushandsaverec
 * operation, then drives them through doRecive's status-based steps, reporting ifm_rectransbill as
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
 * @Description: 存款结息记账处理下推收款处理最终一致性服务类
 */
public class CurrentIntPushRecService extends AbstractIfmConsistencyService {

    private static Log logger = LogFactory.getLog(CurrentIntPushRecService.class);

    @Override
    public void doExecute(CommonParam commonParam, Object lastReturn) {
        logger.info("存款结息记账处理下推收款处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParam));

        RecPayConsistencyCtx ctx = (RecPayConsistencyCtx) commonParam.get("RecPayConsistencyCtx");
        // A fresh option with no settleautopush flag is used; only WF is added to it later, inside
        // doRecive.
        OperateOption operateOption = OperateOption.create();
        // The entity name must be set before doRecive, because the push operation runs on
        // ctx.getBizEntityName().
        ctx.setBizEntityName("ifm_currentintbill");
        doRecive(ctx, operateOption, "pushandsaverec");
        logger.info("存款结息记账处理下推收款单成功。");
    }

    @Override
    public String getTransBillEntity() {
        // This value is placed in the response under "transBillEntity".
        return "ifm_rectransbill";
    }
}
