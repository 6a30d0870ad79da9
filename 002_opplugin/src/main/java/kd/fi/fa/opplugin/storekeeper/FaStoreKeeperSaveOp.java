/*
 * Validates storekeeper settings on save. It reports an error when another enabled setting exists
 * for the same asset organization. When the "dimension" field is set, it also reports entry rows
 * that repeat a dimension combination. initEntryDimList turns each storekeeperentry row into
 * "index_value" tokens for the configured dimensions, using isBasedata and isMulBasedata to read
 * each field by its kind. check compares each row only with rows it has already accepted, and
 * containRelation decides whether two rows overlap in every dimension.
 */
package kd.fi.fa.opplugin.storekeeper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 库管员设置，保存时
 */
public class FaStoreKeeperSaveOp extends AbstractOperationServicePlugIn {
    /**
     * containRelation returns only STATUS_CONTAIN or STATUS_UNCONTAIN. check treats any value
     * other than STATUS_UNCONTAIN as a duplicate.
     */
    private static final int STATUS_EQUAL = 0;

    private static final int STATUS_CONTAIN = 1;

    private static final int STATUS_BECONTAINED = 2;

    private static final int STATUS_UNCONTAIN = -1;

    /**
     * 校验资产组织是否已存在其他启用的库管员设置，以及分录中是否存在重复的维度组合
     *
     * @param e:操作事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject storeKeeperObj = dataEntity.getDataEntity();

                    //查询同一资产组织下其他已启用的库管员设置
                    QFilter qFilter = new QFilter("enable", "=", "1");
                    // The conflict search is limited to enabled settings of the same organization
                    // id, and it runs whatever the enable state of the setting being saved.
                    qFilter.and("org", "=", storeKeeperObj.getDynamicObject("org").getLong("id"));


                    // The setting's own id is excluded, so re-saving an enabled setting does not
                    // conflict with itself.
                    qFilter.and("id", "!=", storeKeeperObj.getLong("id"));

                    DynamicObject existKeeper = QueryServiceHelper
                            .queryOne("fa_storekeeper", "id", qFilter.toArray());

                    String errMsg;
                    // An organization conflict adds an error but does not stop the loop; the entry
                    // duplicate check below still runs for the same bill.
                    if (existKeeper != null) {
                        String orgName = storeKeeperObj.getDynamicObject("org").getString("name");
                        errMsg = String.format(ResManager.loadKDString("资产组织\"%s\"已设置库管员，请直接修改。"
                                , "FaStoreKeeperSaveOp_0", "fi-fa-opplugin", new Object[0]), orgName);

                        this.addErrorMessage(dataEntity, errMsg);
                    }


                    DynamicObjectCollection entry = storeKeeperObj.getDynamicObjectCollection("storekeeperentry");
                    //库管员分录维度集合
                    String dimensionValue = storeKeeperObj.getString("dimension");

                    //未设置维度时不校验分录重复
                    if (StringUtils.isEmpty(dimensionValue)) {
                        continue;
                    }
                    // The comma-separated list keeps element 0, but initEntryDimList starts at
                    // index 1 and check is given size minus 1. So with "d0,d1,d2", only d1 and d2
                    // are compared, as dimensions 1 and 2.
                    List<String> dimensionList = Arrays.asList(dimensionValue.split(","));
                    // 先遍历分录获取各行的维度标识，每行为"维度序号_值"的列表
                    List<List<String>> entryDimList = new ArrayList<>(entry.size());
                    initEntryDimList(entryDimList, entry, dimensionList);

                    List<List<String>> checkedList = new ArrayList<>();
                    // indexMap maps a 1-based position in checkedList to the 1-based entry row
                    // number. errorIndex holds the same kind of position, so indexMap turns it
                    // back into the earlier row. For example, if rows 1 and 3 are accepted and row
                    // 2 is rejected, the map is {1:1, 2:3}; a row 4 that matches checkedList item
                    // 2 is reported as "row 3, row 4".
                    Map<Integer, Integer> indexMap = new HashMap<>();
                    AtomicInteger errorIndex = new AtomicInteger(0);


                    for (int i = 0; i < entryDimList.size(); i++) {
                        List<String> currentRow = entryDimList.get(i);

                        //执行逐行校验
                        if (FaStoreKeeperSaveOp.this.check(checkedList, currentRow, errorIndex, dimensionList.size() - 1)) {
                            // 校验通过
                            indexMap.put(checkedList.size(), i + 1);
                        } else {
                            errMsg = String.format(ResManager.loadKDString("第%1$s行、第%2$s行存在重复的库房管理维度组合，请删除重复数据。"
                                    , "FaStoreKeeperSaveOp_1", "fi-fa-opplugin", new Object[0])
                                    , indexMap.get(errorIndex.get()), i + 1);
                            addErrorMessage(dataEntity, errMsg);
                        }
                    }

                }
            }
        });
    }

    /**
     * For a basedata field, the row gets the referenced id, or no token when the field is empty.
     * For a multi-basedata field, it gets one token per selected item's fbasedataid id. For any
     * other field, it gets the toString of the value. Every token is prefixed with the dimension
     * index, such as "2_1001", so equal values in different dimensions never match. A row with an
     * empty basedata or multi-select field has no token for that dimension and can never be
     * flagged as a duplicate.
     */
    private void initEntryDimList(List<List<String>> entryDimList, DynamicObjectCollection entry, List<String> dimensionList) {
        for (DynamicObject entryItem : entry) {
            List<String> dimList = new ArrayList<>(5);
            //从索引1开始
            for (int i = 1; i < dimensionList.size(); i++) {
                String dimension = dimensionList.get(i);
                if (isBasedata(dimension)) {
                    DynamicObject dimensionDynamicObj = entryItem.getDynamicObject(dimension);
                    if (dimensionDynamicObj != null) {
                        // 维度序号与字段值
                        dimList.add(i + "_" + dimensionDynamicObj.getString("id"));
                    }

                } else if (isMulBasedata(dimension)) {
                    DynamicObjectCollection dimensionCollection = entryItem.getDynamicObjectCollection(dimension);
                    for (DynamicObject dimensionItem : dimensionCollection) {
                        // 维度序号与字段值

                        dimList.add(i + "_" + dimensionItem.getDynamicObject("fbasedataid").getString("id"));
                    }
                } else {
                    // 普通字段，取字段值
                    dimList.add(i + "_" + entryItem.get(dimension).toString());
                }

            }

            entryDimList.add(dimList);

        }
    }

    /**
     * @param checkedList  已校验通过的行，每行为"维度序号_值"的列表
     * @param currentRow   当前校验行,格式同上
     * @param errorIndex   校验报错时返回重复行在checkedList中的序号（从1开始）
     * @param configLength 需要比较的维度数量
     * @return true校验通过
     */
    private boolean check(List<List<String>> checkedList, List<String> currentRow, AtomicInteger errorIndex, int configLength) {
        // The first row has nothing to compare against and is accepted at once.
        if (checkedList.isEmpty()) {
            checkedList.add(currentRow);
            return true;
        }

        // errorIndex is set to the 1-based position of the first accepted row that fully overlaps
        // the current one.
        for (int i = 0; i < checkedList.size(); i++) {
            List<String> currentCheckItem = checkedList.get(i);

            // 循环校验，并根据返回结果，设置整个为真或者假
            int containStatus = containRelation(currentCheckItem, currentRow, configLength);
            if (containStatus != STATUS_UNCONTAIN) {
                errorIndex.set(i + 1);
                return false;
            }
        }
        checkedList.add(currentRow);
        return true;

    }

    /**
     * 判断元素间的关系和不相干
     *
     * @param checkedRow     已校验通过的行
     * @param currentRow     当前校验行
     * @param dimesnionCount 维度的总数，也就是本application中需要判断维度的总数
     * @return 每个维度都有相同值时返回STATUS_CONTAIN，否则返回STATUS_UNCONTAIN
     */
    private int containRelation(List<String> checkedRow, List<String> currentRow, int dimesnionCount) {
        // result[k] becomes 1 when dimension k+1 has at least one token shared by both rows. The
        // dimension number is read from the token's first character, so this reading covers
        // dimensions 1 to 9. For example, rows {1_10, 2_20, 2_21} and {1_10, 2_21} with 2
        // dimensions give [1,1], so the result is STATUS_CONTAIN; sharing one multi-select value
        // is enough for that dimension.
        int[] result = new int[dimesnionCount];

        for (String str : currentRow) {
            if (checkedRow.contains(str)) {
                result[Integer.parseInt(str.substring(0, 1)) - 1] = 1;
            }
        }

        int containCount = 0;
        for (int i = 0; i < dimesnionCount; i++) {
            containCount += result[i];
        }

        // 总纬数量等于计算出来的维度的值，重复项存在
        if (containCount < dimesnionCount) {
            return STATUS_UNCONTAIN;
        }

        return STATUS_CONTAIN;

    }


    /**
     * 判断属性是否为多基础属性
     *
     * @param propertyName 属性标识
     * @return true:是,false:不是
     */
    public static Boolean isMulBasedata(String propertyName) {
        // 获取实体元数据
        MainEntityType storeKeeperEntityType = EntityMetadataCache.getDataEntityType("fa_storekeeper");
        // 获取库管员实体的分录类型
        IDataEntityType entryType = ((EntryProp) storeKeeperEntityType.getProperty(
                "storekeeperentry")).getItemType();

        // Entity metadata is looked up on every call, once per dimension per row. A name whose
        // property is not a MulBasedataProp, including a null lookup result, gives false.
        DataEntityPropertyCollection propertys = entryType.getProperties();
        IDataEntityProperty property = propertys.get(propertyName);

        //判断属性为多基础
        return property instanceof MulBasedataProp;
    }

    /**
     * 判断属性是否为单基础属性
     *
     * @param propertyName 属性标识
     * @return true:是，false：不是
     */
    public static Boolean isBasedata(String propertyName) {
        // 获取实体元数据
        MainEntityType storeKeeperEntityType = EntityMetadataCache.getDataEntityType("fa_storekeeper");
        // 获取库管员实体的分录类型
        IDataEntityType entryType = ((EntryProp) storeKeeperEntityType.getProperty(
                "storekeeperentry")).getItemType();

        // Checked before isMulBasedata in initEntryDimList. A property that is not a BasedataProp,
        // including null, falls through to the next kind.
        DataEntityPropertyCollection propertys = entryType.getProperties();
        IDataEntityProperty property = propertys.get(propertyName);

        //判断属性为单基础
        return property instanceof BasedataProp;
    }

}
