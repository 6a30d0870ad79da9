// Stand-in for the platform (kd.bos): an upgrade step that runs after the upgrade's SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
