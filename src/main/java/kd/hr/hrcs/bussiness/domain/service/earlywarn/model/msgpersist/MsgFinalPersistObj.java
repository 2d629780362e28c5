/*
 * What a message storage saves for one message: the head object and its row-data objects. The row
 * list is empty, never null, when the message has no rows.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist;

import java.util.ArrayList;
import java.util.List;

public class MsgFinalPersistObj<T, E> {
    private T msgHeadObj;
    private List<E> msgRowDataObj = new ArrayList<>();

    public T getMsgHeadObj() {
        return msgHeadObj;
    }

    public void setMsgHeadObj(T msgHeadObj) {
        this.msgHeadObj = msgHeadObj;
    }

    public List<E> getMsgRowDataObj() {
        return msgRowDataObj;
    }

    public void setMsgRowDataObj(List<E> msgRowDataObj) {
        this.msgRowDataObj = msgRowDataObj == null ? new ArrayList<>() : msgRowDataObj;
    }
}
