/*
 * Exports warn-engine configuration as a downloadable SQL script, plus any XML side files. The
 * configuration covers object templates, scenes, schemes and their child tables, all read through
 * the hmp database route. Each public entry point creates one StringBuilder and one list of XML
 * writer maps, then calls private generators. Each generator returns an ordered list of maps
 * holding a "sql" fragment and, optionally, an "xml" map; the caller appends every fragment
 * followed by CRLF and collects the XML maps. Templates are emitted before scenes, and a scheme
 * export appends the scenes it references. Finally the SQL text, then each XML writer, is stored
 * in the temp-file cache and opened as a URL in the list view.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.exportconfig;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * Holds no per-export state: every method works only on its arguments and locals, so one instance
 * can serve repeated exports. The only field is the line-separator constant.
 */
@ExcludeFromJacocoGeneratedReport
public class HRWarnPreSQLHelper {
    /**
     * Appended after every fragment so each statement block starts on its own line in the exported
     * file. CRLF is used whatever the server platform is.
     */
    private static final String STR_WRAP = "\r\n";

    /**
     * 生成预警引擎对象、实体的前置SQL文件
     * 
     * @param listPlugIn
     *            列表插件
     */
    public void generateHRWarnObjPreSQLFile(AbstractListPlugin listPlugIn,
        List<Long> idList) {
        // 清单行数不能小于1行
        if(idList == null || idList.size() < 1){
            // A null or empty list exports nothing and opens no download. The guard also keeps
            // idList.get(0) in the file name from failing and keeps the IN lists below from being
            // empty.
            return;
        }
        // 存放xml文件的StringWriter集合
        List<Map<String, StringWriter>> xmlFileList = new ArrayList<>(16);
        // Receives the fragments in call order, which is the order the statements run when the
        // script is executed. Template rows therefore come before the entity rows whose FSOURCEID
        // holds those template ids.
        StringBuilder sqlBuilder = new StringBuilder();
        // The header is a SQL comment, so it changes nothing when the script runs.
        sqlBuilder.append("/****** HR WarnObjTpl SQL ******/").append(STR_WRAP);
        // 生成预警对象相关前置sql
        generateWarnObjTplPreSQL(idList, xmlFileList, sqlBuilder);

        // The ISV id becomes the file-name prefix; one specific id is shortened to kd, and any
        // other id is used unchanged.
        String isv = ISVService.getISVInfo().getId();
        if ("kingdee".equals(isv)) {
            isv = "kd";
        }
        //格式化sql文件名
        String sqlFileName = String.format("%s_%s_%s_%s_04.sql", isv, "1.5.274", "hrcs_warn_objtpl_initsql", idList.get(0));
        // Example: ISV kd with ids [100, 200] gives
        // kd_1.5.274_hrcs_warn_objtpl_initsql_100_04.sql. Only the first id is in the name, so two
        // exports that start with the same id get the same name. The text is encoded as UTF-8 so
        // non-ASCII name columns survive the byte conversion.
        try (InputStream ins = new ByteArrayInputStream(sqlBuilder.toString().getBytes(StandardCharsets.UTF_8))){
            // The SQL file is opened before any XML file, so if an XML export fails afterwards,
            // the SQL download has already been started.
            exportFile(listPlugIn, ins, sqlFileName);
            exportXmlFile(listPlugIn, xmlFileList);
        } catch (Exception e) {
            // Any failure in either export is wrapped again with the downloadFailed code and the
            // original message, including the KDException already thrown inside exportXmlFile.
            throw new KDException(e, BosErrorCode.downloadFailed,
                String.format("KSQLExpPlugin error:%s.", e.getMessage()));
        }
    }

    /**
     * 生成预警场景前置SQL文件
     *
     * @param listPlugIn
     *            列表插件
     */
    public void generateHRWarnScenePreSQLFile(AbstractListPlugin listPlugIn,
                                              List<Long> idList, boolean includeObjTpl) {
        // 清单行数不能小于1行
        if(idList == null || idList.size() < 1){
            // Same guard as the template export: nothing is produced for a null or empty
            // selection.
            return;
        }
        // 存放xml文件的StringWriter集合
        List<Map<String, StringWriter>> xmlFileList = new ArrayList<>(16);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("/****** HR WarnScene SQL ******/").append(STR_WRAP);
        // With includeObjTpl set, the templates used by the selected scenes are written first, so
        // the script can recreate them before the scene rows.
        if (includeObjTpl) {
            HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_warnscene");
            // Loads only the warnobjtpl field of each selected scene; getLong then yields the
            // template id stored there.
            DynamicObject[] sceneDys = sceneHelper.queryOriginalArray("warnobjtpl",
                    new QFilter[] {new QFilter("id", "in", idList)});
            // Several scenes can share one template, so this list may hold repeated ids, which
            // then simply repeat inside the generated IN lists.
            List<Long> objTplIds = Lists.newArrayListWithExpectedSize(sceneDys.length);
            for (DynamicObject sceneDy : sceneDys) {
                objTplIds.add(sceneDy.getLong("warnobjtpl"));
            }
            // 生成预警对象相关前置sql
            generateWarnObjTplPreSQL(objTplIds, xmlFileList, sqlBuilder);
        }
        // 生成预警场景相关前置sql
        generateWarnScenePreSQL(idList, xmlFileList, sqlBuilder);

        String isv = ISVService.getISVInfo().getId();
        if ("kingdee".equals(isv)) {
            isv = "kd";
        }
        //格式化sql文件名
        String sqlFileName = String.format("%s_%s_%s_%s_04.sql", isv, "1.5.274", "hrcs_warn_scene_initsql", idList.get(0));
        // Example: ISV kd with first id 300 gives kd_1.5.274_hrcs_warn_scene_initsql_300_04.sql.
        // The name is taken from the scene ids even when template SQL is included.
        try (InputStream ins = new ByteArrayInputStream(sqlBuilder.toString().getBytes(StandardCharsets.UTF_8))){
            exportFile(listPlugIn, ins, sqlFileName);
            exportXmlFile(listPlugIn, xmlFileList);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed,
                    String.format("KSQLExpPlugin error:%s.", e.getMessage()));
        }
    }

    /**
     * Writes template rows first, then entity rows for the same ids; the entity generator filters
     * by FSOURCEID, which here holds template ids. Results go into the caller's builder and XML
     * list, so nothing is returned.
     */
    private void generateWarnObjTplPreSQL(List<Long> idList, List<Map<String, StringWriter>> xmlFileList, StringBuilder sqlBuilder) {
        // 查询生成预警对象sql
        List<Map<String, Object>> listSqlMap = generateWarnObjTplPreSQL(idList);
        for (Map<String, Object> map : listSqlMap) {
            sqlBuilder.append(map.get("sql")).append(STR_WRAP);
            // Only maps returned by genInsertSQLScript can carry an xml entry; the delete-only
            // maps built in this class hold just sql. The raw cast relies on that value being a
            // file-name-to-StringWriter map, which is how exportXmlFile reads it.
            if (map.get("xml") != null) {
                xmlFileList.add((Map)map.get("xml"));
            }
        }

        // 查询生成预警对象实体sql
        listSqlMap = generateWarnEntityPreSQL(idList);
        for (Map<String, Object> map : listSqlMap) {
            sqlBuilder.append(map.get("sql")).append(STR_WRAP);
            if (map.get("xml") != null) {
                xmlFileList.add((Map)map.get("xml"));
            }
        }
    }

    /**
     * Writes three stages in a fixed order: scene rows with their zh_CN names, then entity rows
     * whose FSOURCEID is a scene id, then the RC permission tables keyed by scene FID. Both the
     * scene export and the scheme export call it.
     */
    private void generateWarnScenePreSQL(List<Long> idList, List<Map<String, StringWriter>> xmlFileList, StringBuilder sqlBuilder) {
        // 查询生成预警场景sql
        List<Map<String, Object>> listSqlMap = generateWarnScenePreSQL(idList);
        for (Map<String, Object> map : listSqlMap) {
            sqlBuilder.append(map.get("sql")).append(STR_WRAP);
            if (map.get("xml") != null) {
                xmlFileList.add((Map)map.get("xml"));
            }
        }

        // 查询生成预警场景实体sql
        listSqlMap = generateWarnEntityPreSQL(idList);
        for (Map<String, Object> map : listSqlMap) {
            sqlBuilder.append(map.get("sql")).append(STR_WRAP);
            if (map.get("xml") != null) {
                xmlFileList.add((Map)map.get("xml"));
            }
        }

        // 查询生成预警场景RC权限sql
        listSqlMap = generateWarnSceneRCPreSQL(idList);
        for (Map<String, Object> map : listSqlMap) {
            sqlBuilder.append(map.get("sql")).append(STR_WRAP);
            if (map.get("xml") != null) {
                xmlFileList.add((Map)map.get("xml"));
            }
        }
    }

    /**
     * 生成预警方案前置SQL文件
     *
     * @param listPlugIn
     *            列表插件
     */
    public void generateHRWarnSchemePreSQLFile(AbstractListPlugin listPlugIn,
        List<Long> idList) {
        // 清单行数不能小于1行
        if(idList == null || idList.size() < 1){
            // A null or empty selection exports nothing, as in the other entry points.
            return;
        }
        // 存放xml文件的StringWriter集合
        List<Map<String, StringWriter>> xmlFileList = new ArrayList<>(16);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("/****** HR WarnScheme SQL ******/").append(STR_WRAP);
        // 查询生成预警方案sql
        List<Map<String, Object>> listSqlMap = generateWarnSchemePreSQL(idList);
        for (Map<String, Object> map : listSqlMap) {
            sqlBuilder.append(map.get("sql")).append(STR_WRAP);
            if (map.get("xml") != null) {
                xmlFileList.add((Map)map.get("xml"));
            }
        }

        // Example: ids [5, 7] join to "5,7", giving WHERE FID IN (5,7).
        String splitIds = Joiner.on(",").join(idList);
        String warnSceneSql = "SELECT FWARNSCENEID FROM T_HRCS_WARNSCHEME WHERE FID IN (" + splitIds + ")";
        // Reads the scene ids directly from the scheme table on the hmp route. Each scheme
        // contributes its own FWARNSCENEID, so two schemes on the same scene yield that id twice.
        DataSet warnSceneDataSet = HRDBUtil.queryDataSet("HRWarnPreSQLHelper.generateHRWarnSchemePreSQLFile",
                DBRoute.of("hmp"), warnSceneSql, null);
        List<Long> warnSceneList = new ArrayList<>(10);
        try {
            while (warnSceneDataSet.hasNext()) {
                Row row = warnSceneDataSet.next();
                warnSceneList.add(row.getLong("FWARNSCENEID"));
            }
        } finally {
            warnSceneDataSet.close();
        }
        // Skipping an empty list keeps the scene generators from building IN () conditions. Unlike
        // the scene export with includeObjTpl, the scenes' object templates are never added here.
        if (warnSceneList.size() > 0) {
            generateWarnScenePreSQL(warnSceneList, xmlFileList, sqlBuilder);
        }

        String isv = ISVService.getISVInfo().getId();
        if ("kingdee".equals(isv)) {
            isv = "kd";
        }
        //格式化sql文件名
        String sqlFileName = String.format("%s_%s_%s.sql", isv, "hrcs_warn_scheme_initsql_", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        // Example: kd_hrcs_warn_scheme_initsql__<yyyyMMddHHmmss>.sql. The literal already ends in
        // an underscore, so two underscores precede the timestamp, and the name depends on the
        // clock rather than on the ids.
        try (InputStream ins = new ByteArrayInputStream(sqlBuilder.toString().getBytes(StandardCharsets.UTF_8))){
            exportFile(listPlugIn, ins, sqlFileName);
            exportXmlFile(listPlugIn, xmlFileList);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed,
                String.format("KSQLExpPlugin error:%s.", e.getMessage()));
        }
    }

    /**
     * 生成预警对象实体、实体关系、实体字段、计算字段、引用字段、插件参数字段的前置SQL
     * 
     * @param idList
     *            主键集合
     */
    private List<Map<String, Object>> generateWarnEntityPreSQL(List<Long> idList) {
        // Collects the entity-related fragments in execution order. Every condition comes from the
        // same comma-joined source ids; for example, [100] gives FSOURCEID IN (100).
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        String splitIds = Joiner.on(",").join(idList);
        // step1:查询预警对象实体sql
        String exportFields = "FID,FENTITYNUMBER,FENTITYALIAS,FTYPE,FENTITYNAME,FLONGNUMBER,FVERSION,FSOURCEID,FSOURCE,FISCORE,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FINDEX";
        String whereCondition = "FSOURCEID IN (" + splitIds + ")";
        // One builder serves every insert in this method. Each genInsertSQLScript call returns a
        // map whose sql value the caller appends and whose optional xml value becomes extra files.
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNOBJECTENTITY", exportFields, whereCondition, null, null);
        // Entity rows and their names are emitted as inserts without a delete fragment before them
        // in this list.
        listMap.add(map);

        // step2:查询预警对象实体多语言sql
        exportFields = "FID,FLOCALEID,FPKID,FENTITYNAME";
        // Localized entity rows have no FSOURCEID, so they are reached through their parent's FID;
        // only zh_CN rows are exported.
        whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNOBJECTENTITY WHERE FSOURCEID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNOBJECTENTITY_L", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step3:查询预警对象实体关系sql
        exportFields =
            "FID,FENTITYID,FJOINTYPE,FJOINENTITYID,FSOURCE,FSOURCEID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME";
        whereCondition = "FSOURCEID IN (" + splitIds + ")";
        map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNOBJECTRELATION", exportFields, whereCondition, null, null);
        listMap.add(map);
        // step4:删除预警对象实体关系条件sql
        whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNOBJECTRELATION WHERE FSOURCEID IN (" + splitIds + "))";
        map = Maps.newHashMapWithExpectedSize(1);
        // Each hand-built delete ends with a semicolon and is placed before its insert, so when
        // the script runs, the matching rows are removed before they are inserted again.
        String deleteConditionSql = "DELETE FROM T_HRCS_WARNOBJECTRELCON" + " WHERE " + whereCondition + ";";
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step5:查询预警对象实体关系条件sql
        exportFields =
            "FID,FENTRYID,FSEQ,FLEFTPROP,FCOMPARETYPE,FRIGHTPROP,FRIGHTPROPTYPE,FRIGHTPROPVAL,FLOGICTYPE";
        map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNOBJECTRELCON", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step6:删除预警对象实体字段sql
        exportFields =
            "FID,FENTITYNUMBER,FFIELDNAME,FFIELDALIAS,FFIELDPATH,FVALUETYPE,FCOMPLEXTYPE,FCONTROLTYPE,FSOURCEID,FSOURCE,FISCHANGESHOWNAME,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME";
        // The field delete and insert share this FSOURCEID condition.
        whereCondition = "FSOURCEID IN (" + splitIds + ")";
        deleteConditionSql = "DELETE FROM T_HRCS_WARNOBJECTFIELD" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step7:查询预警对象实体字段sql
        exportFields =
            "FID,FENTITYNUMBER,FFIELDNAME,FFIELDALIAS,FFIELDPATH,FVALUETYPE,FCOMPLEXTYPE,FCONTROLTYPE,FSOURCEID,FSOURCE,FISCHANGESHOWNAME,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME";
        map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNOBJECTFIELD", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step8:预警对象实体字段多语言sql
        exportFields = "FPKID,FID,FLOCALEID,FFIELDNAME";
        // The locale filter is part of the shared condition, so the delete removes only the zh_CN
        // rows that the following insert restores.
        whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNOBJECTFIELD WHERE FSOURCEID IN (" + splitIds
            + ")) AND FLOCALEID='zh_CN'";
        // step8.1删除预警对象实体字段多语言sql
        deleteConditionSql = "DELETE FROM T_HRCS_WARNOBJECTFIELD_L" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step8.2查询预警对象实体字段多语言sql
        map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNOBJECTFIELD_L", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step9:删除预警对象计算字段sql
        exportFields =
            "FID,FNUMBER,FNAME,FTYPE,FVALUETYPE,FCONTROLTYPE,FEXPR,FVIEWEXPR,FSOURCE,FORDER,FISSELECTED,FCALMETHOD,FHIDEFIELD,FSOURCEID,FSERVICECLASS,FCONFWAY,FPLUGINSERVICE,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FINDEX";
        // The calculated-field delete and insert share this condition.
        whereCondition = "FSOURCEID IN (" + splitIds + ")";
        deleteConditionSql = "DELETE FROM T_HRCS_WARNCALFIELD" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step10:查询预警对象计算字段sql
        exportFields =
            "FID,FNUMBER,FNAME,FTYPE,FVALUETYPE,FCONTROLTYPE,FEXPR,FVIEWEXPR,FSOURCE,FORDER,FISSELECTED,FCALMETHOD,FHIDEFIELD,FSOURCEID,FSERVICECLASS,FCONFWAY,FPLUGINSERVICE,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FINDEX";
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNCALFIELD", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step11:预警对象计算字段多语言sql
        exportFields = "FID,FLOCALEID,FPKID,FNAME";
        // Calculated-field names are reached through the parent FID and limited to zh_CN, in the
        // same way as the field names above.
        whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNCALFIELD WHERE FSOURCEID IN (" + splitIds
            + ")) AND FLOCALEID='zh_CN'";
        // step11.1删除预警对象计算字段多语言sql
        deleteConditionSql = "DELETE FROM T_HRCS_WARNCALFIELD_L" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step11.2查询预警对象计算字段多语言sql
        map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNCALFIELD_L", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step12:删除预警对象计算字段引用字段信息sql
        exportFields = "FID,FENTRYID,FSEQ,FREFTYPE,FREFFIELDALIAS,FREFCALFIELDID";
        // Reference rows have no locale column; they are matched only through the FID of the
        // selected calculated fields.
        whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNCALFIELD WHERE FSOURCEID IN (" + splitIds
            + "))";
        deleteConditionSql = "DELETE FROM T_HRCS_WARNCALREFFIELD" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step12.1查询预警对象计算字段引用字段信息sql
        map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNCALREFFIELD", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step13:删除预警对象计算字段插件参数字段sql
        exportFields = "FID,FENTRYID,FSEQ,FPARAMNUMBER,FINPARAMFIELDALIAS";
        // Plugin parameter rows are selected through calculated-field FID, the same way as the
        // reference rows.
        whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNCALFIELD WHERE FSOURCEID IN (" + splitIds
            + "))";
        deleteConditionSql = "DELETE FROM T_HRCS_WARNCALPLUGINPARAM" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step13.1查询预警对象计算字段插件参数字段sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNCALPLUGINPARAM", exportFields, whereCondition,
            null, null);
        listMap.add(map);

        // Holds 17 maps in execution order: 7 deletes, each followed by its insert, plus 3 inserts
        // without a preceding delete.
        return listMap;
    }

    /**
     * 生成预警对象前置SQL
     *
     * @param idList 预警对象主键集合
     */
    private List<Map<String, Object>> generateWarnObjTplPreSQL(List<Long> idList) {
        // Emits template rows, their zh_CN names, then the business-scope data permission rows
        // keyed by template FID, and finally the localized permission rows.
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        // step1:查询预警对象sql
        String exportFields = "FID,FNUMBER,FNAME,FSTATUS,FENABLE,FSIMPLENAME,FDESCRIPTION,FFROMENTIYID,FBIZAPPID,FDATAFILTER,FCREATORID,FMODIFIERID,FCREATETIME,FMODIFYTIME,FMASTERID,FINDEX,FISSYSPRESET,FDISABLERID,FDISABLEDATE";
        String splitIds = Joiner.on(",").join(idList);
        // The same FID list selects both the template rows and the data permission rows.
        String whereCondition = "FID IN (" + splitIds + ")";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNOBJECTTPL", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step2:查询预警对象多语言sql
        String multiLanExportFields = "FID,FLOCALEID,FPKID,FNAME,FSIMPLENAME,FDESCRIPTION";
        String paramWhereCondition = "FID IN (" + splitIds + ") AND FLOCALEID='zh_CN'";
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNOBJECTTPL_L", multiLanExportFields, paramWhereCondition, null, null);
        listMap.add(map);

        // step3:删除预警业务范围数据权限sql
        exportFields =
            "FID,FENTRYID,FSEQ,FFIELDNAME,FFIELDALIAS,FFIELDPATH,FVALUETYPE,FENTITYNUMBER,FWARNPERMTYPE,FWARNDATAPERM,FDATAPERMNAME";
        whereCondition = "FID IN (" + splitIds + ")";
        String deleteConditionSql = "DELETE FROM T_HRCS_WARNDATAPERM" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step4:查询预警业务范围数据权限sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNDATAPERM", exportFields, whereCondition,
            null, null);
        listMap.add(map);
        // step5:预警业务范围数据权限多语言sql
        exportFields = "FENTRYID,FLOCALEID,FPKID,FDATAPERMNAME";
        // Permission names are keyed by FENTRYID, so they are selected through the entries of the
        // chosen templates; the delete and insert share this condition.
        whereCondition = "FENTRYID IN (SELECT FENTRYID FROM T_HRCS_WARNDATAPERM WHERE FID IN (" + splitIds
            + ")) AND FLOCALEID='zh_CN'";
        // step5.1删除预警业务范围数据权限多语言sql
        deleteConditionSql = "DELETE FROM T_HRCS_WARNDATAPERM_L" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step5.2查询预警业务范围数据权限多语言sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNDATAPERM_L", exportFields,
                whereCondition, null, null);
        listMap.add(map);

        // Holds 6 maps: 2 inserts, then 2 delete-insert pairs.
        return listMap;
    }

    /**
     * 生成预警场景前置SQL
     *
     * @param idList 预警场景主键集合
     */
    private List<Map<String, Object>> generateWarnScenePreSQL(List<Long> idList) {
        // Only the scene rows and their names; these 2 inserts have no delete before them.
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        // step1:查询预警场景sql
        String exportFields = "FID,FNUMBER,FNAME,FSTATUS,FENABLE,FSIMPLENAME,FDESCRIPTION,FBIZAPPID,FWARNOBJTPLID,"
            + "FOWNERID,FCOMMONCONDITION,FDATAFILTER,FFROMENTIYID,FPERMRC,FWARNFROMENTIY,FWARNBIZAPPID,"
            + "FCREATORID,FMODIFIERID,FCREATETIME,FMODIFYTIME,FMASTERID,FINDEX,FISSYSPRESET,FDISABLERID,FDISABLEDATE";
        String splitIds = Joiner.on(",").join(idList);
        String whereCondition = "FID IN (" + splitIds + ")";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map =
            builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCENE", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step2:查询预警场景多语言sql
        String multiLanExportFields = "FID,FLOCALEID,FPKID,FNAME,FSIMPLENAME,FDESCRIPTION";
        // Only zh_CN names are exported.
        String paramWhereCondition = "FID IN (" + splitIds + ") AND FLOCALEID='zh_CN'";
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCENE_L", multiLanExportFields, paramWhereCondition, null, null);
        listMap.add(map);

        return listMap;
    }

    /**
     * 生成预警场景RC权限前置SQL，包含：RC组件控制、RC组件数据范围、RC组件角色、
     * RC组件关系、RC组件岗位、RC组件插件、RC组件指定范围、RC组件行政组织
     *
     * @param idList 预警场景主键集合
     */
    private List<Map<String, Object>> generateWarnSceneRCPreSQL(List<Long> idList) {
        // Every RC table is written as a delete followed by an insert that uses the same
        // condition, and each condition is keyed by scene FID.
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        // step1:删除RC组件控制sql
        String exportFields = "FID,FENTRYID,FSEQ,FWARNENTITYPERM,FFIELDNAME,FFIELDALIAS,FFIELDPATH,FVALUETYPE,FENTITYNUMBER";
        String splitIds = Joiner.on(",").join(idList);
        String whereCondition = "FID IN (" + splitIds + ")";
        String deleteConditionSql = "DELETE FROM T_HRCS_WARNRCPERM" + " WHERE " + whereCondition + ";";
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step2:查询RC组件控制sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNRCPERM", exportFields, whereCondition, null,
            null);
        listMap.add(map);

        // step3:删除RC组件数据范围sql
        exportFields =
            "FENTRYID,FID,FSEQ,FFIELDNAME,FFIELDALIAS,FFIELDPATH,FVALUETYPE,FENTITYNUMBER,FWARNPERMTYPE,FWARNDATAPERM,FDATAPERMNAME";
        // This is the same data-permission table the template export writes, here filtered by
        // scene FID. A scene export with includeObjTpl contains both sections, with the template
        // section first.
        whereCondition = "FID IN (" + splitIds + ")";
        deleteConditionSql = "DELETE FROM T_HRCS_WARNDATAPERM" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step4:查询RC组件数据范围sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNDATAPERM", exportFields, whereCondition,
            null, null);
        listMap.add(map);

        exportFields = "FENTRYID,FLOCALEID,FPKID,FDATAPERMNAME";
        // Permission names are matched through the FENTRYID of the selected scene entries and
        // limited to zh_CN.
        whereCondition = "FENTRYID IN (SELECT FENTRYID FROM T_HRCS_WARNDATAPERM WHERE FID IN (" + splitIds
            + ")) AND FLOCALEID='zh_CN'";
        // step5:删除并查询RC组件数据范围多语言sql
        deleteConditionSql = "DELETE FROM T_HRCS_WARNDATAPERM_L" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNDATAPERM_L", exportFields,
                whereCondition, null, null);
        listMap.add(map);


        // step6:删除RC组件角色sql
        exportFields = "FENTRYID,FSEQ,FPERMROLE,FPERM,FID";
        // Role, relation, position, plugin, fixed-range and admin-org rows all follow the same
        // pattern: an FID IN (scene ids) delete, then the insert.
        whereCondition = "FID IN (" + splitIds + ")";
        deleteConditionSql = "DELETE FROM T_HRCS_RCROLE" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step7:查询RC组件角色sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_RCROLE", exportFields, whereCondition,
                null, null);
        listMap.add(map);


        // step8:删除RC组件关系sql
        exportFields = "FENTRYID,FSEQ,FUSER,FRCRELATION,FSOURCETYPE,FID";
        whereCondition = "FID IN (" + splitIds + ")";
        deleteConditionSql = "DELETE FROM T_HRCS_RCRELATION" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step9:查询RC组件关系sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_RCRELATION", exportFields, whereCondition, null,
            null);
        listMap.add(map);

        // step10:删除RC组件岗位sql
        exportFields = "FENTRYID,FSEQ,FPOSITION,FPOSITIONPERM,FID";
        whereCondition = "FID IN (" + splitIds + ")";
        deleteConditionSql = "DELETE FROM T_HRCS_RCPOSITION" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step11:查询RC组件岗位sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_RCPOSITION", exportFields, whereCondition, null,
            null);
        listMap.add(map);

        // step12:删除RC组件插件sql
        exportFields = "FENTRYID,FSEQ,FSERVICECLASS,FPLUGINDESC,FID";
        whereCondition = "FID IN (" + splitIds + ")";
        deleteConditionSql = "DELETE FROM T_HRCS_RCPLUGIN" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // step13:查询RC组件插件sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_RCPLUGIN", exportFields, whereCondition, null, null);
        listMap.add(map);

        exportFields = "FENTRYID,FLOCALEID,FPKID,FPLUGINDESC";
        // Plugin descriptions are matched through plugin FENTRYID and limited to zh_CN.
        whereCondition = "FENTRYID IN (SELECT FENTRYID FROM T_HRCS_RCPLUGIN WHERE FID IN (" + splitIds
            + ")) AND FLOCALEID='zh_CN'";
        // 删除RC组件插件多语言sql
        deleteConditionSql = "DELETE FROM T_HRCS_RCPLUGIN_L" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // 查询RC组件插件多语言sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_RCPLUGIN_L", exportFields, whereCondition,
                null, null);
        listMap.add(map);

        // 删除RC组件指定范围sql
        exportFields = "FENTRYID,FSEQ,FUSER,FRCFIXUSERORG,FPERM,FID";
        whereCondition = "FID IN (" + splitIds + ")";
        deleteConditionSql = "DELETE FROM T_HRCS_RCFIX" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // 查询RC组件指定范围sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_RCFIX", exportFields, whereCondition, null, null);
        listMap.add(map);

        // 删除RC组件行政组织sql
        exportFields = "FENTRYID,FSEQ,FADMINORGFIELD,FCONTAINSSUB,FADMINORGPERM,FID";
        whereCondition = "FID IN (" + splitIds + ")";
        deleteConditionSql = "DELETE FROM T_HRCS_RCADMINORG" + " WHERE " + whereCondition + ";";
        map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        // 查询RC组件行政组织sql
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_RCADMINORG", exportFields, whereCondition,
            null, null);
        listMap.add(map);

        // Holds 20 maps, alternating delete and insert across ten tables.
        return listMap;
    }

    /**
     * 生成预警方案前置SQL
     *
     * @param idList 预警方案主键集合
     */
    private List<Map<String, Object>> generateWarnSchemePreSQL(List<Long> idList) {
        // Emits the scheme rows, then their zh_CN names; neither insert is preceded by a delete.
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        // step1:查询预警方案sql
        String exportFields = "FID,FNUMBER,FNAME,FSTATUS,FENABLE,FCREATEORGID,FORGID,FUSEORGID,FCTRLSTRATEGY,FSIMPLENAME,FDESCRIPTION,"
                + "FPUSHCHANNELS,FMERGEWAY,FMERGEDIMENSION,FISMERGE,FRECEIVER,FMSGTITLE,FMSGMAIN,FMSGCONTENT,FJUMPHANDLE,FWARNSCENEID,"
                + "FBIZAPPID,FISOPEN,FSTARTDATE,FENDDATE,FREPEATPERIOD,FWEEKDAY,FMONTHDAY,FYEARDAY,FJOBID,FPLANID,FMONITORTIME,"
                + "FCREATORID,FMODIFIERID,FCREATETIME,FMODIFYTIME,FMASTERID,FINDEX,FISSYSPRESET,FDISABLERID,FDISABLEDATE,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,"
                + "FBASECONDITION,FPUSHCHANNEL,FRECEIVERPROP,FISMERGEMSG";
        String splitIds = Joiner.on(",").join(idList);
        String whereCondition = "FID IN (" + splitIds + ")";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map =
                builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCHEME", exportFields, whereCondition, null, null);
        listMap.add(map);

        // step2:查询预警方案多语言sql
        String multiLanExportFields = "FID,FLOCALEID,FPKID,FNAME,FSIMPLENAME,FDESCRIPTION";
        // The locale filter limits the name rows to zh_CN.
        String paramWhereCondition = "FID IN (" + splitIds + ") AND FLOCALEID='zh_CN'";
        map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCHEME_L", multiLanExportFields, paramWhereCondition, null, null);
        listMap.add(map);

        return listMap;
    }

    /**
     * 导出xml文件
     * @param listPlugIn
     *            列表插件
     * @param xmlFileList
     *            存放xml文件的StringWriter集合
     */
    private void exportXmlFile(AbstractListPlugin listPlugIn, List<Map<String, StringWriter>> xmlFileList){
        // Each map may hold several files, and every entry becomes its own download.
        for (Map<String, StringWriter> longTextDataFile : xmlFileList) {
            for (Map.Entry<String, StringWriter> entry : longTextDataFile.entrySet()) {
                StringWriter sw = entry.getValue();
                // The writer's text is encoded as UTF-8, the same encoding used for the SQL file.
                byte[] xmlByteArray = sw.toString().getBytes(StandardCharsets.UTF_8);
                // The stream is closed after each file has been handed to the cache.
                try(InputStream inputStream = new ByteArrayInputStream(xmlByteArray)){
                    String fileName = getXmlFileName(entry);
                    exportFile(listPlugIn, inputStream, fileName);
                }
                catch(Exception e){
                    // A failure stops the loop, so files not yet exported are skipped; the files
                    // already opened stay downloaded.
                    throw new KDException(e, BosErrorCode.downloadFailed,
                            String.format("KSQLExpPlugin error:%s.", e.getMessage()));
                }
            }
        }
    }

    /**
     * 获取xml文件名
     * @param entry
     *                 文件名与xml内容
     * @return xml文件名
     */
    private String getXmlFileName(Map.Entry<String, StringWriter> entry){
        // The timestamp has one-second resolution, so two entries with the same base name exported
        // within one second get the same file name.
        String curDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String xmlFileName = entry.getKey();
        // The key must contain a dot, because lastIndexOf returns -1 otherwise and substring
        // throws. Example: data.xml becomes data_<yyyyMMddHHmmss>.xml, and a.b.xml keeps a.b as
        // its base.
        xmlFileName = xmlFileName.substring(0, xmlFileName.lastIndexOf('.')) + "_" + curDate + ".xml";
        return xmlFileName;
    }

    /**
     * 导出文件
     *
     * @param listPlugIn
     *            列表插件
     * @param ins
     *            输入流
     * @param sqlFileName
     *            sql文件名
     */
    private void exportFile(AbstractListPlugin listPlugIn, InputStream ins, String sqlFileName) {
        // Stores the stream content in the temp-file cache under the given name and returns a URL
        // to it.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5 * 1000);
        // Each call opens its own URL in the list view, so a single export can trigger several
        // downloads.
        listPlugIn.getView().openUrl(url);
    }

}
