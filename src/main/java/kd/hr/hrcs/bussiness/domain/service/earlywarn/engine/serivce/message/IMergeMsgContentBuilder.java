/*
 * Contract for filling in the content of merged HRMessageInfo batches. Its default helper measures
 * a string's GBK byte length, and gives 0 for blank text or when the GBK charset is unavailable.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message;

import java.io.UnsupportedEncodingException;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;

@ExcludeFromJacocoGeneratedReport
public interface IMergeMsgContentBuilder {
    void buildContent(List<HRMessageInfo> messageInfos);

    /**
     * Length of the message in bytes when encoded as GBK.
     */
    default int getByteLength(String s) {
        if (StringUtils.isBlank(s)) {
            return 0;
        } else {
            try {
                return s.getBytes("GBK").length;
            } catch (UnsupportedEncodingException e) {
                return 0;
            }
        }
    }
}
