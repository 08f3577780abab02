/*
 * Stand-in for the host platform's data-upgrade service, called before an upgrade's SQL runs.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
