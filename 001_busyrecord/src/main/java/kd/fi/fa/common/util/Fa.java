package kd.fi.fa.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Builders of the field-name strings that the plug-ins pass to the data helpers.
 */
public final class Fa {

    private Fa() {
    }

    /** "a,b,c": a select string. */
    public static String comma(String... fields) {
        return String.join(",", fields);
    }

    /** "a.b.c": a path through a reference or an entry. */
    public static String dot(String... fields) {
        return String.join(".", fields);
    }

    /** The id property of a reference field: "org" gives "org_id". */
    public static String id(String field) {
        return field + "_id";
    }

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }

    public static String join(String separator, String... parts) {
        return String.join(separator, parts);
    }

    /** The stack trace of a throwable, as text. */
    public static String fetchStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
