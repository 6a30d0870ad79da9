// Stand-in for the platform (kd.bos): the host, the start's and the tests' entry point: data in, then an operation, convert, close check or upgrade.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class Host {

    /** The "bill" lines of the data files loaded since the last reset, by id. */
    private static final Map<Long, DynamicObject> BILLS = new LinkedHashMap<>();

    private Host() {
    }

    /** An empty store and an empty database (schema re-created). */
    public static void reset() {
        BILLS.clear();
        Store.clear();
        Database.reset();
    }

    /** Stores the "row" lines, keeps the "bill" lines and inserts the "sql" lines of a data file. */
    public static void load(String dataFileText) {
        for (DynamicObject bill : DataFile.load(dataFileText)) {
            BILLS.put(Values.toLong(bill.getPkValue()), bill);
        }
    }

    public static void loadResource(String classpathPath) {
        String path = classpathPath.startsWith("/") ? classpathPath.substring(1) : classpathPath;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no resource " + classpathPath);
            }
            load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The operation on these bills: the data file's bills with these ids, else the stored rows. */
    public static OperationResult run(String entity, String operation, Object[] ids, Map<String, String> options) {
        return new OperationPipeline(entity, operation, options).run(bills(entity, ids).toArray(new DynamicObject[0]));
    }

    /** New target bills made from these source bills (not stored). */
    public static DynamicObject[] convert(String sourceEntity, String targetEntity, Object[] sourceIds) {
        return ConvertRun.run(sourceEntity, targetEntity, bills(sourceEntity, sourceIds));
    }

    /**
     * Runs a period-close check plug-in, given by its registered name ("closecheck" line) or its
     * class; an exception from it gives a failed result with its text.
     */
    public static CheckResult closeCheck(String nameOrClass, long orgId, long periodId, Date periodEndDate) {
        List<String> registered = Registry.classes("closecheck", nameOrClass);
        IClosePeriodCheckPlugin plugin = Registry.create(registered.isEmpty() ? nameOrClass : registered.get(0),
                IClosePeriodCheckPlugin.class);
        try {
            return plugin.execute(new CheckContext(orgId, periodId, periodEndDate));
        } catch (Throwable e) {
            CheckResult failed = new CheckResult();
            failed.setIsSuccess(Boolean.FALSE);
            failed.setMessages(List.of(String.valueOf(e)));
            return failed;
        }
    }

    public static UpgradeResult upgrade(String serviceClass) {
        return Registry.create(serviceClass, IUpgradeService.class).afterExecuteSqlWithResult("1.0", "1", "fa", null);
    }

    private static List<DynamicObject> bills(String entity, Object[] ids) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = BILLS.get(Values.toLong(id));
            if (bill == null || !entity.equals(bill.getDynamicObjectType().getName())) {
                bill = Store.load(entity, id);
            }
            if (bill == null) {
                throw new IllegalArgumentException("no bill or stored row " + id + " of " + entity);
            }
            bills.add(bill);
        }
        return bills;
    }
}
