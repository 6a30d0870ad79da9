/*
 * Saves initial financial asset cards in several phases. Before the transaction, an imported batch
 * is linked to its initial real cards by org and number. A validator checks each card against its
 * real card, asset book, asset policy and depreciation figures. Inside the transaction, net values
 * are computed and the cards are marked audited; at its end, the linked real cards become ready,
 * the cards are copied per depreciation use, and BOTP links and asset card entries are updated.
 * Afterwards, on success the BOTP links are removed, and each entity's id is reset from the stored
 * card with the same book and number.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * Most overrides call super first and then add their own steps; endOperationTransaction does not
 * call super. The instance fields below are shared with the anonymous validator, so their caches
 * span every card of one operation.
 */
public class FaInitFinCardSaveOp extends FaAbstractFinCardOp {

    /**
     * Pattern used only to print dates inside the checkRealFinDate error messages, where a new
     * formatter is built per call.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Maps a depreciation system primary key to the long numbers of the asset categories in its
     * asset policy entries. finCardAssetValidate fills it on a miss, so later cards of the same
     * system skip the load.
     */
    private final Map<Object, List<String>> depresystemCache = new HashMap<>();
    /**
     * Looked up by asset category id in finCardAssetValidate before querying fa_assetcategory; a
     * hit skips the query.
     */
    private final Map<Object, DynamicObject> assetObjects = new HashMap<>();
    /**
     * Maps a period primary key to that period's begin date for getTypePeriodStartDate, so a found
     * period is read from bd_period once per plugin instance.
     */
    private final Map<Object, Date> enablePeriodMapCache = new HashMap<>();

    public FaInitFinCardSaveOp() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("realcard");
        fieldKeys.add(Fa.join(".", "realcard", "sourceflag"));
        fieldKeys.add("org");
        fieldKeys.add("depreuse");
        fieldKeys.add("number");
        fieldKeys.add("depreuse");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject fincard : dataEntities) {
            IObjWrapper objWrapper = new DynamicObjectWrapper(fincard);
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);
        }
        if ("save".equals(e.getOperationKey())) {
            // 更新初始化数据到已审核
            Stream.of(dataEntities).forEach(v -> v.set("billstatus", BillStatus.C));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> finCardIds = new ArrayList<>(dataEntities.length);
        // Key is a depreuse id and the value is the real card ids of this batch under it. For
        // example, cards on real cards 11 and 12 under depreuse 7 give {7: {11, 12}}, which
        // becomes one copyFinCards call for 7.
        Map<Long, Set<Long>> depreUseToRealMap = new HashMap<>(4);
        for (DynamicObject finCard : dataEntities) {
            long depreUseId = finCard.getLong(Fa.id("depreuse"));
            Set<Long> realCardIdSet = depreUseToRealMap.computeIfAbsent(depreUseId,
                    v -> new HashSet<>(dataEntities.length));
            long realCardId = finCard.getLong(Fa.id("realcard"));
            realCardIdSet.add(realCardId);
            finCardIds.add(finCard.getLong("id"));
        }

        // 将实物卡片状态更新为已准备
        String selectfields = "realcard.id,assetbook.id,depreuse.id,finaccountdate,accumdepre,decval,realcard.initialcard";
        // The stored rows of this batch are read back by id, and the real card ids are taken from
        // them.
        DynamicObjectCollection finCardPlainObjs = QueryServiceHelper.query("fa_card_fin", selectfields, new QFilter("id", "in", finCardIds).toArray());

        // 仍有未审核财务卡片的实物卡片不更新状态
        Set<Object> realCardPks = finCardPlainObjs.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());
        // A real card can carry financial cards under several depreuses, and any of them not in
        // status C keeps it out of the READY update. For example, if real card 11 has this batch's
        // card in C and another card in a different status, 11 is removed from realCardPks.
        final QFilter[] unAuditFilter = {new QFilter("realcard.id", "in", realCardPks), new QFilter("billstatus", "!=", BillStatus.C.toString())};
        final DynamicObjectCollection finCardUnAuditPlainObjs = QueryServiceHelper.query("fa_card_fin", "realcard.id", unAuditFilter);
        Set<Object> realCardNotReadyPks = finCardUnAuditPlainObjs.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());
        realCardPks.removeAll(realCardNotReadyPks);

        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(realCardPks.toArray(), BizStatusEnum.READY);

        // 拷贝已保存的初始化财务卡片
        IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
        for (Map.Entry<Long, Set<Long>> entry : depreUseToRealMap.entrySet()) {
            // One call per depreuse group, passing that group's real card ids as an Object array.
            fCardDao.copyFinCards(0, entry.getKey(), entry.getValue().toArray(), null, null, null);
        }

        // The same ids as finCardIds, boxed into an Object array for the BOTP utility.
        Object[] finCardIdArr = Stream.of(dataEntities).map(v -> v.getLong("id")).toArray();
        // 修复BOTP 数据.
        FaCardBotpUtil.repairBotp(finCardIdArr);

        // 更新资产卡片的财务分录
        FaAssetCardUtils.updateAssetCardFinEntry4FinSave(e.getDataEntities());

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (getOperationResult().isSuccess()) {
            // 删除初始化财务卡片的botp关联
            deleteBotp4InitFinCard(e.getDataEntities());
        }

        DynamicObject[] entities = e.getDataEntities();

        Object[] finCardIdArr = Stream.of(entities).map(v -> v.getLong("id")).toArray();

        // 按账簿和编码回填卡片ID
        DynamicObject[] newFinArr = BusinessDataServiceHelper.load(finCardIdArr, MetadataServiceHelper.getDataEntityType("fa_card_fin"));
        Map<String, Object> number2NewID = new HashMap<>(finCardIdArr.length, 1);
        for (DynamicObject newFin : newFinArr) {
            StringBuilder sb = new StringBuilder();
            sb.append(newFin.getString("assetbook.id")).append("_").append(newFin.getString("number"));
            number2NewID.put(sb.toString(), newFin.get("id"));
        }
        for (DynamicObject fin : entities) {
            StringBuilder sb = new StringBuilder();
            sb.append(fin.getString("assetbook.id")).append("_").append(fin.getString("number"));
            // When no stored card has the key, newId is null and the entity's id is set to null.
            Object newId = number2NewID.get(sb.toString());

            fin.set("id", newId);
        }
    }

    /**
     * 删除初始化财务卡片关联实物卡片botp关系
     */
    private void deleteBotp4InitFinCard(DynamicObject[] finCards) {
        // Passes the primary keys of the given cards to FaCardBotpUtil; the only caller is
        // afterExecuteOperationTransaction, after a successful result.
        Object[] finCardIdArr = Arrays.stream(finCards).map(DataEntityBase::getPkValue).toArray();
        FaCardBotpUtil.deleteBotp4InitFinCard(finCardIdArr);
    }

    /**
     * 检查实物卡片是否存在后续业务
     */
    private Optional<String> checkFutureBiz(DynamicObject realCard) {
        // Collects every real card sharing this card's masterid and asks FutureBizChecker for
        // later business, scoped to the card's org and REAL_FIN_CHG with the fin flag on. A
        // present message means such business exists. The validator's load includes masterid and
        // org, so both reads here have values.
        DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().query("id", new QFilter("masterid", "=", realCard.getLong("masterid")));
        Set<Object> realCardPkSet = Arrays.stream(realCards).map(v -> (Long) v.get("id")).collect(Collectors.toSet());
        Object orgId = realCard.get("org.id");
        FutureBizChecker futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, null, BusyTypeDetailEnum.REAL_FIN_CHG);
        futureBizChecker.setFromFin(true);
        return futureBizChecker.check();
    }

    /**
     * 检查财务卡片对应的实物卡片是否存在后续业务
     */
    private Optional<String> checkFinFutureBiz(DynamicObject finCard) {
        // Same set-up as checkFutureBiz, but it starts from the financial card. The org comes from
        // the financial card, and checkWhenun is called instead of check.
        DynamicObject realCard = finCard.getDynamicObject("realcard");
        // 通过实物卡片ID取得其masterid
        realCard = FaRealCardDaoFactory.getInstance().queryOne("masterid", realCard.getPkValue());
        DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().query("id", new QFilter("masterid", "=", realCard.getLong("masterid")));
        Set<Object> realCardPkSet = Arrays.stream(realCards).map(v -> (Long) v.get("id")).collect(Collectors.toSet());
        Object orgId = finCard.get("org.id");
        FutureBizChecker futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, null, BusyTypeDetailEnum.REAL_FIN_CHG);
        futureBizChecker.setFromFin(true);
        return futureBizChecker.checkWhenun();
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity's isimport flag decides for the whole batch. An empty batch passes
        // this test and runs the matching over empty sets.
        if (dataEntities.length > 0 && !dataEntities[0].getBoolean("isimport")) {
            // 不做处理，非批量导入初始化财务卡片
            return;
        }
        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
        Set<String> numbersFinSet = new HashSet<>(dataEntities.length);
        for (DynamicObject fincard : dataEntities) {
            orgIdSet.add(fincard.getLong("org_id"));
            numbersFinSet.add(fincard.getString("number"));
        }

        // Only real cards whose sourceflag is INITIAL or INITLEASECONTRACT can be matched.
        final DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number", "sourceflag", "realaccountdate", "billstatus"), new QFilter[]{
                new QFilter("org", "in", orgIdSet),
                new QFilter("number", "in", numbersFinSet),
                new QFilter("sourceflag", "in", new String[]{"INITIAL", "INITLEASECONTRACT"})});

        final Map<String, DynamicObject> realCardsMap = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            // The key is the org id, a dash and the number, so org 100 with number A001 gives
            // "100-A001". The financial card side builds the same shape from org_id, and a later
            // real card with an equal key replaces an earlier one.
            realCardsMap.put(realCard.getString("org") + "-" + realCard.getString("number"), realCard);
        }
        DynamicObject realCard;
        for (final DynamicObject finCard : dataEntities) {
            realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
            if (realCard != null) {
                final long realCardId = realCard.getLong("id");
                // Clears the realcard object and sets only its id. A card with no matching real
                // card keeps the real card it already had.
                finCard.set("realcard", null);
                finCard.set("realcard_id", realCardId);
                finCard.set("billno", realCard.getString("billno"));
                finCard.set("assetcat_id", realCard.getLong("assetcat"));
                finCard.set("depredept_id", realCard.getLong("headusedept"));
            }
        }
    }

    private Set getNumbers(ExtendedDataEntity[] dataEntities) {
        // Returns the distinct card numbers of the batch, used to prefetch existing initial cards
        // that carry the same numbers.
        return Arrays.stream(dataEntities).map(v -> v.getDataEntity().getString("number")).collect(Collectors.toSet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The operation name is passed to the addMessage calls that take a title.
                String operationName = getValidateContext().getOperateName();
                if ("save".equals(getOperateKey())) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    if (dataEntities.length < 1) {
                        return;
                    }
                    // FIN CARD ASSET BOOK CHECK BEFORE VALIDATE
                    checkAssetBookEnable(dataEntities);

                    Set<String> numbers = getNumbers(dataEntities);
                    //Query all relative fincard data
                    QFilter[] filters = {new QFilter("bizperiod", "=", 0L), new QFilter("number", "in", numbers)};
                    DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin", "depreuse,number", filters);
                    Map<Object, Set<String>> depreuse_numbers = new HashMap<>();
                    for (DynamicObject fincard : fincards) {
                        Object key = fincard.get("depreuse");
                        if (!depreuse_numbers.containsKey(key)) {
                            depreuse_numbers.put(key, new HashSet<>());
                        }
                        Set<String> value = depreuse_numbers.get(key);
                        value.add(fincard.getString("number"));
                    }

                    Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
                    Set<String> numbersFinSet = new HashSet<>(dataEntities.length);
                    Set<Long> depreuseIdSet = new HashSet<>(dataEntities.length);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject fincard = dataEntity.getDataEntity();
                        long depreuseId = fincard.getLong("depreuse_id");

                        String number = fincard.getString("number");

                        // The precision check runs first for every card, and a non-empty returned
                        // string is itself the error message.
                        String chResult = FaFinValidatorUtils.checkFinAmountPrecision(dataEntity);
                        if (chResult != null && chResult.length() > 0) {
                            addMessage(dataEntity, chResult, ErrorLevel.Error);
                        }
                        //真正在db中的找出来的实体说明 状态是已存在
                        boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
                        // Only new cards, not loaded from the database, are compared with stored
                        // numbers. A stored card being saved again would otherwise match its own
                        // row in the query result.
                        if (!fromDatabase) {
                            Set<String> numberSet = depreuse_numbers.get(depreuseId);
                            if(depreuse_numbers.containsKey(depreuseId) && numberSet.contains(number)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("\u540c\u4e00\u6298\u65e7\u7528\u9014\u4e0b\uff0c\u8d22\u52a1\u5361\u7247\u7f16\u7801\u5df2\u5b58\u5728\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u5bfc\u5165", "FaInitFinCardSaveOp_0", "fi-fa-opplugin", new Object[0]));
                            }
                        }
                        orgIdSet.add(fincard.getLong("org_id"));
                        numbersFinSet.add(number);
                        depreuseIdSet.add(depreuseId);

                        // The number is added after its check, so a second new card in this batch
                        // with the same depreuse and number is reported too. For example, with two
                        // new A001 cards under depreuse 7, the first passes and adds A001, and the
                        // second finds it.
                        final Set numberSet = depreuse_numbers.computeIfAbsent(depreuseId, k -> new HashSet<String>(4));
                        numberSet.add(number);

                    }
                    // Unlike the lookup in beforeExecuteOperationTransaction, this one also loads
                    // masterid, which checkFutureBiz reads. It returns full objects that are then
                    // set as each card's realcard value.
                    final DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real",
                            String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number", "masterid", "sourceflag", "realaccountdate", "billstatus"), new QFilter[]{
                                    new QFilter("org", "in", orgIdSet),
                                    new QFilter("number", "in", numbersFinSet),
                                    new QFilter("sourceflag", "in", new String[]{"INITIAL", "INITLEASECONTRACT"})});

                    final Set<String> numbersSet = new HashSet<>(realCards.length);
                    final Map<String, DynamicObject> realCardsMap = new HashMap<>(realCards.length);
                    for (DynamicObject realCard : realCards) {
                        // Same "orgId-number" key shape as in beforeExecuteOperationTransaction,
                        // with the org read through its id field.
                        realCardsMap.put(realCard.getString(Fa.id("org")) + "-" + realCard.getString("number"), realCard);
                        numbersSet.add(realCard.getString("number"));
                    }

                    // If no real card matches any card of the batch, an exception ends the whole
                    // validation instead of producing per-card messages.
                    if (realCardsMap.size() < 1 || numbersSet.size() < 1 || depreuseIdSet.size() < 1) {
                        throw new KDBizException(ResManager.loadKDString("\u8d22\u52a1\u5361\u7247\u5bf9\u5e94\u7684\u5b9e\u7269\u5361\u7247\u3001\u6298\u65e7\u7528\u9014\u7b49\u57fa\u7840\u8d44\u6599\u627e\u4e0d\u5230", "FaInitFinCardSaveOp_1", "fi-fa-opplugin", new Object[0]));
                    }

                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject finCard = dataEntity.getDataEntity();
                        DynamicObject realCard =
                                realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
                        if (realCard == null) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("\u8be5\u8d22\u52a1\u5361\u7247\u5bf9\u5e94\u7684\u5b9e\u7269\u5361\u7247\u627e\u4e0d\u5230", "FaInitFinCardSaveOp_2", "fi-fa-opplugin", new Object[0]));
                            continue;
                        } else {
                            // From here on, the card's realcard is this loaded object, which
                            // checkFinFutureBiz, checkRealFinDate and finCardAssetValidate read.
                            dataEntity.setValue("realcard", realCard);
                        }

                        // Both future-business checks add messages without continue, so one card
                        // can get both messages and still run the remaining checks.
                        Optional<String> checkResult = checkFutureBiz(realCard);
                        if (checkResult.isPresent()) {
                            String msg = String.format(ResManager.loadKDString("\u9009\u62e9\u7684\u5361\u7247\u5b58\u5728\u540e\u7eed\u4e1a\u52a1\uff0c\u65e0\u6cd5\u5220\u9664\u6216\u66f4\u65b0\uff1a %s", "FaInitFinCardSaveOp_3", "fi-fa-opplugin", new Object[0]), checkResult.get());
                            addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
                        }

                        // 校验财务卡片的后续业务
                        Optional<String> checkResultInitFinCard = checkFinFutureBiz(finCard);
                        if (checkResultInitFinCard.isPresent()) {
                            String msg = String.format(ResManager.loadKDString("\u9009\u62e9\u7684\u5361\u7247\u5b58\u5728\u540e\u7eed\u4e1a\u52a1\uff0c\u65e0\u6cd5\u5220\u9664\u6216\u66f4\u65b0\uff1a %s", "FaInitFinCardSaveOp_3", "fi-fa-opplugin", new Object[0]), checkResultInitFinCard.get());
                            addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
                        }

                        // Category and using department are copied from the real card before the
                        // status check, so assetcat_id is current for the policy lookup below.
                        finCard.set("depredept_id", realCard.getLong(Fa.id("headusedept")));
                        finCard.set("assetcat_id", realCard.getLong(Fa.id("assetcat")));
                        final String realCardStates = realCard.getString("billstatus");
                        // A real card not in status C stops all remaining checks for this card.
                        if (!realCardStates.equals(BillStatus.C.name())) {
                            addErrorMessage(dataEntity,ResManager.loadKDString("\u5b9e\u7269\u5361\u7247\u5355\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838\u624d\u80fd\u5bfc\u5165\u8d22\u52a1\u5361\u7247", "FaInitFinCardSaveOp_4", "fi-fa-opplugin", new Object[0]));
                            continue;
                        }

                        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
                        // Looks up the asset policy entry for the card's book and category; when
                        // its decpolicy is "1", any non-zero decval is an error.
                        DynamicObject assetPolicyEntry = AssetPolicyUtil.getByBookAndCat(finCard.get("assetbook_id"), finCard.get("assetcat_id"));
                        if ("1".equals(assetPolicyEntry.getString("decpolicy"))) {
                            if (finCard.getBigDecimal("decval").compareTo(BigDecimal.ZERO) != 0) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("\u8d44\u4ea7\u653f\u7b56\u662f\u4e0d\u51cf\u503c\uff0c\u51cf\u503c\u51c6\u5907\u4e0d\u80fd\u6709\u503c", "FaInitFinCardSaveOp_5", "fi-fa-opplugin", new Object[0]));
                            }
                        }
                        // A missing depreciation method is an error only when the policy entry's
                        // nodepre flag is false. With nodepre true, the card skips the method
                        // block below but still reaches the date and policy checks.
                        if (depreMethod == null && !assetPolicyEntry.getBoolean("nodepre")) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("\u8bf7\u8f93\u5165\u6298\u65e7\u65b9\u6cd5", "FaInitFinCardSaveOp_6", "fi-fa-opplugin", new Object[0]));
                            continue;
                        }
                        // Year-to-date depreciation is checked only when the field holds a value.
                        if (finCard.get("addupyeardepre") != null) {
                            checkAddUpYearDepre(dataEntity, finCard);
                        }

                        checkRealFinDate(dataEntity, finCard);

                        if (depreMethod != null) {

                            long depredamount = finCard.getLong("depredamount");
                            BigDecimal accumdepre = finCard.getBigDecimal("accumdepre");
                            BigDecimal accumWorkLoad = finCard.getBigDecimal("depredamount");
                            final String depreMethodType = depreMethod.getString("type");

                            // The type "5" branch compares depredamount as a decimal and also
                            // checks workloadunit. Other types compare depredamount read as a
                            // long.
                            if (!"5".equals(depreMethodType)) {
                                //When there is the accumulated depreciation, the Depreciation has been accumulated,if set the value to 0
                                //When the Depreciation has been accumulated, the accumulated depreciation,if set the value to 0
                                boolean checkNotWorkLoad = (depredamount == 0 && BigDecimal.ZERO.compareTo(accumdepre) < 0) || (depredamount != 0 && BigDecimal.ZERO.compareTo(accumdepre) == 0);
                                // The card passes when both values are zero or both are non-zero.
                                // For example, depredamount 0 with accumdepre 500 fails, 12 with 0
                                // fails, and 12 with 500 passes.
                                if (checkNotWorkLoad) {
                                    addMessage(dataEntity, operationName, ResManager.loadKDString("\u5df2\u6298\u65e7\u5bff\u547d\u548c\u7d2f\u8ba1\u6298\u65e7\u5fc5\u987b\u540c\u65f6\u4e3a0\uff0c\u6216\u8005\u540c\u65f6\u5927\u4e8e0\u3002", "FaInitFinCardSaveOp_7", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                    continue;
                                }

                            } else {
                                boolean checkWorkLoad = (BigDecimal.ZERO.compareTo(accumWorkLoad) == 0 && BigDecimal.ZERO.compareTo(accumdepre) < 0) || (BigDecimal.ZERO.compareTo(accumWorkLoad) != 0 && BigDecimal.ZERO.compareTo(accumdepre) == 0);
                                // Applies the same pairing rule to the decimal value and
                                // accumdepre, and stops further checks for this card when it
                                // fails.
                                if (checkWorkLoad) {
                                    addMessage(dataEntity, operationName, ResManager.loadKDString("\u5df2\u6298\u65e7\u5de5\u4f5c\u91cf\u548c\u7d2f\u8ba1\u5de5\u4f5c\u91cf\u5fc5\u987b\u540c\u65f6\u4e3a0\uff0c\u6216\u8005\u540c\u65f6\u5927\u4e8e0\u3002", "FaInitFinCardSaveOp_8", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                    continue;
                                }

                                boolean mustInputWorkLoadUnit = FaFinCardUtil.isMustInputWorkLoadUnit();
                                Object workLoadUnitObj = finCard.get("workloadunit");
                                // workloadunit is required only when
                                // FaFinCardUtil.isMustInputWorkLoadUnit returns true.
                                if (mustInputWorkLoadUnit && Objects.isNull(workLoadUnitObj)) {
                                    addMessage(dataEntity, operationName, ResManager.loadKDString("\u5de5\u4f5c\u91cf\u5355\u4f4d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "FaInitFinCardSaveOp_9", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                    continue;
                                }
                            }

                            //validate forecast workload and load
                            BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
                            getOption().containsVariable("genfincard");
                            // preusingamount must be present and positive for every method type; a
                            // null or zero value stops the checks for this card.
                            if (preUsingAmount == null || preUsingAmount.compareTo(BigDecimal.ZERO) <= 0) {
                                addMessage(dataEntity, operationName, ResManager.loadKDString("\u8bf7\u8f93\u5165\u9884\u8ba1\u5bff\u547d\u3002", "FaInitFinCardSaveOp_10", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                continue;
                            }

                            BigDecimal depredamountBig = finCard.getBigDecimal("depredamount");
                            // For types other than "5", a preusingamount below depredamount is an
                            // error, for example 60 against 72, but it does not skip
                            // finCardAssetValidate. For type "5" no message is added.
                            if (preUsingAmount.compareTo(depredamountBig) < 0) {
                                if (!"5".equals(depreMethodType)){
                                    addMessage(dataEntity, operationName, ResManager.loadKDString("\u9884\u8ba1\u5bff\u547d\u4e0d\u80fd\u5c0f\u4e8e\u5df2\u6298\u65e7\u5bff\u547d\u3002", "FaInitFinCardSaveOp_11", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                }
                            }
                        }
                        // 校验资产类别是否维护了资产政策
                        finCardAssetValidate(operationName, dataEntity, finCard);
                    }

                    // 已存在于数据库的卡片需通过初始化财务卡片的删除校验
                    final List<ExtendedDataEntity> fromDbEntities =
                            Arrays.stream(getDataEntities())
                                    .filter(v -> v.getDataEntity()
                                            .getDataEntityState()
                                            .getFromDatabase())
                                    .collect(Collectors.toList());
                    // Built again from getDataEntities(), so it includes stored cards that earlier
                    // checks left with continue.
                    final List<DynamicObject> finCards =
                            fromDbEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());

                    if (!finCards.isEmpty()) {
                        // Cards already in the database must also pass the initial card delete
                        // validation. Its errors come back as lists keyed by the card's index among
                        // the stored cards, and an index with no list adds nothing.
                        FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);

                        Map<Integer, List<String>> errInfo = validator.validateInitFinCardForDelete();
                        for (int i = 0; i < fromDbEntities.size(); i++) {
                            List<String> errMsg = errInfo.get(i);
                            if (errMsg == null || errMsg.isEmpty()) {
                                continue;
                            }
                            ExtendedDataEntity dataEntity = fromDbEntities.get(i);
                            errMsg.forEach(v -> addErrorMessage(dataEntity, v));
                        }
                    }
                }
            }

            // Adds an error when a card has no asset book, and another when the book is enabled
            // with status C.
            private void checkAssetBookEnable(ExtendedDataEntity[] dataEntities) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject finCard = dataEntity.getDataEntity();
                    DynamicObject assetBook = finCard.getDynamicObject("assetbook");
                    if (assetBook == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5361\u7247\u6570\u636e\u5f02\u5e38\uff0c\u672a\u5173\u8054\u8d44\u4ea7\u8d26\u7c3f\u3002", "FaInitFinCardSaveOp_12", "fi-fa-opplugin", new Object[0]));
                    } else {
                        boolean enable = assetBook.getBoolean("enable");
                        String status = assetBook.getString("status");
                        if (enable && BillStatus.C.name().equals(status)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8d44\u4ea7\u8d26\u7c3f\u5df2\u7ed3\u675f\u521d\u59cb\u5316\uff0c\u4e0d\u80fd\u4fdd\u5b58\u521d\u59cb\u5316\u8d22\u52a1\u5361\u7247\u3002", "FaInitFinCardSaveOp_13", "fi-fa-opplugin", new Object[0]));

                        }
                    }
                }
            }

            // Nothing is checked when finaccountdate is empty. The financial date may equal the
            // real card's realaccountdate but not precede it, and it must fall strictly before the
            // begin date of the book's start period.
            private void checkRealFinDate(ExtendedDataEntity dataEntity, DynamicObject initCard) {
                // 财务入账日期不能早于实物卡片入账日期，且须早于账簿启用期间的开始日期
                Date finRecordingPeriod = initCard.getDate("finaccountdate");
                Date realRecordingPeriod = initCard.getDynamicObject("realcard").getDate("realaccountdate");

                // 账簿的启用期间
                final Date enableStartPeriod = getTypePeriodStartDate(initCard, "startperiod");
                final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                if (finRecordingPeriod != null) {
                    // A financial date equal to the real card date passes, because only a negative
                    // comparison is an error.
                    if (DateUtil.compareShortDate(finRecordingPeriod, realRecordingPeriod) < 0) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u8d22\u52a1\u5165\u8d26\u65e5\u671f(%1$s)\u5e94\u665a\u4e8e\u5b9e\u7269\u5361\u7247\u542f\u7528\u65e5\u671f(%2$s)", "FaInitFinCardSaveOp_14", "fi-fa-opplugin", new Object[0]), dateFormat.format(finRecordingPeriod), dateFormat.format(realRecordingPeriod)));
                    }

                    // Errors when the begin date is on or before the financial date. So a
                    // financial date on the first day of the start period fails, and the day
                    // before passes.
                    if (DateUtil.compareShortDate(enableStartPeriod, finRecordingPeriod) <= 0) {

                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u8d22\u52a1\u5165\u8d26\u65e5\u671f(%1$s)\u5e94\u65e9\u4e8e\u8d44\u4ea7\u8d26\u7c3f\u542f\u7528\u671f\u95f4\u7684\u5f00\u59cb\u65f6\u95f4(%2$s)\u3002", "FaInitFinCardSaveOp_15", "fi-fa-opplugin", new Object[0]), dateFormat.format(finRecordingPeriod), dateFormat.format(enableStartPeriod)));
                    }

                }
            }

            // Takes the number of the book's start period through PeriodUtil. When the book starts
            // in period 1, a non-zero addupyeardepre is an error: period 1 with 300 fails, period
            // 1 with 0 passes, and period 4 with 300 passes.
            private void checkAddUpYearDepre(ExtendedDataEntity dataEntity, DynamicObject finCard) {
                BigDecimal addUpYearDepre = finCard.getBigDecimal("addupyeardepre");

                DynamicObject enablePeriod = finCard.getDynamicObject("assetbook").getDynamicObject("startperiod");
                Long periodId = (Long) enablePeriod.getPkValue();

                int periodNumber = PeriodUtil.getPeriodNumberById(periodId);
                if (periodNumber == 1 && addUpYearDepre.compareTo(BigDecimal.ZERO) != 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("\u8d26\u7c3f\u542f\u7528\u671f\u95f4\u4e3a1\u671f\u65f6\uff0c\u4e0d\u5141\u8bb8\u5f55\u5165\u672c\u5e74\u7d2f\u8ba1\u6298\u65e7", "FaInitFinCardSaveOp_16", "fi-fa-opplugin", new Object[0]));
                }
            }

            /**
             * 校验财务卡片的资产类别是否在账簿折旧体系的资产政策中维护
             *
             * @param operationName 操作名称
             * @param de            校验的数据包
             * @param initCard      初始化财务卡片
             */
            private void finCardAssetValidate(String operationName, ExtendedDataEntity de, DynamicObject initCard) {
                // 获得初始化财务卡片的资产分类
                Long assetCateId = initCard.getDynamicObject("realcard").getLong(Fa.id("assetcat"));
                // The category id is read from the realcard set earlier in validate, not from
                // assetcat_id on the financial card.
                DynamicObject faAssetCate = null;
                if (assetObjects.get(assetCateId) == null) {
                    QFilter[] filter = new QFilter("id", "=", assetCateId).toArray();
                    // Reads only longnumber for the category.
                    faAssetCate = QueryServiceHelper.queryOne("fa_assetcategory", "longnumber", filter);
                } else {
                    faAssetCate = assetObjects.get(assetCateId);
                }
                //根据资产分类id，获得资产分类长编码
                String assetcatLongNumber = faAssetCate.getString("longnumber");

                // 获取初始化财务卡片的关联账簿的折旧体系
                DynamicObject depresystem = initCard.getDynamicObject("assetbook").getDynamicObject("depresystem");
                // 获取折旧体系Id
                Object depresystemId = depresystem.getPkValue();
                // 默认未包含
                List<String> entryLongNumber = new ArrayList<>();
                // A category is covered when its long number starts with the long number of any
                // policy entry. For example, 01.02.03 is covered by an entry 01.02 or 01, but not
                // by 01.03.
                boolean isContainLongNumber = false;
                // On a cache hit, the prefix check runs over the cached list. On a miss, the
                // depreciation system is loaded, its entries' long numbers are cached, and the
                // same check runs over the loaded entries.
                if (depresystemCache.get(depresystemId) != null) {
                    entryLongNumber = depresystemCache.get(depresystemId);
                    // 资产分类的长编码是否以资产政策分录的长编码开头
                    for (String entryNumber : entryLongNumber) {
                        if (assetcatLongNumber.indexOf(entryNumber) == 0) {
                            isContainLongNumber = true;
                            break;
                        }
                    }
                } else {
                    //根据ID，获得折旧体系
                    DynamicObject loadedDepreSystem = BusinessDataServiceHelper.loadSingle(depresystemId,
                            EntityMetadataCache.getDataEntityType("fa_depresystem"));
                    // 获得资产政策分录
                    DynamicObjectCollection entrysDoc = loadedDepreSystem.getDynamicObjectCollection("assetpolicy_entry");

                    // 循环分录，获得分录的资产分类的长编码集合
                    for (DynamicObject entry : entrysDoc) {
                        String longnumber = entry.getDynamicObject("assetcat").getString("longnumber");
                        entryLongNumber.add(longnumber);
                    }

                    // Stored before matching, so the next card of the same depreciation system
                    // takes the cache path.
                    depresystemCache.put(depresystemId, entryLongNumber);

                    for (DynamicObject entry : entrysDoc) {
                        String longnumber = entry.getDynamicObject("assetcat").getString("longnumber");
                        if (assetcatLongNumber.indexOf(longnumber) == 0) {
                            isContainLongNumber = true;
                            break;
                        }
                    }
                }
                // Adds one error under the operation name when no policy entry's long number
                // prefixes the category's.
                if (!isContainLongNumber) {
                    addMessage(de, operationName, new LocaleString(ResManager.loadKDString("\u8d22\u52a1\u5361\u7247\u5bf9\u5e94\u7684\u8d44\u4ea7\u7c7b\u522b\u672a\u7ef4\u62a4\u8d44\u4ea7\u653f\u7b56", "FaInitFinCardSaveOp_17", "fi-fa-opplugin", new Object[0])).toString(), ErrorLevel.Error);
                }
            }

            // Returns the begin date of the book period named by periodType, called here only with
            // startperiod. A null card, a null period or a period absent from bd_period gives
            // null. A null result is not cached, so it is queried again for the next card.
            private Date getTypePeriodStartDate(DynamicObject finCard, String periodType) {
                if (finCard == null) {
                    return null;
                }
                final DynamicObject enablePeriod = finCard.getDynamicObject("assetbook").getDynamicObject(periodType);
                if (enablePeriod == null) return null;
                final Object enablePeriodPk = enablePeriod.getPkValue();

                Date enableDate = enablePeriodMapCache.get(enablePeriodPk);
                if (enableDate != null) return enableDate;
                // Reads id and begindate for the period primary key through the bd_period dao.
                DynamicObject period = FaBaseDaoFactory.getInstance("bd_period").queryOne(String.format("%s,%s", "id", "begindate"), enablePeriodPk);
                if (period == null) return null;

                enableDate = period.getDate("begindate");
                enablePeriodMapCache.put(enablePeriodPk, enableDate);
                return enableDate;
            }

        });

        // 租赁推式卡片校验
        e.addValidator(new LeasePushCardValidator());
    }

}
