/*
 * Stand-in for the cashier app's bank-bill service (fi/cas/casEbService): records the status of a
 * sync info on the cashier bill it names and answers with the JSON of a SyncStatusResult.
 */
package kd.fi.cas;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class CasEbService {

    public String syncBankBillStatus(String entity, String infoJson) {
        SyncStatusInfo info = JSON.parseObject(infoJson, SyncStatusInfo.class);
        SyncStatusResult result = new SyncStatusResult();
        result.setStatusCode(EBResultStatusCode.SUCCESS);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPayBillId(), entity, "id");
        for (SyncStatusDetail detail : info.getDetailList()) {
            String status = detail.getEbStatus();
            if (!BeBillStatusEnum.TS.getValue().equals(status) && !BeBillStatusEnum.TF.getValue().equals(status)) {
                result.setStatusCode(EBResultStatusCode.ERROR);
                result.setErrMsg("unknown status: " + status);
            } else if (bill == null) {
                result.setStatusCode(EBResultStatusCode.ROLLBACK);
                result.setErrMsg(entity + " " + info.getPayBillId() + " not found");
            } else {
                bill.set("ebstatus", status);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
        return JSON.toJSONString(result);
    }
}
