/*
 * Runs after the sync_caspaybill distributed transaction completes. It gathers the internal
 * transaction detail ids reported by every branch, re-matches them against business bills in a
 * separate transaction, then fails if any of them is still pending. Each branch response carries
 * its ids as a comma-joined detailIds string; a branch without ids adds none.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.TransDetailHelper;

/**
 * @description: 分布式事务的回调处理，重新匹配内部交易明细
 */
public class DetailMatchDtxCallback implements DTXCallback{
	private static Log logger = LogFactory.getLog(DetailMatchDtxCallback.class);
	
	@Override
	public void callback(DtxResult dtxResult) {
		logger.info("detail match start");
		List<DtxBranch> branchList = dtxResult.getBranchList();
		// No branches or no ids means there is nothing to match, and the callback returns without
		// error.
		if (EmptyUtil.isEmpty(branchList)) {
			return;
		}
		List<Long> transDetailIds = getDetailIds(branchList);
		if (EmptyUtil.isEmpty(transDetailIds)) {
			logger.info("detailIds isempty");
			return;
		}
		logger.info("detail match detailids:{}", transDetailIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
		// Matching runs in a new transaction so its work commits on its own. A failure rolls that
		// transaction back and propagates.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				// 匹配业务数据
				TransDetailHelper.matchBillByBankCheckFlag(transDetailIds, true);
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		
		
		// This is read after the matching transaction has closed, so it sees committed results.
		// Any detail still marked Pending fails the callback with a retry message.
		boolean isPending = QueryServiceHelper.exists("ifm_transdetail", new QFilter[] {new QFilter("id", "in", transDetailIds), 
				new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue())});
		if (isPending) {
			throw new KDBizException(ResManager.loadKDString("内部交易明细自动匹配失败，请稍后重试。", "DetailMatchDtxCallback_0", "tmc-ifm-mservice"));	
		}
	}
	
	/** 获取所有参与分布式的内部交易明细ID */
	private List<Long> getDetailIds(List<DtxBranch> branchList) {
		// Ids from all branches are concatenated without removing duplicates, so responses "1,2"
		// and "2,3" give [1, 2, 2, 3].
		List<Long> detailIds = new ArrayList<>(branchList.size());
		for (DtxBranch dtxBranch : branchList) {
			CommonDtxResponse dtxResponse = (CommonDtxResponse)dtxBranch.getDtxResponse();
			String detailIdStr = dtxResponse.getString("detailIds");
			if (EmptyUtil.isEmpty(detailIdStr)) {
				continue;
			}
			detailIds.addAll(Arrays.stream(detailIdStr.split(",")).map(Long::parseLong).collect(Collectors.toList()));
		}
		return detailIds;
	}
}
