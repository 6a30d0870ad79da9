/*
 * Carries one business-change record in memory: the bill's identity, status, organization,
 * depreciation use, period and dates, plus the set of asset card master ids it touches.
 * BusyChgRecordUtils builds one instance per bill and depreciation-use pair and copies each field
 * onto a stored record; an instance with a null or empty master id set is not saved.
 */
package kd.fi.fa.business.busyrecord;

import java.util.Date;
import java.util.Set;

public class FaBusyChgRecordPo {

	private Long billId;
	private String billNo;
	private String billEntityName;
	private String billStatus;
	private Long orgId;
	private Long depreUseId;
	private Long periodId;
	private Date busyDate;
	private Date billCreateTime;
	private Date billModifyTime;
	private Date billAuditDate;
	
	/**
	 * Stays null until the first master id is added for this bill and depreciation use, so callers
	 * check for both null and empty before using it.
	 */
	private Set<Long> masterIds = null;
	
	public Long getBillId() {
		return billId;
	}
	public void setBillId(Long billId) {
		this.billId = billId;
	}
	public String getBillNo() {
		return billNo;
	}
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
	public String getBillEntityName() {
		return billEntityName;
	}
	public void setBillEntityName(String billEntityName) {
		this.billEntityName = billEntityName;
	}
	public String getBillStatus() {
		return billStatus;
	}
	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public Long getDepreUseId() {
		return depreUseId;
	}
	public void setDepreUseId(Long depreUseId) {
		this.depreUseId = depreUseId;
	}
	public Long getPeriodId() {
		return periodId;
	}
	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}
	public Date getBusyDate() {
		return busyDate;
	}
	public void setBusyDate(Date busyDate) {
		this.busyDate = busyDate;
	}
	public Date getBillCreateTime() {
		return billCreateTime;
	}
	public void setBillCreateTime(Date billCreateTime) {
		this.billCreateTime = billCreateTime;
	}
	public Date getBillModifyTime() {
		return billModifyTime;
	}
	public void setBillModifyTime(Date billModifyTime) {
		this.billModifyTime = billModifyTime;
	}
	public Date getBillAuditDate() {
		return billAuditDate;
	}
	public void setBillAuditDate(Date billAuditDate) {
		this.billAuditDate = billAuditDate;
	}
	public Set<Long> getMasterIds() {
		return masterIds;
	}
	/**
	 * Keeps the given set by reference, so ids added later through getMasterIds land in this
	 * record.
	 */
	public void setMasterIds(Set<Long> masterIds) {
		this.masterIds = masterIds;
	}
	/**
	 * Prints every field, including the whole master id set, for logging.
	 */
	@Override
	public String toString() {
		return "FaBusyChgRecordPo [billId=" + billId + ", billNo=" + billNo + ", billEntityName=" + billEntityName
				+ ", billStatus=" + billStatus + ", orgId=" + orgId + ", depreUseId=" + depreUseId + ", periodId="
				+ periodId + ", busyDate=" + busyDate + ", billCreateTime=" + billCreateTime + ", billModifyTime="
				+ billModifyTime + ", billAuditDate=" + billAuditDate + ", masterIds=" + masterIds + "]";
	}
	
}
