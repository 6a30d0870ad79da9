package kd.fi.fa.opplugin.book;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

/**
 * Runs an operation of the book jobs through the host and gives its messages by bill id (0 for the
 * operation's own).
 */
final class BookRun {

    private BookRun() {
    }

    static Map<Long, List<String>> run(String entity, String operation, Map<String, String> options, long... ids) {
        OperationResult result = Host.run(entity, operation, Arrays.stream(ids).boxed().toArray(), options);
        Map<Long, List<String>> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Object pk = info instanceof OperateErrorInfo ? ((OperateErrorInfo) info).getPkValue() : null;
            messages.computeIfAbsent(pk == null ? 0L : ((Number) pk).longValue(), k -> new ArrayList<>()).add(info.getMessage());
        }
        return messages;
    }

    static Map<Long, List<String>> run(String entity, String operation, long... ids) {
        return run(entity, operation, Collections.emptyMap(), ids);
    }

    /** The messages of one bill, each cut to its first words so that a test names them briefly. */
    static void assertMessages(Map<Long, List<String>> messages, long id, String... starts) {
        List<String> ofBill = messages.getOrDefault(id, Collections.emptyList());
        assertEquals(starts.length, ofBill.size(), id + ": " + ofBill);
        for (int i = 0; i < starts.length; i++) {
            String message = ofBill.get(i);
            assertEquals(true, message.startsWith(starts[i]), id + ": " + starts[i] + " vs " + message);
        }
    }
}
