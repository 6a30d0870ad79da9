// Stand-in for the platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

public interface Row {

    /** The field's value as a Long (null when the value is null); field names ignore case. */
    Long getLong(String field);
}
