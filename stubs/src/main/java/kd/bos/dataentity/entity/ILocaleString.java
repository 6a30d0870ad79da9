// Stand-in for the platform (kd.bos): a text in the user's language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
