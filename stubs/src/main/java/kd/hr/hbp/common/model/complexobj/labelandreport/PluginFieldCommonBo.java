/* Stand-in of the platform: a query field whose values a named service supplies per row. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.Map;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/** paramFieldMap: the service's parameter number -> the alias of the field that feeds it. */
public class PluginFieldCommonBo {
    private String fieldAlias;
    private boolean mService;
    private String cloud;
    private String app;
    private String servicePath;
    private DataTypeEnum dataType;
    private Map<String, String> paramFieldMap;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public void setMService(boolean mService) {
        this.mService = mService;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Map<String, String> getParamFieldMap() {
        return paramFieldMap;
    }

    public void setParamFieldMap(Map<String, String> paramFieldMap) {
        this.paramFieldMap = paramFieldMap;
    }
}
