// Stand-in for the platform (kd.bos): the level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
