/* Stand-in of the platform: one row of a stored warning message table (stored as JSON). */
package kd.hr.hbp.common.model.warn;

import java.util.ArrayList;
import java.util.List;

/** columnData: the cell texts in the order of the message's head fields. */
public class MsgDataRowBo {
    private List<String> columnData = new ArrayList<>();

    public List<String> getColumnData() {
        return columnData;
    }

    public void setColumnData(List<String> columnData) {
        this.columnData = columnData;
    }
}
