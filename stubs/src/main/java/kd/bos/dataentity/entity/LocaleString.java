// Stand-in for the platform (kd.bos): a text in the user's language (one language here).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ILocaleString && Objects.equals(value, ((ILocaleString) o).getLocaleValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
