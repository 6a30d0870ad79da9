package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

class OperationPipelineTest {

    static final List<Object> BEGUN = new ArrayList<>();

    /** A validator that refuses a negative qty; the transaction hook records the bills it gets. */
    public static class QtyCheck extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity d : dataEntities) {
                        if (d.getDataEntity().getInt("qty") < 0) {
                            addErrorMessage(d, "negative qty");
                        }
                    }
                }
            });
        }

        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            for (DynamicObject bill : e.getDataEntities()) {
                BEGUN.add(bill.getPkValue());
                if ("boom".equals(bill.getString("flag"))) {
                    throw new KDBizException("boom in transaction");
                }
            }
        }
    }

    /** Cancels the operation when a bill is flagged "cancel". */
    public static class CancelOnFlag extends AbstractOperationServicePlugIn {
        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            for (DynamicObject bill : e.getDataEntities()) {
                if ("cancel".equals(bill.getString("flag"))) {
                    e.setCancelMessage("cancelled");
                    e.setCancel(true);
                }
            }
        }
    }

    @BeforeEach
    void setUp() {
        Host.reset();
        BEGUN.clear();
        Host.load("bill t_pipe id=1 qty=1\nbill t_pipe id=2 qty=-1\n"
                + "bill t_pipe id=3 qty=1 flag=cancel\nbill t_pipe id=4 qty=1 flag=boom\n");
    }

    @Test
    void billWithValidationErrorIsLeftOutOfLaterSteps() {
        OperationResult r = Host.run("t_pipe", "save", new Object[]{1L, 2L}, Map.of());
        assertFalse(r.isSuccess());
        assertEquals(1, r.getAllErrorOrValidateInfo().size());
        assertEquals("negative qty", r.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(List.of(1L), BEGUN);
        assertEquals(List.of(1L), r.getSuccessPkIds());
        assertNotNull(Store.load("t_pipe", 1L));
        assertNull(Store.load("t_pipe", 2L));
    }

    @Test
    void cancelOrHookErrorStopsTheOperation() {
        OperationResult cancelled = Host.run("t_pipe", "save", new Object[]{1L, 3L}, Map.of());
        assertFalse(cancelled.isSuccess());
        assertEquals("cancelled", cancelled.getMessage());
        assertTrue(BEGUN.isEmpty());
        assertNull(Store.load("t_pipe", 1L));

        OperationResult failed = Host.run("t_pipe", "save", new Object[]{4L}, Map.of());
        assertFalse(failed.isSuccess());
        assertEquals("boom in transaction", failed.getAllErrorInfo().get(0).getMessage());
        assertNull(Store.load("t_pipe", 4L));
    }
}
