/*
 * A mutable pair: both values are public and can be reassigned after construction.
 */
package kd.fi.fa.common.util;

/**
 * 两个值的组合
 */
public class Tuple<A, B> {

    public A item1;
    public B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
