/*
 * Pushes internal transfer bill outcomes to the CAS payment bill in the fi/cas app. It does this
 * either directly through the casEbService bizService or by registering a distributed transaction
 * whose callback re-matches internal transaction details. Every direct call goes through
 * invokeCasService, which stamps the source type and serializes the status info. getSyncStatusInfo
 * builds a TS-status info for success, while revertCasPayBill builds a TF-status one and first
 * walks transfer bill, payment acceptance bill and CAS payment bill to find the target.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.helper.TransBillHelper;

public class BankBillSyncStatusHelper {

	private static final Log logger = LogFactory.getLog(BankBillSyncStatusHelper.class);
	
	/**
	 * This only registers the branch and callback inside the current transaction. The CAS
	 * write-back runs asynchronously under the global session, so returning here does not mean CAS
	 * has been updated. A null syncStatusInfo, journalInfo or details list just leaves its key out
	 * of the parameters.
	 */
	public static void syncPaymentBill(SyncStatusInfo syncStatusInfo, JournalInfo journalInfo, List<Long> details, boolean isPay) {
		// 发起同步资金 CAS付款单分布式事务，内部分布式调用同步CAS，重新匹配内部交易明细
		logger.info("syspaymentbill dtx start, paybankid:{}", syncStatusInfo != null? syncStatusInfo.getBankBillId():"");
		CommonParam param = new CommonParam();
		List<String> bizBillIds = new ArrayList<>();
		if (syncStatusInfo != null) {
			bizBillIds.add(String.valueOf(syncStatusInfo.getBankBillId()));
			logger.info("syspaymentbill dtx payid:{}", syncStatusInfo.getPayBillId());
			param.put("syncInfo", SerializationUtils.toJsonString(syncStatusInfo));
		}
		if (details != null) {
			// Ids are joined with commas, so [101, 102] becomes "101,102". DetailMatchDtxCallback
			// splits the same comma format out of each branch response.
			param.put("detailIds", details.stream().map(String::valueOf).collect(Collectors.joining(",")));
		}
		if (journalInfo != null) {
			bizBillIds.add(String.valueOf(journalInfo.getSourceBillId()));
			param.put("journalInfo", SerializationUtils.toJsonString(journalInfo));
		}
		param.put("ispay", String.valueOf(isPay));
		
		try (TXHandle tx = TX.required()) {
			try {
				ECGlobalSession.begin("sync_caspaybill", DBRouteConst.TMC, true);
				ECGlobalSession.setBusinessType("sync_caspaybill");
				ECGlobalSession.setAsync(true);
				// Business info holds the bank bill id and then the journal's source bill id,
				// whichever of the two were supplied.
				ECGlobalSession.setBusinessInfo(bizBillIds);
				// 注册 cas付款单回写分布式op
				ECGlobalSession.register("tmc", TmcAppEnum.IFM.getValue(), "transBillWriteBackCasService", param);
				ECGlobalSession.setCallback(TmcAppEnum.IFM.getValue(), new DetailMatchDtxCallback());
			} catch (Exception e1) {
				// Any failure while opening or configuring the global session rolls back the
				// enclosing local transaction before the exception is rethrown to the caller.
				tx.markRollback();
				throw e1;
			}
		}
		logger.info("syspaymentbill dtx end");
	}

	/**
	 * Starts from the base info in TS status for the given bill pair and overwrites every detail's
	 * status message with the localized internal-finance-payment-success text. An empty detail
	 * list is returned unchanged.
	 */
	public static SyncStatusInfo getSyncStatusInfo(Long transBillid, Long payBillId, String bankCheckFlag) {
		SyncStatusInfo syncStatusInfo = TransBillHelper.getBaseSyncStatusInfo(transBillid, payBillId, BeBillStatusEnum.TS.getValue(), bankCheckFlag);
		List<SyncStatusDetail> detailList = syncStatusInfo.getDetailList();
		for (SyncStatusDetail detail : detailList) {
			detail.setEbStatusMsg(ResManager.loadKDString("内部金融付款成功", "BankBillSyncStatusHelper_0", "tmc-ifm-mservice"));
		}
		return syncStatusInfo;
	}
	
	/**
	 * Calls CAS synchronously in the caller's transaction. Only a ROLLBACK status raises
	 * KDBizException with the CAS message; an empty result or any other status code returns
	 * normally.
	 */
	public static void syncBankBill(SyncStatusInfo syncStatusInfo) {
		String resultStr = invokeCasService(syncStatusInfo);
		if (EmptyUtil.isNoEmpty(resultStr)) {
			SyncStatusResult rpcResult = JSON.parseObject(resultStr, SyncStatusResult.class);
			if(rpcResult.getStatusCode() == EBResultStatusCode.ROLLBACK) {
				logger.info("casEbService result traceid:{}", RequestContext.get().getTraceId());
				logger.info("cas paybillid:{}", syncStatusInfo.getPayBillId());
				throw new KDBizException(rpcResult.getErrMsg());
			}
		}
	}

	public static String invokeCasService(SyncStatusInfo syncStatusInfo) {
		// This mutates the caller's object, so the passed info still carries this source type
		// after the call.
		syncStatusInfo.setSourceType("ifm_transhandlebill");
		String info = SerializationUtils.toJsonString(syncStatusInfo);
		logger.info("同步出纳付款单参数对象syncStatusInfo：{}", info);
		String resultStr = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService",
                "syncBankBillStatus", new Object[]{"cas_paybill", info});
		logger.info("同步出纳付款单返回结果casEbService:{}", resultStr);
		return resultStr;
	}

	/** 付款通知业务财务单据中是否有CAS付款单，有则为cas源头，无付款通知单（内部金融业务处理），返回0 */
	public static long getCasPayBillId(DynamicObject transBill) {
		// The lookup takes two hops. A transfer bill sourced from acceptance bill 5, whose own
		// source is cas_paybill 9, returns 9. Any other source type at either hop returns 0.
		if (!"ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))) {
			return 0;
		}
		DynamicObject payAcceptBill = BusinessDataServiceHelper.loadSingle(transBill.get("sourcebillid"), "ifm_payacceptancebill", "sourcebillid,sourcebilltype");
		if (EmptyUtil.isEmpty(payAcceptBill) || !"cas_paybill".equals(payAcceptBill.getString("sourcebilltype"))) {
			return 0;
		}
		return payAcceptBill.getLong("sourcebillid");
	}
	
	public static void revertCasPayBill(DynamicObject transBill) {
		if (!"ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))) {
			return;
		}
		Long acceptBillId = transBill.getLong("sourcebillid");
		DynamicObject acceptBill = QueryServiceHelper.queryOne("ifm_payacceptancebill", "sourcebillid,sourcebilltype", new QFilter[] {new QFilter("id", "=", acceptBillId)});
		// A missing acceptance bill, a non-CAS source or an empty CAS bill id ends quietly with
		// only a log entry.
		if (acceptBill == null || !"cas_paybill".equals(acceptBill.getString("sourcebilltype"))
				|| EmptyUtil.isEmpty(acceptBill.getLong("sourcebillid"))) {
			logger.info("writeback cancel, sourceType:{}", acceptBill!=null? acceptBill.getString("sourcebilltype"):"");
			return;
		}
		Long payBillId = acceptBill.getLong("sourcebillid");
		// TF status and an empty bank check flag mark this as a failure write-back, unlike the TS
		// status used by getSyncStatusInfo.
		SyncStatusInfo syncStatusInfo = TransBillHelper.getBaseSyncStatusInfo(transBill.getLong("id"), payBillId, BeBillStatusEnum.TF.getValue(), "");
		logger.info("writeback cas info:{}",  SerializationUtils.toJsonString(syncStatusInfo));
		String resultStr = "";
		// The CAS call runs in its own new transaction. An exception there is logged, rolled back
		// and rethrown to the caller.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				resultStr = invokeCasService(syncStatusInfo);
				logger.info("writeback cas result:{}",  resultStr);
			} catch (Exception e) {
				logger.error(e);
				tx.markRollback();
				throw e;
			}
		}
		if (EmptyUtil.isNoEmpty(resultStr)) {
			SyncStatusResult rpcResult = JSON.parseObject(resultStr, SyncStatusResult.class);
			// Unlike syncBankBill, both ERROR and ROLLBACK raise here.
			if (rpcResult.getStatusCode() == EBResultStatusCode.ROLLBACK || rpcResult.getStatusCode() == EBResultStatusCode.ERROR) {
				throw new KDBizException(rpcResult.getErrMsg());
			}	
		}
	}
	
	
}
