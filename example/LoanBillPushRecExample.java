/*
 * Example: does the host platform's part of one consistency job. It stores the CFM link setting,
 * two loan bills and their receipt bills (statuses A and C), registers the loan-bill push, runs the
 * registered service and its callback as the platform would, and prints what came back.
 */
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;
import kd.tmc.ifm.mservice.consistency.service.LoanBillPushRecService;

public class LoanBillPushRecExample {

    public static void main(String[] args) {
        save("ifm_relateappset", 1L, "relateapp", "cfm");
        save("cfm_loanbill", 1L, "billno", "LOAN-1");
        save("cfm_loanbill", 2L, "billno", "LOAN-2");
        save("cas_recbill", 11L, "sourcebillid", 1L, "billstatus", "A");
        save("cas_recbill", 12L, "sourcebillid", 2L, "billstatus", "C");

        IfmConsistencyServiceHelper.asyncPushRecPayInfo(ConsistencySceneEnum.LOANBILL_PUSH_REC, Arrays.asList(1L, 2L));
        DTXHandle registration = DTX.getLog().get(0);
        System.out.println("registered: " + registration);

        DtxResponse response = new LoanBillPushRecService().execute(registration.getParam(), null);
        registration.getCallback().callback(new DtxResult(Collections.singletonList(new DtxBranch(response))));
        OperationServiceHelper.getLog().forEach(operation -> System.out.println("operation: " + operation));
        System.out.println("response: " + response);
    }

    private static void save(String entity, long id, Object... fields) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
