/*
 * Checks restart bills on save. For each bill it reports the first missing org, book or restart
 * date; otherwise it adds one message per failing entry. Each entry goes through checkEntry, which
 * stops at its first problem in this order: a clearing detail with a date, a book for the entry's
 * depreciation use, both dates inside that book's periods, and a restart date not before the
 * clearing date.
 */
package kd.fi.fa.opplugin.restartrealbill.validators;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 重启单保存校验：保存要用到的主账簿、各分录的账簿和期间、清理明细都要有，重启日期不能早于清理日期
 */
public class FaReStartRealBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            // A missing org stops all other checks for that bill, because the book lookups need
            // its id.
            if (org == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写核算组织。",
                        "FaReStartRealBillSaveValidator_0", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            Long orgId = org.getLong("id");
            // Only the id is loaded, because this call just tests that a book exists.
            if (FaBizUtils.getAsstBookByOrg(orgId, "id") == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s未设置主账簿。",
                        "FaReStartRealBillSaveValidator_1", "fi-fa-opplugin", new Object[0]), org.getString("name")));
                continue;
            }
            // The date is checked once before the entries, so checkEntry can format and compare it
            // without a null test.
            Date restartDate = bill.getDate("restartdate");
            if (restartDate == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写重启日期。",
                        "FaReStartRealBillSaveValidator_2", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            // One-based counter over every entry, passing ones included, so the message names the
            // row as it is shown on the bill.
            int rowNo = 0;
            for (DynamicObject entry : bill.getDynamicObjectCollection("restartentity")) {
                rowNo++;
                String error = checkEntry(orgId, restartDate, entry);
                if (error != null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("重启明细第%1$s行：%2$s",
                            "FaReStartRealBillSaveValidator_3", "fi-fa-opplugin", new Object[0]), rowNo, error));
                }
            }
        }
    }

    /**
     * 分录的问题，没有时为 null
     */
    private String checkEntry(Long orgId, Date restartDate, DynamicObject entry) {
        DynamicObject clearDetail = entry.getDynamicObject("clearbilldetailid");
        // A detail without a business date counts as missing, because that date is the clearing
        // date compared below.
        if (clearDetail == null || clearDetail.getDate("bizdate") == null) {
            return ResManager.loadKDString("没有清理明细，不能重启。", "FaReStartRealBillSaveValidator_4", "fi-fa-opplugin", new Object[0]);
        }
        DynamicObject depreUse = entry.getDynamicObject("entitydepreuse");
        // With no depreciation use the lookup is skipped, and the message below gets an empty
        // name.
        DynamicObject book = depreUse == null ? null
                : FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUse.getLong("id"), Fa.comma("id", "periodtype"));
        if (book == null) {
            return String.format(ResManager.loadKDString("组织没有折旧用途[%s]的账簿。", "FaReStartRealBillSaveValidator_5",
                    "fi-fa-opplugin", new Object[0]), depreUse == null ? "" : depreUse.getString("name"));
        }
        Date clearDate = clearDetail.getDate("bizdate");
        SimpleDateFormat day = DateUtil.getShortDate();
        // Both dates must fall in some period of the book's period type, which is why the book is
        // loaded with periodtype.
        if (FaUtils.getPeriodByDate(restartDate, book.getLong("periodtype")) == null
                || FaUtils.getPeriodByDate(clearDate, book.getLong("periodtype")) == null) {
            return String.format(ResManager.loadKDString("重启日期%1$s或清理日期%2$s不在账簿的会计期间内。",
                    "FaReStartRealBillSaveValidator_6", "fi-fa-opplugin", new Object[0]), day.format(restartDate), day.format(clearDate));
        }
        // Compares by day only: restarting on the clearing day gives 0 and passes, while a day
        // earlier gives a negative result and fails.
        if (DateUtil.compareShortDate(restartDate, clearDate) < 0) {
            return String.format(ResManager.loadKDString("重启日期不能早于清理日期%s。", "FaReStartRealBillSaveValidator_7",
                    "fi-fa-opplugin", new Object[0]), day.format(clearDate));
        }
        // Null means the entry passed every check.
        return null;
    }
}
