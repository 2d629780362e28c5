/*
 * Receivers named directly on a warning scheme: the users of its fixed-user entries
 * (rcfixentryentity.rcfixuser), each once, in entry order. Entries without a user are skipped; the
 * result is empty, never null, when there are none. One shared instance is handed out through
 * getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.user;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @desc 接收人-指定用户
 */
public class ReceiverUserProcessor {

    private ReceiverUserProcessor() {
    }

    private static volatile ReceiverUserProcessor service = null;

    public static ReceiverUserProcessor getInstance() {
        if (service == null) {
            synchronized (ReceiverUserProcessor.class) {
                if (service == null) {
                    service = new ReceiverUserProcessor();
                }
            }
        }
        return service;
    }

    public List<Long> parseUsers(DynamicObject warnScheme) {
        if (warnScheme == null) {
            return new ArrayList<>();
        }
        DynamicObjectCollection fixEntryColl = warnScheme.getDynamicObjectCollection("rcfixentryentity");
        if (fixEntryColl == null || fixEntryColl.isEmpty()) {
            return new ArrayList<>();
        }
        Set<Long> userIds = new LinkedHashSet<>();
        for (DynamicObject entryDy : fixEntryColl) {
            DynamicObject userDy = entryDy.getDynamicObject("rcfixuser");
            if (userDy != null && userDy.getLong("id") != 0L) {
                userIds.add(userDy.getLong("id"));
            }
        }
        return new ArrayList<>(userIds);
    }
}
