/*
 * Gathers every receiver of a warning scheme into the context: directly named users, role members,
 * preset-relation results, and administrative-organization and position results. It then looks up
 * display names for all of them. processReceiver reads the scheme from the context, lets each
 * sub-processor parse it, and fails when no receiver user is found.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam.SystemParamCalc;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.adminorg.ReceiverAdminOrgProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.position.ReceiverPositionProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreRelationProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.role.ReceiverRoleProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.user.ReceiverUserProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

import org.apache.commons.collections4.MapUtils;

@ExcludeFromJacocoGeneratedReport
public class ReceiverProcessor {

    private ReceiverProcessor() {
    }

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance, so
     * at most one object is ever created even when threads race.
     */
    private static volatile ReceiverProcessor service = null;

    public static ReceiverProcessor getInstance() {
        if (service == null) {
            synchronized (ReceiverProcessor.class) {
                if (service == null) {
                    service = new ReceiverProcessor();
                }
            }
        }

        return service;
    }

    public void processReceiver(EarlyWarnContext context, EngineLog log) {
        if (context == null) {
            return;
        }
        DynamicObject dynamicObject = context.getWarnScheme();
        //这部分是提示人
        Set<Long> userIds = Sets.newHashSetWithExpectedSize(16);
        userIds.addAll(ReceiverUserProcessor.getInstance().parseUsers(dynamicObject));
        context.setUserRoleMap(ReceiverRoleProcessor.getInstance().parseUsers(dynamicObject));
        // This processor writes into the context itself rather than returning a value; its
        // relation result is read further down.
        ReceiverPreRelationProcessor.getInstance().parseUsers(context);
        context.setAdminOrgResult(ReceiverAdminOrgProcessor.getInstance().parseUsers(dynamicObject));
        context.setPositionResult(ReceiverPositionProcessor.getInstance().parseUsers(dynamicObject));

        // receiverUserIds is rewritten here, before role and superior ids are added, so it holds
        // only the directly named users plus any ids the context already had.
        if (CollectionUtils.isNotEmpty(context.getReceiverUserIds())) {
            userIds.addAll(context.getReceiverUserIds());
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            context.setReceiverUserIds(userIds.stream().collect(Collectors.toList()));
        }
        // From here the set grows only for the name lookup and the count. For example, direct
        // users {1,2} and role users {2,3} give receiverUserIds [1,2] but a count of 3.
        if (MapUtils.isNotEmpty(context.getUserRoleMap())) {
            context.getUserRoleMap().values().stream().forEach(list -> userIds.addAll(list));
        }
        if (CollectionUtils.isNotEmpty(context.getUserRelationResult())) {
            // Only the values of each superior map are added, not its keys.
            context.getUserRelationResult().stream().forEach(e -> userIds.addAll(e.getSuperiorPersonMap().values()));
        }
        if (CollectionUtils.isNotEmpty(context.getAdminOrgResult())) {
            context.getAdminOrgResult().stream().forEach(e -> userIds.addAll(e.getSuperiorPersonMap().values()));
        }
        if (CollectionUtils.isNotEmpty(context.getPositionResult())) {
            context.getPositionResult().stream().forEach(e -> userIds.addAll(e.getSuperiorPersonMap().values()));
        }
        // Having no user from any source is treated as a configuration error.
        if (userIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("接收人用户信息为空，请检查接收人配置信息是否正确。", "ReceiverProcessor_0", "hrmp-hrcs-warn-business"));
        }
        context.setUserIdNameMap(SystemParamCalc.getSysUserName(userIds));
        // The count is of distinct ids, because the set removes duplicates across sources.
        context.setUserCount(userIds.size());
    }


}
