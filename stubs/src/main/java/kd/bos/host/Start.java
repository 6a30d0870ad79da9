// Stand-in for the platform (kd.bos): the command-line start: loads a data file, runs one job and prints what it did.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.service.upgrade.UpgradeResult;

public final class Start {

    private static final String USAGE = String.join("\n",
            "usage: ./start <datafile> <entity> <operation> <id>... [name=value option...]",
            "       ./start <datafile> convert <source entity> <target entity> <id>...",
            "       ./start <datafile> closecheck <registered name or class> <orgId> <periodId> <yyyy-MM-dd>",
            "       ./start <datafile> upgrade <service class>");

    private Start() {
    }

    public static void main(String[] args) throws IOException {
        try {
            start(args);
        } catch (IllegalArgumentException | IllegalStateException | KDException | IOException e) {
            // a mistake in the data file or the arguments: one line, no stack trace
            System.err.println("error: " + e.getMessage());
            System.exit(2);
        }
    }

    private static void start(String[] args) throws IOException {
        if (args.length < 3 || args.length < minimum(args[1])) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Host.reset();
        Host.load(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        Map<String, Map<String, String>> storeBefore = Store.snapshot();
        Map<String, List<String>> sqlBefore = Database.snapshot();
        String[] rest = Arrays.copyOfRange(args, 2, args.length);
        switch (args[1]) {
            case "convert":
                DynamicObject[] bills = Host.convert(rest[0], rest[1], ids(Arrays.copyOfRange(rest, 2, rest.length)));
                System.out.println("convert " + rest[0] + " -> " + rest[1] + ": " + bills.length + " bill(s)");
                for (DynamicObject bill : bills) {
                    System.out.println("  " + describe(bill));
                }
                break;
            case "closecheck":
                CheckResult check = Host.closeCheck(rest[0], Long.parseLong(rest[1]), Long.parseLong(rest[2]),
                        Values.toDate(rest[3]));
                System.out.println("close check " + (Boolean.TRUE.equals(check.getIsSuccess()) ? "passed" : "failed"));
                if (check.getMessages() != null) {
                    check.getMessages().forEach(m -> System.out.println("  message: " + m));
                }
                if (check.getOnlineViewId() != null) {
                    System.out.println("  view " + check.getOnlineViewId() + " " + check.getOnlineQueryParams());
                }
                break;
            case "upgrade":
                UpgradeResult upgrade = Host.upgrade(rest[0]);
                System.out.println("upgrade " + (upgrade.isSuccess() ? "succeeded" : "failed"));
                if (upgrade.getErrorInfo() != null) {
                    System.out.println("  error: " + upgrade.getErrorInfo());
                }
                break;
            default:
                operation(args[1], rest);
        }
        System.out.println("store rows saved, changed or deleted:");
        print(Store.diff(storeBefore, Store.snapshot()));
        System.out.println("sql rows inserted (+), changed (~) or deleted (-):");
        print(Database.diff(sqlBefore, Database.snapshot()));
    }

    private static void operation(String entity, String[] rest) {
        List<String> ids = new ArrayList<>();
        Map<String, String> options = new LinkedHashMap<>();
        for (String arg : Arrays.copyOfRange(rest, 1, rest.length)) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                options.put(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                ids.add(arg);
            }
        }
        OperationResult result = Host.run(entity, rest[0], ids(ids.toArray(new String[0])), options);
        System.out.println(entity + " " + rest[0] + " " + (result.isSuccess() ? "succeeded" : "failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  " + info);
        }
        System.out.println("  done for: " + result.getSuccessPkIds());
    }

    /** The non-empty values of a bill, its entry rows in brackets. */
    private static String describe(DynamicObject bill) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, Object> e : bill.hostValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                List<String> rows = new ArrayList<>();
                ((DynamicObjectCollection) e.getValue()).forEach(row -> rows.add("{" + describe(row) + "}"));
                if (!rows.isEmpty()) {
                    fields.add(e.getKey() + "=[" + String.join(", ", rows) + "]");
                }
            } else {
                String value = Values.format(e.getValue());
                if (!Values.isEmptyPrinted(value)) {
                    fields.add(e.getKey() + "=" + value);
                }
            }
        }
        return String.join(" ", fields);
    }

    private static Object[] ids(String[] args) {
        return Arrays.stream(args).map(Values::parse).toArray();
    }

    private static int minimum(String job) {
        switch (job) {
            case "convert":
                return 5;
            case "closecheck":
                return 6;
            case "upgrade":
                return 3;
            default:
                return 4;
        }
    }

    private static void print(List<String> lines) {
        if (lines.isEmpty()) {
            System.out.println("  (none)");
        }
        lines.forEach(line -> System.out.println("  " + line));
    }
}
