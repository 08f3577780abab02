/*
 * Registers eventual-consistency work that creates, or deletes, the cas_recbill and cas_paybill
 * bills linked to internal account source bills. The generic asyncPush opens a new distributed
 * transaction. It packs the request info and the caller's user id into a CommonParam, registers
 * the named IFM service, and attaches a callback when the info asks for one. The list-based
 * overloads do nothing unless the CFM app is linked and ids are present. Receipt and payment
 * scenes go through ConsistencyHelper with a RecPayConsistencyCtx instead of an
 * IfmConsistencyInfo.
 */
package kd.tmc.ifm.mservice.consistency.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;
import kd.tmc.fbp.service.consistency.helper.ConsistencyHelper;
import kd.tmc.ifm.helper.IfmBillCommonHelper;
import kd.tmc.ifm.mservice.consistency.bean.IfmConsistencyInfo;
import kd.tmc.ifm.mservice.consistency.callback.PushCasBillDtxCallback;

/**
 * @Description: 内部账户最终一致性服务
 */
public class IfmConsistencyServiceHelper {

    private static final Log logger = LogFactory.getLog(IfmConsistencyServiceHelper.class);

    /**
     * 异步执行业务
     * @param info
     */
    public static void asyncPush(IfmConsistencyInfo info) {

        String businessType = info.getBusinessType();
        logger.info("asyncPush dtx start, param{}", businessType, info.toString());
        // 开启新事务
        try (DTXHandle dtx = DTX.requiresNew(businessType, DBRouteConst.TMC, false)) {
            try {
                CommonParam param = new CommonParam();
                param.put("asyncPushInfo", info);
                // Carrying the caller's user id lets the service side restore it when its own
                // request context has no user; see setCurrentUser in
                // AbstractIfmConsistencyService, which reads this same "currUserId" key.
                param.put("currUserId", RequestContext.get().getCurrUserId());
                // The business type and business id string are set on the handle before register,
                // so the registration is recorded under them.
                dtx.setBusinessType(businessType);
                dtx.setBusinessInfo(info.getBusinessIdStr());
                // 注册内部账户最终一致性服务接口
                dtx.register(TmcAppEnum.TMC.getValue(), TmcAppEnum.IFM.getValue(), info.getServiceName(), param);
                // 设置回调
                if (info.needCallback()) {
                    // The callback is only set when needCallback is true; otherwise the
                    // registration carries no callback at all.
                    dtx.setCallback(TmcAppEnum.IFM.getValue(), info.getCallback());
                }
            } catch (Exception e) {
                // 标记事务回滚
                dtx.markRollback();
                // The rollback is marked before rethrowing, so the handle closed by
                // try-with-resources ends rolled back rather than committing a partial
                // registration.
                logger.error("asyncPush dtx error,{}", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * 注册最终一致性服务
     */
    public static void asyncPush(String businessType, String serviceName, List<Object> businessIds) {

        // 关联CFM应用且有数据时才注册
        if (IfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue()) && EmptyUtil.isNoEmpty(businessIds)) {
            // Reached only when CFM is linked and the id list is non-empty; in every other case
            // the call returns without registering anything. PushCasBillDtxCallback is always
            // attached here.
            IfmConsistencyInfo consistencyInfo = IfmConsistencyInfo.build(businessType, serviceName, businessIds)
                    .setCallback(new PushCasBillDtxCallback());
            asyncPush(consistencyInfo);
        }

    }

    /**
     * 异步生成收付款单
     * @param sceneEnum 注册最终一致性场景枚举类
     * @param businessIds 源单id
     */
    public static void asyncPushRecPayInfo(ConsistencySceneEnum sceneEnum, List<Object> businessIds) {
        // 关联CFM应用且有数据时才注册
        if (IfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue()) && EmptyUtil.isNoEmpty(businessIds)) {
            // The scene enum, not a service name, decides which service ConsistencyHelper
            // registers for these ids.
            RecPayConsistencyCtx ctx = RecPayConsistencyCtx.newInstance()
                    .setBusinessIds(businessIds)
                    .setCallback(new PushCasBillDtxCallback());
            ConsistencyHelper.registerConsistencyService(ctx, sceneEnum);
        }
    }

    /**
     * 整体删除关联收付款单及结算流水数据
     * @param sceneEnum 注册最终一致性场景枚举类
     * @param dataEntities 源单数据
     */
    public static void asyncDelRecPayInfo(ConsistencySceneEnum sceneEnum, DynamicObject[] dataEntities, boolean isPayBiz) {
        List<Object> businessIds = ConsistencyHelper.getBillIdList(dataEntities);
        // Unlike the push methods, this deletion path does not check whether CFM is linked; it
        // only requires at least one bill id.
        if (EmptyUtil.isNoEmpty(businessIds)) {
            // isPayBiz picks the matching pair of entities. True gives cas_paybill with
            // ifm_transhandlebill; false gives cas_recbill with ifm_rectransbill. These are the
            // same pairs the pay and receive services report from getTransBillEntity.
            RecPayConsistencyCtx context = RecPayConsistencyCtx.newInstance()
                    .setBusinessIds(businessIds)
                    .setRecPayName(isPayBiz ? "cas_paybill" : "cas_recbill")
                    .setTransHandleName(isPayBiz ? "ifm_transhandlebill" : "ifm_rectransbill");
            ConsistencyHelper.asyncDeleteRecPayInfo(context, sceneEnum);
        }
    }
}
