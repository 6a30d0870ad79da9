package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StoreQueryTest {

    private List<DynamicObject> bills;

    @BeforeEach
    void load() {
        Metadata.read(String.join("\n",
                "entity tq_org",
                "  field number text",
                "  field name text",
                "entity tq_card",
                "  field number text",
                "  field org basedata tq_org",
                "entity tq_bill",
                "  field billstatus text",
                "  field org basedata tq_org",
                "  field bizdate date",
                "  field ok boolean",
                "  entry detail_entry",
                "    field realcard basedata tq_card",
                "    field amount decimal",
                "    subentry sub_entry",
                "      field note text"), "test");
        Store.clear();
        bills = DataFile.load(String.join("\n",
                "row tq_org id=1 number=O1 name=\"Org one\"",
                "row tq_card id=21 number=C1 org=1",
                "row tq_card id=22 number=C2 org=1",
                "row tq_bill id=100 billstatus=C org=1 bizdate=2024-01-15 ok=true",
                "  entry detail_entry id=101 realcard=21 amount=1.5",
                "    subentry sub_entry id=111 note=x",
                "  entry detail_entry id=102 realcard=22 amount=2",
                "row tq_bill id=200 billstatus=A org=1 bizdate=2024-02-01",
                "bill tq_bill id=100 billstatus=B   # the stored bill, edited",
                "  entry detail_entry id=101 realcard=22"));
    }

    private static Set<Long> ids(DynamicObjectCollection rows, String key) {
        return rows.stream().map(r -> r.getLong(key)).collect(Collectors.toSet());
    }

    @Test
    void pathsThroughReferencesAndEntries() {
        DynamicObjectCollection rows = QueryServiceHelper.query("tq_bill",
                "id, org, org.name orgname, detail_entry.realcard, detail_entry.realcard.number, detail_entry",
                new QFilter[]{new QFilter("org.id", "=", 1L)});
        // one row per entry row; the bill without entries gives one row with empty entry fields
        assertEquals(3, rows.size());
        assertEquals(1L, rows.get(0).getLong("org"));
        assertEquals("Org one", rows.get(0).getString("orgname"));
        assertEquals(Set.of(21L, 22L, 0L), ids(rows, "detail_entry.realcard"));
        assertEquals(Set.of(101L, 102L, 0L), ids(rows, "detail_entry"));
        // a filter on an entry field keeps only the matching entry rows (case ignored)
        rows = QueryServiceHelper.query("tq_bill", "DETAIL_ENTRY.realcard.number",
                new QFilter("detail_entry.realcard.number", "=", "C2").toArray());
        assertEquals(1, rows.size());
        assertEquals("C2", rows.get(0).getString("DETAIL_ENTRY.realcard.number"));
        // header fields only: one row per bill whose entries match
        assertEquals(1, QueryServiceHelper.query("tq_bill", "id",
                new QFilter[]{new QFilter("detail_entry.sub_entry.note", "=", "x")}).size());
        assertTrue(QueryServiceHelper.exists("tq_bill", new QFilter("org_id", "in", 1L).toArray()));
        // a loaded bill reads through references; a change stays out of the store until saved
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(100L, "tq_bill");
        assertTrue(bill.getDataEntityState().getFromDatabase());
        assertEquals("Org one", bill.getDynamicObject("org").getString("name"));
        assertEquals(1L, bill.getLong("org_id"));
        DynamicObject entry = bill.getDynamicObjectCollection("detail_entry").get(1);
        assertEquals("C1", bill.getDynamicObjectCollection("detail_entry").get(0).getString("realcard.number"));
        assertEquals(1L, entry.getDynamicObject("realcard").getLong("org.id"));
        bill.set("org_id", 0L);
        assertNull(bill.getDynamicObject("org"));
        assertEquals(1L, BusinessDataServiceHelper.loadSingle(100L, "tq_bill").getLong("org.id"));
        entry.set("realcard", 21L);
        bill.getDynamicObjectCollection("detail_entry").addNew().set("realcard", 22L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObjectCollection saved = BusinessDataServiceHelper.loadSingle(100L, "tq_bill").getDynamicObjectCollection("detail_entry");
        assertEquals(Arrays.asList(21L, 21L, 22L), saved.stream().map(r -> r.getLong("realcard_id")).collect(Collectors.toList()));
        assertTrue(saved.get(2).getLong("id") > Store.ID_BASE);
        assertEquals(3, saved.get(2).getInt("seq"));
        // the data file's bill is the stored bill edited: its changed properties are the differing fields
        DynamicObject edited = bills.get(0);
        assertTrue(edited.getDataEntityState().getFromDatabase());
        assertEquals(List.of("billstatus"), edited.getDataEntityState().getBizChangedProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.toList()));
        assertEquals(1, edited.getDynamicObjectCollection("detail_entry").size());
    }

    @Test
    void operatorsValuesAndPrecedence() {
        java.util.function.Function<QFilter, Set<Long>> ids = f -> ids(QueryServiceHelper.query("tq_bill", "id", f.toArray()), "id");
        assertEquals(Set.of(100L), ids.apply(new QFilter("billstatus", "=", BillStatus.C)));
        assertEquals(Set.of(200L), ids.apply(new QFilter("billstatus", "!=", "C")));
        assertEquals(Set.of(100L, 200L), ids.apply(new QFilter("billstatus", "in", new String[]{"A", "C"})));
        assertEquals(Set.of(200L), ids.apply(new QFilter("id", "not in", Set.of(100L))));
        assertEquals(Set.of(100L), ids.apply(new QFilter("ok", "=", "1")));
        assertEquals(Set.of(200L), ids.apply(new QFilter("ok", "=", Boolean.FALSE)));
        assertEquals(Set.of(200L), ids.apply(new QFilter("bizdate", ">", Values.toDate("2024-01-15"))));
        assertEquals(Set.of(100L), ids.apply(new QFilter("bizdate", "<=", "2024-01-15")));
        assertEquals(Set.of(100L), ids.apply(new QFilter("detail_entry.amount", ">=", 2)));
        // AND before OR: (A and id=100) or (C and id=100) matches 100 only
        assertEquals(Set.of(100L), ids.apply(new QFilter("billstatus", "=", "A").and(new QFilter("id", "=", 100L))
                .or(new QFilter("billstatus", "=", "C").and("id", "=", 100L))));
        // and() changes the filter itself
        QFilter f = new QFilter("org", "=", 1L);
        f.and("billstatus", "=", "A");
        assertEquals(Set.of(200L), ids.apply(f));
        assertFalse(QueryServiceHelper.exists("tq_bill", new QFilter("id", "in", List.of()).toArray()));
        assertEquals(Set.of(100L, 200L), ids.apply(new QFilter("id", ">", 0L)));
        assertEquals(2, QueryServiceHelper.query("tq_bill", "id", new QFilter[0], "bizdate DESC").size());
        assertEquals(200L, QueryServiceHelper.query("tq_bill", "id", new QFilter[0], "bizdate DESC").get(0).getLong("id"));
    }
}
