// Stand-in for the platform (kd.bos): a check that runs before a period is closed.
package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {

    CheckResult execute(CheckContext context) throws Throwable;
}
