// Stand-in for the platform (kd.bos): the bills of a convert, grouped by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> extDataEntityMap = new LinkedHashMap<>();

    public void add(String entityKey, List<ExtendedDataEntity> dataEntities) {
        extDataEntityMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(dataEntities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return extDataEntityMap.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }
}
