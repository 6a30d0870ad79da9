-- H2 schema of the tables and columns that the project's raw SQL uses (DB, SqlBuilder).
-- Loaded by kd.bos.host.Database on reset. Append a table as CREATE TABLE IF NOT EXISTS ...;

-- FaAssetBookSaveOp (insert)
CREATE TABLE IF NOT EXISTS t_fa_billparam (fid BIGINT, forgid BIGINT, fcreatedate TIMESTAMP, fparam VARCHAR(255), fvalue VARCHAR(255), fenable CHAR(1), fsyspre CHAR(1), fbizcloudid VARCHAR(36), fbizappid VARCHAR(36), fparamtypeid BIGINT, fcanmodify CHAR(1));

-- FaClearBillAdjust2BizDateValidator, FaDispatchBillSubmitOp (select)
CREATE TABLE IF NOT EXISTS t_fa_depreadjustbill (fid BIGINT, forgid BIGINT, fdepreuseid BIGINT, fperiodid BIGINT, fbillstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_fa_depreadjustentry (fid BIGINT, frealcardid BIGINT);

-- FaReStartRealBillAuditOp (insert, route sys)
CREATE TABLE IF NOT EXISTS t_botp_billtracker (fid BIGINT, ftbillid BIGINT, fttableid BIGINT, fsbillid BIGINT, fstableid BIGINT, fcreatetime TIMESTAMP);

-- FaMonthOrigvalChgUpgradeService (update)
CREATE TABLE IF NOT EXISTS t_fa_card_fin (fid BIGINT, fbizperiodid BIGINT, fmonthorigvalchg DECIMAL(23,10));

-- LeaseRentSettleStatusUpgradeService (select, update)
CREATE TABLE IF NOT EXISTS t_fa_lease_contract_new (fid BIGINT, fmasterid BIGINT, fisexempt CHAR(1), fleaseliab DECIMAL(23,10), fsourcetype VARCHAR(10), finitconfirmdate DATE, fsysswitchdate DATE, frentsettlestatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_fa_lease_rent_settle (fid BIGINT, fleasecontractid BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_lease_pay_plan (fid BIGINT, fpayitemid BIGINT, fplanpaydate DATE);
CREATE TABLE IF NOT EXISTS t_fa_payment_item (fid BIGINT, faccountingclass CHAR(1));
