/*
 * Callback of the pushes that IfmConsistencyServiceHelper registers: logs, for each branch, the
 * push that finished, from the response that AbstractIfmConsistencyService.setResponse fills.
 */
package kd.tmc.ifm.mservice.consistency.callback;

import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description: 下推收付款单分布式事务回调
 */
public class PushCasBillDtxCallback implements DTXCallback {

    private static final Log logger = LogFactory.getLog(PushCasBillDtxCallback.class);

    @Override
    public void callback(DtxResult dtxResult) {
        for (DtxBranch branch : dtxResult.getBranchList()) {
            CommonDtxResponse response = (CommonDtxResponse) branch.getDtxResponse();
            logger.info("push cas bill done, businessType:{}, businessIds:{}, transBillEntity:{}, traceId:{}",
                    response.getString("businessType"), response.getString("businessIdStr"),
                    response.getString("transBillEntity"), response.getString("traceId"));
        }
    }
}
