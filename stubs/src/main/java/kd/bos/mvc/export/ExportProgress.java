/* Stand-in of the platform: where a long export reports its progress, custom data, file and end. */
package kd.bos.mvc.export;

import java.util.Map;

public interface ExportProgress {
    void feedbackProgress(int total, int complete);

    void feedbackCustData(Map<String, Object> data);

    void fail(String failMessage);

    void feedbackFileUrl(String url);

    void feedbackLogId(Object logId);

    void complete();
}
