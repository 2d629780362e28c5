/*
 * Shared helpers for reading and writing persisted warning messages. Each constant is created
 * once, when the interface is first loaded, and every caller reuses it.
 */
package kd.hr.hrcs.common.constants.msgpersist;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 预警消息持久化常量：消息头与行数据实体
 */
public interface MsgPersistConstants {

    HRBaseServiceHelper MSG_PERSIST_HELPER = new HRBaseServiceHelper("hrcs_warnmsgpersist");

    HRBaseServiceHelper MSG_ROW_DATA_HELPER = new HRBaseServiceHelper("hrcs_warnmsgrowdata");
}
