/*
 * Generates receipt bills from cfm_loanbill source bills through the genrecbill operation, then
 * drives them through doRecive's submit, audit and receivingrec steps, reporting ifm_rectransbill
 * as the trans bill entity.
 */
package kd.tmc.ifm.mservice.consistency.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;

/**
 * @Description: 放款单下推收款处理最终一致性服务类
 */
public class LoanBillPushRecService extends AbstractIfmConsistencyService {

    private static Log logger = LogFactory.getLog(LoanBillPushRecService.class);

    @Override
    public void doExecute(CommonParam commonParam, Object lastReturn) {
        logger.info("放款单下推收款处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParam));

        RecPayConsistencyCtx ctx = (RecPayConsistencyCtx) commonParam.get("RecPayConsistencyCtx");
        OperateOption operateOption = OperateOption.create();
        // settleautopush is carried on the option into both the push and the later receipt
        // operations.
        operateOption.setVariableValue("settleautopush", "true");
        // doRecive pushes from this entity, so it has to be set before doRecive is called.
        ctx.setBizEntityName("cfm_loanbill");
        doRecive(ctx, operateOption, "genrecbill");
        logger.info("放款单下推收款处理成功。");
    }

    @Override
    public String getTransBillEntity() {
        // This value is published in the response under "transBillEntity".
        return "ifm_rectransbill";
    }
}
