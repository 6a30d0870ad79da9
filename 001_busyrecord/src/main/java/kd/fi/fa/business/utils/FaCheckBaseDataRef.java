/*
 * Finds which of the given base data records are still referenced elsewhere, for delete checks.
 * Reference fields are read lazily, once, from every fa-entities.txt on the class path into a
 * shared list. checkRef filters them by target entity, ignored entities and two fixed exclusions.
 * It then queries each remaining entity for rows whose field holds one of the ids and keeps the
 * first message for each record number. The result keeps the order in which references were found.
 */
package kd.fi.fa.business.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 基础资料引用检查：在业务数据中查找引用了指定资料的单据。引用关系取自实体元数据（fa-entities.txt）中
 * 指向该资料的基础资料和多选基础资料字段，含分录、子分录上的字段。
 */
public class FaCheckBaseDataRef {

    /**
     * 操作参数：检查时忽略的引用实体，逗号分隔
     */
    public static final String IGNORE_REF_ENTITY_IDS = "ignorerefentityids";

    /**
     * getResources collects every copy of this file on the class path, so several modules can each
     * add fields.
     */
    private static final String METADATA = "fa-entities.txt";

    /**
     * An entityKey ending with this suffix also matches references to the name without it, so
     * "x_base" also covers "x".
     */
    private static final String BASE_SUFFIX = "_base";

    /**
     * 按资料（“xx_base”）检查时不算引用的组成部分：实物卡片的财务卡片与卡片一同维护、一同删除
     */
    private static final Map<String, String> BASE_OWN_PARTS = Collections.singletonMap("fa_card_real_base", "fa_card_fin");

    /**
     * 记录单据自身生成的资料的字段：拆分单审核生成拆分后的实物卡片，拆分单对它们的引用不算引用
     */
    private static final Set<String> MADE_BY_BILL = Collections.singleton("fa_assetsplitbill.assetsplitentry.subassetsplitentry.aft_realcard");

    /**
     * Filled once by getRefFields; volatile so that the double-checked lazy init publishes the
     * complete list to other threads.
     */
    private static volatile List<RefField> refFields;

    /**
     * 检查资料是否被引用。
     *
     * @param entityKey  被引用的资料标识；“xx_base”同时代表以它为基础的“xx”
     * @param option     操作参数，可含 ignorerefentityids
     * @param idToNumber 资料id -> 编码
     * @return 被引用资料的编码 -> 引用提示（每个资料取找到的第一个引用）
     */
    public static Map<String, String> checkRef(String entityKey, OperateOption option, Map<Object, String> idToNumber) {
        Map<String, String> result = new LinkedHashMap<>(idToNumber.size());
        if (idToNumber.isEmpty()) {
            return result;
        }
        // "fa_card_real_base" targets both itself and "fa_card_real".
        Set<String> targets = new HashSet<>(2);
        targets.add(entityKey);
        if (entityKey.endsWith(BASE_SUFFIX)) {
            targets.add(entityKey.substring(0, entityKey.length() - BASE_SUFFIX.length()));
        }
        Set<String> ignored = new HashSet<>(8);
        // A null option or a missing variable means nothing is ignored; parts are trimmed, so "a,
        // b" ignores both "a" and "b".
        if (option != null && option.containsVariable(IGNORE_REF_ENTITY_IDS)) {
            String ignoreIds = option.getVariableValue(IGNORE_REF_ENTITY_IDS);
            if (StringUtils.isNotEmpty(ignoreIds)) {
                for (String ignoreId : ignoreIds.split(",")) {
                    ignored.add(ignoreId.trim());
                }
            }
        }
        Map<Long, String> id2Number = new HashMap<>(idToNumber.size());
        for (Map.Entry<Object, String> entry : idToNumber.entrySet()) {
            // Keys may be of any type; parsing their text makes them comparable with row.getLong.
            // A non-numeric key throws NumberFormatException.
            id2Number.put(Long.parseLong(String.valueOf(entry.getKey())), entry.getValue());
        }
        for (RefField refField : getRefFields()) {
            // Skips fields that point elsewhere, fields on ignored entities, the own-part entity
            // for this key (fa_card_fin when checking fa_card_real_base), and the split bill field
            // that the bill itself fills.
            if (!targets.contains(refField.refEntity) || ignored.contains(refField.entity)
                    || refField.entity.equals(BASE_OWN_PARTS.get(entityKey))
                    || MADE_BY_BILL.contains(Fa.dot(refField.entity, refField.path))) {
                continue;
            }
            // Multi-select fields keep their ids in a sub-collection, so the id column is
            // path.fbasedataid.
            String idPath = refField.multiple ? Fa.dot(refField.path, "fbasedataid") : refField.path;
            DynamicObjectCollection rows = QueryServiceHelper.query(refField.entity, Fa.comma("id", idPath),
                    new QFilter[]{new QFilter(idPath, "in", id2Number.keySet())});
            for (DynamicObject row : rows) {
                long refId = row.getLong(idPath);
                // 资料自身对自己的引用不算
                if (targets.contains(refField.entity) && row.getLong("id") == refId) {
                    continue;
                }
                String number = id2Number.get(refId);
                // The first reference for each number wins; later fields and rows do not replace
                // its message.
                if (number != null && !result.containsKey(number)) {
                    result.put(number, String.format(ResManager.loadKDString("存在引用不能被删除：[%1$s]的字段[%2$s]引用了此资料数据。",
                            "FaCheckBaseDataRef_0", "fi-fa-business", new Object[0]), refField.entityName, refField.fieldName));
                }
            }
        }
        return result;
    }

    private static List<RefField> getRefFields() {
        // The outer check avoids locking once the list is loaded; the inner check stops two racing
        // threads from both reading the files.
        if (refFields == null) {
            synchronized (FaCheckBaseDataRef.class) {
                if (refFields == null) {
                    refFields = readRefFields();
                }
            }
        }
        return refFields;
    }

    /**
     * 读出元数据中的基础资料字段：实体行“entity 标识 名称”，分录行“entry/subentry 标识”，
     * 字段行“field 标识 类型 [资料标识 [名称]]”，缩进表示层级。
     */
    private static List<RefField> readRefFields() {
        List<RefField> fields = new ArrayList<>(64);
        try {
            // Any IOException is rethrown unchecked before refFields is set, so the next call
            // reads the files again.
            for (URL url : Collections.list(FaCheckBaseDataRef.class.getClassLoader().getResources(METADATA))) {
                String text;
                try (InputStream in = url.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                String entity = null;
                String entityName = null;
                Deque<Object[]> entries = new ArrayDeque<>(4);
                for (String line : text.split("\\R")) {
                    // Text after # is ignored, and lines left blank are skipped.
                    int hash = line.indexOf('#');
                    String content = hash >= 0 ? line.substring(0, hash) : line;
                    if (content.trim().isEmpty()) {
                        continue;
                    }
                    // The indent is the number of leading whitespace characters; a tab and a space
                    // each count as one.
                    int indent = content.length() - content.stripLeading().length();
                    String[] words = content.trim().split("\\s+");
                    // Pops entries at the same or deeper indent, so the stack holds only the open
                    // parents of this line. With entry a at 2 and subentry b at 4, a field at 4
                    // pops b and gets the path "a.field".
                    while (!entries.isEmpty() && (int) entries.peekLast()[0] >= indent) {
                        entries.pollLast();
                    }
                    if ("entity".equals(words[0])) {
                        entity = words[1];
                        // The name is the rest of the line after the key, inner spaces kept;
                        // without one, the key is used as the name.
                        entityName = words.length > 2 ? content.trim().split("\\s+", 3)[2] : entity;
                        // A new entity clears the entry stack. Fields before the first entity line
                        // are ignored because entity is still null.
                        entries.clear();
                    } else if ("entry".equals(words[0]) || "subentry".equals(words[0])) {
                        entries.addLast(new Object[]{indent, words[1]});
                    } else if ("field".equals(words[0]) && entity != null && words.length > 3
                            && ("basedata".equals(words[2]) || "mulbasedata".equals(words[2]))) {
                        StringBuilder path = new StringBuilder();
                        for (Object[] entry : entries) {
                            path.append(entry[1]).append('.');
                        }
                        path.append(words[1]);
                        // The display name is the rest of the line after the fourth word; without
                        // one, the dotted path is used.
                        String fieldName = words.length > 4 ? content.trim().split("\\s+", 5)[4] : path.toString();
                        fields.add(new RefField(entity, entityName, fieldName, path.toString(), words[3], "mulbasedata".equals(words[2])));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fields;
    }

    /**
     * One reference field: the owning entity's key and display name, the field's display name, its
     * dotted path through entries, the referenced entity, and whether it is multi-select.
     */
    private static final class RefField {
        private final String entity;
        private final String entityName;
        private final String fieldName;
        private final String path;
        private final String refEntity;
        private final boolean multiple;

        private RefField(String entity, String entityName, String fieldName, String path, String refEntity, boolean multiple) {
            this.entity = entity;
            this.entityName = entityName;
            this.fieldName = fieldName;
            this.path = path;
            this.refEntity = refEntity;
            this.multiple = multiple;
        }
    }
}
