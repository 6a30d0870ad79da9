/*
 * The submit operation reuses all of the save operation's field loading and transaction work and
 * adds one extra validator.
 */
package kd.fi.fa.opplugin.restartrealbill;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillSubmitValidator;

public class FaReStartRealBillSubmitOp extends FaReStartRealBillSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super first keeps the save validator and the parent's validators, then appends
        // the submit checks.
        super.onAddValidators(e);
        e.addValidator(new FaReStartRealBillSubmitValidator());
    }
}
