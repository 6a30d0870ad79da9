/*
 * Rejects a depreciation use whose default flag is set, because the default use is preset by the
 * system and unique.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class FaDepreUseValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] fadepreuses=this.getDataEntities();
        for(ExtendedDataEntity fadepreuse:fadepreuses){
            DynamicObject depreUse=fadepreuse.getDataEntity();
            // containsProperty keeps the read from failing when the field is not loaded.
            if(depreUse.containsProperty("default")&&depreUse.getBoolean("default")){
                // Throws rather than adding a message, ending validation of the whole batch at the
                // first such record.
                throw new KDBizException(ResManager.loadKDString("默认折旧用途由系统预置，全局唯一。","FaDepreUseValidator_0","fi-fa-opplugin",new Object[0]));
            }
        }
    }
}
