/*
 * Supplies one table's create, upgrade and drop SQL to DbHelper.
 */
package cn.welnetra.sudasignin.db;

public interface DbTable {
    String getCreateSql();
    String[] getUpgrade();
    String getDropSql();
}
