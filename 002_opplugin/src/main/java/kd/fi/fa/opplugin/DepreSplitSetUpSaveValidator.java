/*
 * Validates saving or submitting depreciation split setup records in several passes over the same
 * data entities. First it loads the asset books in status "C" for every creating organization, and
 * flags each record whose organization and depreciation use pair has no such book. Next it rereads
 * the stored status of records that already exist and rejects edits unless that status is "A".
 * Last, each record's dimension types go through checkAssTypes, and its allocation entries are
 * checked for percentage, dimension values, department attribute and duplicates, with percentages
 * required to total exactly 100.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.common.util.Fa;

/**
 * 保存校验器：验证提交或者保存按钮。
 */
public class DepreSplitSetUpSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Collects the distinct creating-organization ids first, so the asset book query runs once
        // for the whole batch instead of once per record.
        Set<Long> orgIds = Arrays.stream(this.dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(Objects::nonNull)
                .map(v -> v.getLong(Fa.id("createorg")))
                .collect(Collectors.toSet());
        QFilter qFilter = new QFilter(Fa.id("org"), "in", orgIds)
                .and("status", "=", "C");
        // Keys have the form "org_depreuse", so org 10 with depreciation use 2 gives "10_2". The
        // loop below builds the same key from each record, so a record passes only if a status "C"
        // book matches both ids.
        Set<String> enableBooks = QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "depreuse"), qFilter.toArray())
                .stream().map(v -> v.getLong("org") + "_" + v.getLong("depreuse"))
                .collect(Collectors.toSet());
        Set<Long> updateIds = new HashSet<Long>(10);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject setup = dataEntity.getDataEntity();
            // Only records loaded from the database have a stored status to compare against; new
            // records are left out of the status check.
            if (setup.getDataEntityState().getFromDatabase()) {
                updateIds.add(setup.getLong("id"));
            }
            //资产账簿初始化未结束时不允许保存
            long orgId = setup.getLong(Fa.id("createorg"));
            long depreUseId = setup.getLong(Fa.id("depreuse"));
            if (!enableBooks.contains(orgId + "_" + depreUseId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("资产账簿初始化未结束，不允许对资产业务进行处理。", "DepreSplitSetUpSaveValidator_8", "fi-fa-opplugin", new Object[0]));
            }
        }

        // The query is skipped entirely when every record is new, which avoids an IN filter over
        // an empty set.
        if (updateIds.size() > 0) {
            DynamicObjectCollection dbDatas = QueryServiceHelper.query("fa_depresplitsetup",
                    "id,status",
                    new QFilter[]{new QFilter("id", "in", updateIds)});
            Map<Long, DynamicObject> dbDataMap = dbDatas.stream()
                    .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject setup = dataEntity.getDataEntity();
                if (setup.getDataEntityState().getFromDatabase()) {
                    Long id = setup.getLong("id");
                    DynamicObject oldData = dbDataMap.get(id);
                    // A record marked as coming from the database but not found by the query gets
                    // no status error here.
                    if (oldData != null) {
                        String status = oldData.getString("status");
                        if (!"A".equals(status)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("暂存状态下的单据才允许修改", "DepreSplitSetUpSaveValidator_0", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }


        // compareTo below ignores scale, so a total of 100.00 matches this value.
        BigDecimal hundred = new BigDecimal("100");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject setup = dataEntity.getDataEntity();
            DynamicObjectCollection asstypes = setup.getDynamicObjectCollection("asstypes");
            // checkAssTypes throws instead of adding a message, so the first record with a
            // duplicated value source stops validation for the whole batch.
            checkAssTypes(asstypes);
            // A record whose id is 0 gets only the dimension-type check; the entry checks below
            // are skipped for it.
            if (setup.getLong("id") == 0) {
                continue;
            }


            // When several records are submitted, the entry checks are skipped for every one of
            // them. When there is a single record, the entry metadata is inspected first.
            if (dataEntities.length > 1 && "submit".equals(this.getOperateType())) {
                continue;
            } else if (dataEntities.length == 1) {
                //单条数据时，若分录中缺少assid属性则重新加载
                EntryProp assEntryProp = (EntryProp) setup.getDynamicObjectType().getProperty("assentry");
                SubEntryProp assSubEntryProp = (SubEntryProp) assEntryProp.getDynamicCollectionItemPropertyType().getProperty("asssubentry");
                DynamicProperty assidProp = assSubEntryProp.getDynamicCollectionItemPropertyType().getProperty("assid");
                // If the loaded entity type has no assid field on the sub-entry, the record is
                // reloaded by primary key so that the assid reads below can find the field.
                if (assidProp == null) {
                    //重新加载setup，用于更新其中的分录
                    setup = BusinessDataServiceHelper.loadSingle(setup.getPkValue(), this.getEntityKey());
                }
            }


            //读取分摊分录
            DynamicObjectCollection assEntries = setup.getDynamicObjectCollection("assentry");
            //分摊比例之和
            BigDecimal total = BigDecimal.ZERO;
            // Holds the dimension-combination keys already seen in this record, so duplicates
            // across its entries can be detected.
            Set<String> assTotalKeySet = new HashSet<>();
            DynamicObject org = setup.getDynamicObject("createorg");
            DynamicObject realCard = setup.getDynamicObject("realcard");
            // Asset unit of the real card; it is used together with the creating org to check each
            // administrative department value.
            DynamicObject assetUnit = realCard.getDynamicObject("assetunit");
            for (DynamicObject assentry : assEntries) {
                //大于0
                if (assentry.getBigDecimal("percent").compareTo(BigDecimal.ZERO) <= 0) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("分摊比例必须大于0", "DepreSplitSetUpSaveValidator_1",
                                    "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                    // Breaking here stops the checks on this record's remaining entries. The total
                    // then covers only the earlier entries, so the sum check below normally fails
                    // too.
                    break;
                }
                //累计比例之和
                total = total.add(assentry.getBigDecimal("percent"));
                DynamicObjectCollection assSubEntries =
                        assentry.getDynamicObjectCollection("asssubentry");
                // Joins the department attribute id and the assinfo text. For example, orgduty id
                // 7 with assinfo "A" gives "orgduty|7;A", and two entries with the same key are
                // reported as duplicates.
                String totalKey = "orgduty|" + assentry.get("orgduty.id") + ";" + assentry.getString("assinfo");
                // Having fewer sub-entries than dimension types means at least one dimension has
                // no value; the entry loop stops at the first such entry.
                if (assSubEntries.size() < asstypes.size()) {
                    //分摊维度不能为空
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("分摊维度值不允许为空。",
                                    "DepreSplitSetUpSaveValidator_2",
                                    "fi-fa-opplugin", new Object[0]),
                            ErrorLevel.Error);
                    break;
                } else {
                    //组织职能类型以外的维度值不能为空
                    for (DynamicObject subEntry : assSubEntries) {

                        // Org duty dimension values may be zero. Any other dimension with assid 0
                        // is reported and ends the sub-entry loop, but the outer entry loop keeps
                        // going.
                        if (!"bos_org_duty".equalsIgnoreCase(subEntry.getString("asstype")) && subEntry.getLong("assid") == 0) {
                            this.addMessage(dataEntity,
                                    ResManager.loadKDString("分摊维度值不允许为空。",
                                            "DepreSplitSetUpSaveValidator_2",
                                            "fi-fa-opplugin", new Object[0]),
                                    ErrorLevel.Error);
                            break;
                        } else {
                            // An administrative-org value is the use department, and it must fall
                            // within the range allowed for the creating org and the card's asset
                            // unit.
                            if ("bos_adminorg".equalsIgnoreCase(subEntry.getString("asstype"))) {
                                Long useDept = subEntry.getLong("assid");
                                boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, useDept);
                                if (!checkResult) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产：%s使用部门不在当前资产组织的可用范围之内", "DepreSplitSetUpSaveValidator_3", "fi-fa-opplugin", new Object[0]), realCard.get("number")));
                                }
                            }
                        }

                    }
                }
                // This check runs separately from the dimension checks, so one entry can produce
                // both messages.
                if (assentry.getDynamicObject("orgduty") == null) {
                    //部门属性必录
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("部门属性必录",
                                    "DepreSplitSetUpSaveValidator_4",
                                    "fi-fa-opplugin", new Object[0]),
                            ErrorLevel.Error);
                }

                //多行数据中分摊维度组合相同，给出提示：分摊维度组合重复
                if (assTotalKeySet.contains(totalKey)) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("多个分摊比例的“分摊维度组合”重复。",
                                    "DepreSplitSetUpSaveValidator_5",
                                    "fi-fa-opplugin", new Object[0]),
                            ErrorLevel.Error);
                } else {
                    assTotalKeySet.add(totalKey);
                }

            }
            // Example: entries of 60 and 40 sum to 100 and pass; entries of 60 and 30 sum to 90
            // and raise this message.
            if (total.compareTo(hundred) != 0) {
                //分摊比例之和不等于100%
                this.addMessage(dataEntity,
                        ResManager.loadKDString("分摊比例之和不等于100%。",
                                "DepreSplitSetUpSaveValidator_6",
                                "fi-fa-opplugin", new Object[0]),
                        ErrorLevel.Error);
            }
        }
    }

    /**
     * Reports dimension types whose values come from the same source, keyed by value type plus
     * source. Value type "1" uses the value source number, "2" uses the assistant type id, and any
     * other type is keyed by the type alone.
     */
    private void checkAssTypes(DynamicObjectCollection asstypes) {
        //校验核算维度是否存在多个值来源相同的情况
        List<String> errList = new ArrayList<>(5);
        Map<String, String> existsEntities = new HashMap<>(5);
        for (DynamicObject asstype : asstypes) {
            DynamicObject entityObject = (DynamicObject) asstype.get("fbasedataid");
            String fbdtype = entityObject.getString("valuetype");
            String astName = entityObject.getString("name");
            String sourceNumber = "";
            if ("1".equals(fbdtype)) {
                sourceNumber = entityObject.getString("valuesource.number");
            } else if ("2".equals(fbdtype)) {
                sourceNumber = entityObject.getString("assistanttype.id");
            }
            // Example: two types that both have value type "1" and source number "X" share the key
            // "1X", so both of their names go into the error list.
            String mapKey = fbdtype + sourceNumber;
            if (existsEntities.containsKey(mapKey)) {
                // Adds the current name and the name first stored for that key; a third duplicate
                // repeats the first name in the list.
                errList.add(astName);
                errList.add(existsEntities.get(mapKey));
                continue;
            } else {
                existsEntities.put(mapKey, astName);
            }
        }
        if (errList.size() > 0) {
            // Thrown only after every type has been examined, with all collected names joined by
            // commas.
            throw new KDBizException(String.format(ResManager.loadKDString("存在相同值来源的核算维度值，[%s]", "DepreSplitSetUpSaveValidator_7", "fi-fa-opplugin", new Object[0]), String.join(",", errList)));
        }
    }

}
