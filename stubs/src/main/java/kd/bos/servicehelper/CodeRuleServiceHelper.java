// Stand-in for the platform (kd.bos): bill numbers by code rule. The rule here: the entity key in
// capitals without its "fa_" prefix, a dash and a six-digit sequence per entity (CLEARBILL-000001),
// skipping numbers that a stored row already has as billno or number.
package kd.bos.servicehelper;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataObject, String orgId, int count) {
        String key = entityNumber.toLowerCase(Locale.ROOT);
        String prefix = (key.startsWith("fa_") ? key.substring(3) : key).toUpperCase(Locale.ROOT) + "-";
        String[] numbers = new String[Math.max(0, count)];
        for (int i = 0; i < numbers.length; i++) {
            String number;
            do {
                number = prefix + String.format("%06d", Store.nextCount("coderule " + entityNumber));
            } while (!Query.load(entityNumber, new QFilter("billno", "=", number).or(new QFilter("number", "=", number))
                    .toArray()).isEmpty());
            numbers[i] = number;
        }
        return numbers;
    }
}
