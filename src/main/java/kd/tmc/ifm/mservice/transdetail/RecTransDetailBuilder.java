/*
 * Builds the single transaction detail record for a receipt bill. The record credits the bill's
 * actual received amount to the payee account, and takes that account's bank from a fresh load of
 * bd_accountbanks. The business date comes from getBizDate, fed with the settlement-centre accept
 * date of the payee bank, the bill's own bizdate and one captured current time. The counterparty
 * fields come from the payer account when payeracctbank is filled, and otherwise from the bill's
 * free-text payer fields.
 */
package kd.tmc.ifm.mservice.transdetail;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.helper.TransDetailHelper;

/**
 * 收款交易流水生成服务
 */
public class RecTransDetailBuilder extends AbstractTransDetailBuilder {

	private static Log logger = LogFactory.getLog(RecTransDetailBuilder.class);

	public RecTransDetailBuilder(DynamicObject bill) {
		super(bill);
	}

	@Override
	public List<DynamicObject> build() {
		// Wraps the single record built from the bill into the list form the base builder contract
		// expects.
		return createTransDetail(getBizBill());
	}

	private List<DynamicObject> createTransDetail(DynamicObject bill) {
		DynamicObject transdetail = TransDetailHelper.createTransDetail(bill);
		// Captured once, so getBizDate and getBizTime both work from the same instant.
		Date currentDate = new Date();
		Date billBizDate = bill.getDate("bizdate");
		// The bill must carry payeeaccountbank, payeebank, payeeorg, scorg and currency. Any of
		// them left empty makes getPkValue throw a NullPointerException before anything is set.
		Long payeeAccountId = (Long)bill.getDynamicObject("payeeaccountbank").getPkValue();
		// Only id and bank are loaded, which is all that the accountbank and bank fields below
		// read.
		DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(payeeAccountId, "bd_accountbanks", "id,bank");
		Date acceptDate = IfmSettleCenterHelper.getAcceptDate((Long)bill.getDynamicObject("payeebank").getPkValue());
		Date bizDate = getBizDate(acceptDate,billBizDate,currentDate,false);
		transdetail.set("company", bill.getDynamicObject("payeeorg").getPkValue());
		transdetail.set("bizdate", bizDate);
		transdetail.set("scorg", bill.getDynamicObject("scorg").getPkValue());
		transdetail.set("currency", bill.getDynamicObject("currency").getPkValue());
		transdetail.set("accountbank", accountBank.getPkValue());
		transdetail.set("bank", accountBank.getDynamicObject("bank").getPkValue());
		transdetail.set("biztime", getBizTime(bizDate, currentDate));
		transdetail.set("description", bill.getString("description"));
		// A receipt only fills the credit side, so the amount recorded is the bill's actrecamt.
		transdetail.set("creditamount", bill.getBigDecimal("actrecamt"));
		DynamicObject payerAcctBank = getOppAcct(bill);
		if (payerAcctBank != null) {
			// 账户名称为空时取单据上的付款人名称
			String oppunit = payerAcctBank.getString("name");
			if (EmptyUtil.isEmpty(oppunit)) {
				oppunit = bill.getString("payername");
			}
			// The payer account's bank must be set, or reading its name fails.
			transdetail.set("oppbank", payerAcctBank.getDynamicObject("bank").getString("name"));
			transdetail.set("oppbanknumber", payerAcctBank.getString("bankaccountnumber"));
			transdetail.set("oppunit", oppunit);
		} else {
			transdetail.set("oppbank", bill.getString("payerbankname"));
			transdetail.set("oppbanknumber", bill.getString("payeracctbanknum"));
			transdetail.set("oppunit", bill.getString("payername"));
		}
		transdetail.set("bankcheckflag", bill.getString("bankcheckflag"));
		// Collections.singletonList is immutable, so callers can change the record but cannot add
		// to the list.
		return Collections.singletonList(transdetail);
	}

	private DynamicObject getOppAcct(DynamicObject bill) {
		// A null payeracctbank becomes 0, which skips the lookup and leaves the result null,
		// sending the caller to the bill's text fields.
		long payerAcctBankId = bill.get("payeracctbank") == null ? 0 :Long.parseLong(bill.get("payeracctbank").toString());
		DynamicObject payerAcctBank = null;
		if (payerAcctBankId != 0){
			QFilter qFilter = new QFilter("id","=",payerAcctBankId);
			// Reads from the cache only the four fields that createTransDetail uses: id, bank,
			// bankaccountnumber and name.
			payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks",
					"id,bank,bankaccountnumber,name",
					new QFilter[]{qFilter});
		}
		return payerAcctBank;
	}


}
