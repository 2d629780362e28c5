/*
 * Stand-in of the platform: a rule's conditions, as stored in rule JSON: the list of conditions and
 * the expression that combines them, in which T01, T02, ... stand for the first, second, ...
 * condition (for example "(T01 and T02) or T03").
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

public class RuleConditionInfo {
    private List<ConditionInfo> conditionList = new ArrayList<>();
    private String conditionExpressStr;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList == null ? new ArrayList<>() : conditionList;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }
}
