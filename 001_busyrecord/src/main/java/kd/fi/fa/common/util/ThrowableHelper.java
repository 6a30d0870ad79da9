package kd.fi.fa.common.util;

public final class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** The stack trace of a throwable, as text. */
    public static String toString(Throwable throwable) {
        return Fa.fetchStackTrace(throwable);
    }
}
