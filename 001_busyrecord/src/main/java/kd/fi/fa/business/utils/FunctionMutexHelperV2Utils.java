/*
 * Runs a bill operation under per-organization locks. It builds one key for each distinct
 * organization and entity and tries to take all the keys under a new owner token. On conflict it
 * throws, naming the organizations and operations involved; otherwise it runs the handler and
 * releases the keys in finally.
 */
package kd.fi.fa.business.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.pclock.FaMutexLocks;
import kd.fi.fa.common.util.Fa;

/**
 * 业务互斥：按组织加锁执行资产业务
 */
public class FunctionMutexHelperV2Utils {

    /**
     * 在单据所属各组织的组织锁（按单据类型区分的子锁）之内执行 handler。同一组织同一单据类型的这类业务同时只能有一个在执行；
     * 组织已被别的操作锁住时抛出异常，handler 不执行。handler 执行完（或出错）后释放锁。
     *
     * @param opKey       操作标识
     * @param entityName  单据实体标识
     * @param bills       单据，单据的组织字段为 org
     * @param otherParams 交给 handler 的其他参数，可为空
     * @param handler     业务处理
     */
    public static void doFaOpWithWithOrgPcChildLock(String opKey, String entityName, DynamicObject[] bills,
                                                    Map<String, Object> otherParams, IFaOpHandler handler) {
        Map<String, String> key2OrgName = new LinkedHashMap<>(4);
        for (DynamicObject bill : bills) {
            long orgId = bill.getLong(Fa.id("org"));
            DynamicObject org = bill.getDynamicObject("org");
            String orgName = org == null || org.getString("name") == null ? String.valueOf(orgId) : org.getString("name");
            // For example, organization 1001 with entity fa_change_bill gives
            // "org#1001#fa_change_bill". Bills of the same organization share that key, and the
            // name stored for it comes from the last of those bills.
            key2OrgName.put("org#" + orgId + "#" + entityName, orgName);
        }
        // The same new object is passed to both tryLock and unlock, so both calls name one owner.
        Object owner = new Object();
        Map<String, String> conflicts = FaMutexLocks.tryLock(key2OrgName.keySet(), owner, entityName + " " + opKey);
        if (!conflicts.isEmpty()) {
            // The TreeSets sort and remove duplicates from the names and operation labels, so the
            // message reads the same each time.
            TreeSet<String> orgNames = new TreeSet<>();
            conflicts.keySet().forEach(key -> orgNames.add(key2OrgName.get(key)));
            throw new KDBizException(String.format(ResManager.loadKDString("组织[%1$s]正在执行[%2$s]，请稍后再试。",
                    "FunctionMutexHelperV2Utils_0", "fi-fa-business", new Object[0]),
                    String.join("、", orgNames), String.join("、", new TreeSet<>(conflicts.values()))));
        }
        try {
            handler.doFaOp(opKey, entityName, bills, otherParams);
        } finally {
            FaMutexLocks.unlock(key2OrgName.keySet(), owner);
        }
    }
}
