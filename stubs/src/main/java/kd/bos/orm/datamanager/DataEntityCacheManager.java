// Stand-in for the platform (kd.bos): the cache of loaded data entities of one table. This store
// keeps no such cache (every load reads the store), so removing the cached entities has nothing to do.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

    public DataEntityCacheManager(String tableName) {
    }

    /** Drops the cached entities of the table. */
    public void removeByDt() {
        // nothing is cached per table: loads always read the store
    }
}
