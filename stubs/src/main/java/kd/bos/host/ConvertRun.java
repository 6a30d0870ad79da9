// Stand-in for the platform (kd.bos): a convert (push) from source bills to new target bills, with the registered convert plug-ins.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * One new target bill per source bill. The field mapping is plain: each field (and entry, row by
 * row) of the source that the target has under the same name, except the fields that belong to
 * the source bill's own state (id, number, status, audit date). Then the plug-ins' three events.
 * The target bills are returned, not stored; each carries its source row as "ConvertSource".
 */
final class ConvertRun {

    private static final Set<String> OWN_STATE = Set.of("id", "billno", "billstatus", "auditdate");

    private ConvertRun() {
    }

    static DynamicObject[] run(String source, String target, List<DynamicObject> sourceRows) {
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        List<AbstractConvertPlugIn> plugIns = new ArrayList<>();
        for (String plugIn : Registry.classes("convert", source, target)) {
            AbstractConvertPlugIn p = Registry.create(plugIn, AbstractConvertPlugIn.class);
            p.initialize(srcType);
            plugIns.add(p);
        }
        Set<String> mapped = mapped(srcType, tgtType);
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(mapped);
        plugIns.forEach(p -> p.afterBuildQueryParemeter(query));

        List<ExtendedDataEntity> targets = new ArrayList<>();
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject bill = new DynamicObject(tgtType);
            copy(sourceRow, bill, mapped);
            ExtendedDataEntity e = new ExtendedDataEntity(bill, targets.size());
            e.putExtValue("ConvertSource", new ArrayList<>(List.of(sourceRow)));
            targets.add(e);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.add(target, targets);
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String field : query.getSrcFields()) {
            DynamicProperty p = srcType.getProperty(field);
            if (p != null) {
                fldProperties.put(field, p);
            }
        }
        AfterFieldMappingEventArgs fieldMapping = new AfterFieldMappingEventArgs(set, fldProperties);
        plugIns.forEach(p -> p.afterFieldMapping(fieldMapping));
        AfterConvertEventArgs convert = new AfterConvertEventArgs(set);
        plugIns.forEach(p -> p.afterConvert(convert));
        return targets.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    /** The fields of the source type that the target type has, less the source bill's own state. */
    private static Set<String> mapped(DynamicObjectType sourceType, DynamicObjectType targetType) {
        Set<String> fields = new LinkedHashSet<>();
        for (IDataEntityProperty p : sourceType.getProperties()) {
            String field = p.getName();
            if (!OWN_STATE.contains(field) && (targetType.isDynamic() || targetType.getProperty(field) != null)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** Copies the named fields; an entry's rows are copied with their same-named fields (no ids). */
    private static void copy(DynamicObject from, DynamicObject to, Set<String> fields) {
        for (String field : fields) {
            Object value = from.get(field);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(field);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copied = rows.addNew();
                    copy(row, copied, mapped(row.getDynamicObjectType(), copied.getDynamicObjectType()));
                }
            } else {
                to.set(field, value);
            }
        }
    }
}
