package kd.fi.fa.business.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 变更项目（fa_change_item）常量。变更单字段分录的 field 存放 “卡片实体.字段”，如 fa_card_fin.originalval。
 */
public class FaChangeItem {

    /**
     * 影响折旧计算起点的预置变更项目：原值、累计折旧、减值准备、预计净残值、预计使用期间数、已折旧期间数、
     * 折旧方法、开始使用日期、使用状态。
     */
    public static final List<String> SYS_INIT_DEPRE_ITEM = Collections.unmodifiableList(Arrays.asList(
            "fa_card_fin.originalval",
            "fa_card_fin.accumdepre",
            "fa_card_fin.decval",
            "fa_card_fin.preresidualval",
            "fa_card_fin.preusingamount",
            "fa_card_fin.depredamount",
            "fa_card_fin.depremethod",
            "fa_card_real.realaccountdate",
            "fa_card_real.usestatus"));
}
