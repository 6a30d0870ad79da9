package kd.fi.fa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

/**
 * The busy-change records of other change bills hold or follow a change bill only when the two
 * change the same side of the card (real, fin), as FutureBizChecker counts them.
 */
class FaOpUtilsTest {

    @BeforeEach
    void load() {
        Host.reset();
        Host.loadResource("changebill/base.txt");
    }

    /** The validation messages of the run, and the message of a run that stopped. */
    private static List<String> messages(String operation, long id) {
        OperationResult result = Host.run("fa_change_dept", operation, new Object[]{id}, null);
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : result.getValidateResult().getAllErrorInfo()) {
            messages.add(info.getMessage().trim());
        }
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return messages;
    }

    /** Save of a fin change (CB001 on A001): an unaudited change of both sides holds the card, a real-only one does not. */
    @Test
    void unfinishedChangeBillsHoldOnlyTheirSide() {
        Host.loadResource("changebill/save.txt");
        Host.load("row fa_change_dept id=9201 billno=CB921 billstatus=A org=100 changedate=2024-02-05 chtypedetail=3\n"
                + "row fa_busy_chg_record id=8201 billid=9201 billno=CB921 billentityname=fa_change_dept billstatus=A org=100 depreuse=10 period=2402 busydate=2024-02-05 isdelete=false\n"
                + "  entry entryentity id=8202 realcardmasterid=2001");
        assertEquals(List.of("资产编码[A001]存在未完成的业务[CB921]，请先完成该业务。"), messages("save", 5001L));

        Host.load("row fa_change_dept id=9201 billno=CB921 billstatus=A org=100 changedate=2024-02-05 chtypedetail=1");
        assertEquals(List.of(), messages("save", 5001L));
    }

    /** Unaudit of a fin change (CB303 on A001): a later change of both sides follows it, a later real-only one does not. */
    @Test
    void laterChangeBillsFollowOnlyTheirSide() {
        Host.loadResource("changebill/unaudit.txt");
        Host.load("row fa_change_dept id=9101 billno=CB999 billstatus=C org=100 changedate=2024-02-20 chtypedetail=3");
        assertEquals(List.of("资产编码[A001]存在后续业务[CB999]，不允许反审核，请先处理后续业务。"), messages("unaudit", 5303L));

        Host.load("row fa_change_dept id=9101 billno=CB999 billstatus=C org=100 changedate=2024-02-20 chtypedetail=1");
        assertEquals(List.of(), messages("unaudit", 5303L));
    }
}
