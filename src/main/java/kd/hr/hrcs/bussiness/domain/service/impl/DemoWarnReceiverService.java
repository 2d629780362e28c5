/*
 * Supplies early-warning receivers as a demo implementation of the receiver service interface.
 * getReceiverIds drains the context's data set into WarnDataRow wrappers and returns one fixed
 * receiver when both rows and query fields are present. The two leader methods share one pattern:
 * seed a list with a ReceiverFieldResultBo for the user, run a processor over that list four
 * times, then return the superior map values of the seed entry.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.warn.EarlyWarnContextApi;
import kd.hr.hbp.business.service.warn.IEarlyWarnReceiverService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreDeptLeaderProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreLeaderProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;
import kd.hr.hrcs.common.model.earlywarn.ds.WarnDataRow;

/**
 * 示例预警接收人获取
 */
@ExcludeFromJacocoGeneratedReport
public class DemoWarnReceiverService implements IEarlyWarnReceiverService {

	@Override
	public List<Long> getReceiverIds(EarlyWarnContextApi context) {

		//在此处自定义逻辑
		context.getWarnScene();
		context.getWarnScheme();
		DataSet dataSet = context.getDataSet();
		//将数据集转为工作架构数据集合
		RowMeta rowMeta= dataSet.getRowMeta();
		// Each row is wrapped with the shared RowMeta so it can be read by field name later.
		List<Row> listRow = Lists.newArrayListWithExpectedSize(10);
		while (dataSet.hasNext()){
			Row row = dataSet.next();
			listRow.add(new WarnDataRow(rowMeta,row));
		}
		// The data set is consumed by the loop above, so it is closed here and cannot be iterated
		// again by later code.
		dataSet.close();

		// 预警对象实体-实体数据
		context.getWarnEntityList();
		// 查询条件实体-实体数据
		List<QueryFieldCommonBo> queryFieldList = context.getQueryFieldList();
		List<Long> receiverIds = new ArrayList<Long>(16);
		// Returns an empty list when either the data set had no rows or no query fields are
		// configured.
		if (!CollectionUtils.isEmpty(listRow) && !CollectionUtils.isEmpty(queryFieldList)) {
			// 设置预警接收人
			receiverIds.add(1669612570337627136l);
		}
		return receiverIds;
	}

	@Override
	public List<Long> getReceiverLeaders(long userId) {
		//获取接收人其上级集合
		List<Long> receiverLeaders = Lists.newArrayListWithCapacity(10);
		// A zero user id returns the empty list at once, without creating a processor.
		if (userId == 0L) {
			return receiverLeaders;
		}
		//先通过接收人获取其上一级
		//构建匹配实体
		List<ReceiverFieldResultBo> receiverFieldResultBos = Lists.newArrayListWithCapacity(10);
		ReceiverFieldResultBo receiverFieldResultRow = new ReceiverFieldResultBo();
		receiverFieldResultRow.setFiledId(userId);
		receiverFieldResultBos.add(receiverFieldResultRow);
		ReceiverPreLeaderProcessor receiverPreLeaderProcessor = new ReceiverPreLeaderProcessor();
		// Each call receives the list as grown by the earlier calls, and its result is appended,
		// so later passes also see entries added before them.
		receiverFieldResultBos.addAll(receiverPreLeaderProcessor.processSysUserTrans(receiverFieldResultBos));
		receiverFieldResultBos.addAll(receiverPreLeaderProcessor.processSysUserTrans(receiverFieldResultBos));
		receiverFieldResultBos.addAll(receiverPreLeaderProcessor.processSysUserTrans(receiverFieldResultBos));
		receiverFieldResultBos.addAll(receiverPreLeaderProcessor.processSysUserTrans(receiverFieldResultBos));
		if (receiverFieldResultBos.size() > 0) {
			// Only the seed entry for userId is read; the result follows the value order of its
			// superior map.
			receiverLeaders.addAll(receiverFieldResultBos.get(0).getSuperiorPersonMap().values());
		}
		return receiverLeaders;
	}

	@Override
	public List<Long> getReceiverDeptLeaders(long userId) {
		//获取预警人部门领导集合
		List<Long> receiverLeaders = Lists.newArrayListWithCapacity(10);
		// Same zero-id guard and four-pass pattern as getReceiverLeaders, but using the department
		// leader processor.
		if (userId == 0L) {
			return receiverLeaders;
		}
		//先通过接收人获取其上一级
		//构建匹配实体
		List<ReceiverFieldResultBo> receiverFieldResultBos = Lists.newArrayListWithCapacity(10);
		ReceiverFieldResultBo receiverFieldResultRow = new ReceiverFieldResultBo();
		receiverFieldResultRow.setFiledId(userId);
		receiverFieldResultBos.add(receiverFieldResultRow);
		ReceiverPreDeptLeaderProcessor preDeptLeaderProcessor = new ReceiverPreDeptLeaderProcessor();
		receiverFieldResultBos.addAll(preDeptLeaderProcessor.processSysUserTrans(receiverFieldResultBos));
		receiverFieldResultBos.addAll(preDeptLeaderProcessor.processSysUserTrans(receiverFieldResultBos));
		receiverFieldResultBos.addAll(preDeptLeaderProcessor.processSysUserTrans(receiverFieldResultBos));
		receiverFieldResultBos.addAll(preDeptLeaderProcessor.processSysUserTrans(receiverFieldResultBos));
		if (receiverFieldResultBos.size() > 0) {
			// Values are copied from the seed entry's superior map, as in getReceiverLeaders.
			receiverLeaders.addAll(receiverFieldResultBos.get(0).getSuperiorPersonMap().values());
		}
		return receiverLeaders;
	}
}
