// Stand-in for the platform (kd.bos): the source fields a convert reads; a plug-in may add more.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {

    private final Set<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(Set<String> srcFields) {
        this.srcFields = new LinkedHashSet<>(srcFields);
    }

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }

    public Set<String> getSrcFields() {
        return srcFields;
    }
}
