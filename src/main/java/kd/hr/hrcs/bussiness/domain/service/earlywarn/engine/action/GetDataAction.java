/*
 * Counts and then loads the records the warn scheme selects, and stores the count, the data set
 * and a progress of 15 in the context. Both queries run with the request language switched to the
 * scheme's locale, and the language is switched back once the data query returns, or when the
 * limit check or a query fails. The count is checked against a limit from the application
 * parameters before any data is loaded, so an oversized result fails without fetching rows. A
 * query that returns no data set is logged and raised as a KDException.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.query.WarnQueryUtils;

/**
 * <p>获取数据动作</p>
 */
@ExcludeFromJacocoGeneratedReport
public class GetDataAction implements IEarlyWarnAction {
    private static final Log LOGGER = LogFactory.getLog(GetDataAction.class);


    private String getActionTag() {
        return ResManager.loadKDString("获取数据动作", "GetDataAction_0", "hrmp-hrcs-warn-business", new Object[0]);
    }

    /**
     * 校验，取数，结果检验
     *
     * @param context 预警上下文
     * @param log     日志工具类
     */
    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {
        log.logRecord(getActionTag(), ResManager.loadKDString("进入取数...", "GetDataAction_1", "hrmp-hrcs-warn-business", new Object[0]));
        DynamicObject warnScheme = context.getWarnScheme();

        long id = warnScheme.getLong("id");
        String langId = warnScheme.getString("localeid");
        RequestContext requestContext = RequestContext.get();
        // The current language is saved so it can be put back after the data query, or when
        // the limit check or a query fails.
        Lang originalLang = requestContext.getLang();
        requestContext.setLang(Lang.from(langId));

        Optional<DataSet> dataSetOptional;
        try {
            // The total is stored before the limit check, so it is set even when the run then fails.
            long count = WarnQueryUtils.queryDataCountByWarnSchemeId(context, id);
            context.setTotal(count);

            int maxCount = getConfigMaxCount();

            // The comparison is strict: with the default of 200000, a count of exactly 200000 passes
            // and 200001 fails.
            if (count > maxCount) {
                LOGGER.error("GetDataAction_count_more_than_max_limit_count_{}", count);
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("预警数据量大于【{0}】，执行失败", "GetDataAction_2", "hrmp-hrcs-warn-business", new Object[0]), maxCount));
            }
            log.logRecord(getActionTag(), MessageFormat.format(ResManager.loadKDString("取数成功,共取到数据【{0}】条", "GetDataAction_4", "hrmp-hrcs-warn-business", new Object[0]), count));
            dataSetOptional = WarnQueryUtils.queryDataByWarnSchemeId(context, id);
        } finally {
            requestContext.setLang(originalLang);
        }
        // An empty Optional is treated as a failure, not as zero rows, so no data set is stored
        // and progress stays where it was.
        if (dataSetOptional.isPresent()) {
            context.setDataSet(dataSetOptional.get());
            context.setProgress(15.0);
        } else {
            log.logRecord(getActionTag(), ResManager.loadKDString("取数失败", "GetDataAction_6", "hrmp-hrcs-warn-business", new Object[0]));
            throw new KDException(new ErrorCode("", ResManager.loadKDString("取数失败", "GetDataAction_6", "hrmp-hrcs-warn-business", new Object[0])));
        }
    }

    /**
     * 获取可处理的预警结果数
     *
     * @return
     */
    private int getConfigMaxCount() {
        long orgId = RequestContext.get().getOrgId();
        // An org id of 0 falls back to the root org, whose parameters are then read.
        if (orgId == 0) {
            orgId = new OrgService().getRootOrgId();
        }
        Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", orgId));
        // Missing parameters, a missing key or a configured value of 0 all give the default of
        // 200000, so 0 never works as a limit.
        if (paramsMap == null) {
            return 200000;
        }

        // The value is cast to Integer, so a stored value of any other type throws here.
        Integer configMaxCount = (Integer) paramsMap.get("maxwarndatacount");
        if (configMaxCount == null || configMaxCount == 0) {
            return 200000;
        }
        return configMaxCount;
    }
}
