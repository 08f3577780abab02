/*
 * Stand-in for the treasury common library's consistency helper: registers a scene's service in a
 * new distributed transaction, with the context under "RecPayConsistencyCtx" and the current user
 * under "currUserId".
 */
package kd.tmc.fbp.service.consistency.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;

public class ConsistencyHelper {

    public static void registerConsistencyService(RecPayConsistencyCtx ctx, ConsistencySceneEnum scene) {
        ctx.setBusinessType(scene.getBusinessType());
        try (DTXHandle dtx = DTX.requiresNew(scene.getBusinessType(), DBRouteConst.TMC, false)) {
            try {
                CommonParam param = new CommonParam();
                param.put("RecPayConsistencyCtx", ctx);
                param.put("currUserId", RequestContext.get().getCurrUserId());
                dtx.setBusinessInfo(ctx.getBusinessIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
                dtx.register(TmcAppEnum.TMC.getValue(), TmcAppEnum.IFM.getValue(), scene.getServiceName(), param);
                if (ctx.getCallback() != null) {
                    dtx.setCallback(TmcAppEnum.IFM.getValue(), ctx.getCallback());
                }
            } catch (RuntimeException e) {
                dtx.markRollback();
                throw e;
            }
        }
    }

    public static void asyncDeleteRecPayInfo(RecPayConsistencyCtx ctx, ConsistencySceneEnum scene) {
        registerConsistencyService(ctx, scene);
    }

    public static List<Object> getBillIdList(DynamicObject[] bills) {
        List<Object> ids = new ArrayList<>();
        if (bills != null) {
            for (DynamicObject bill : bills) {
                ids.add(bill.getPkValue());
            }
        }
        return ids;
    }
}
