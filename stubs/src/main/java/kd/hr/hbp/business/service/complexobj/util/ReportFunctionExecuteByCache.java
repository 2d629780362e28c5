/*
 * Stand-in of the platform: evaluates a calculated field's formula for one row, remembering
 * results. The parameters are the formula's referenced fields (alias -> the row's value); a dotted
 * alias is read whole. The receiver functions RECEIVER_SELF(field), RECEIVER_LEADER(field) and
 * RECEIVER_DEPTHEAD(field) take a field holding the id of a user, person, employee or assignment
 * and give the names of the users that the run resolved for that id (UserFunctionImpl), joined by
 * commas in name order, or null. The entity of the id is the base data of the referenced field
 * that holds the argument's value.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.MapContext;

import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.function.impl.UserFunctionImpl;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

public class ReportFunctionExecuteByCache {
    private final HRComplexObjContext context;
    private final List<HRComplexObjFieldInfo> fields;
    /** Field alias -> the base data its values are ids of ("" when none). */
    private final Map<String, String> baseEntities = new HashMap<>();
    private final MainEntityTypeUtil entityTypes = new MainEntityTypeUtil();

    public ReportFunctionExecuteByCache(HRComplexObjContext context, List<HRComplexObjFieldInfo> fields) {
        this.context = context;
        this.fields = fields;
    }

    /** The formula's value for the parameters (field alias -> row value). */
    public Object getFormulaVal(RptLRUCache<String, Object> cache, String formula, Expr expr, Map<String, Object> params) {
        String key = formula + "\u0000" + new TreeMap<>(params);
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Object value = expr.getExpression().evaluate(new FormulaContext(params, new Functions(params)));
        cache.put(key, value);
        return value;
    }

    /** The base data that a field's values are ids of, from the field's entity and path; "" for none. */
    private String baseEntity(String alias) {
        return baseEntities.computeIfAbsent(alias, a -> {
            for (HRComplexObjFieldInfo field : fields) {
                if (a.equals(field.getAlias()) && field.getEntityNumber() != null && field.getFullPath() != null) {
                    String number = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(field.getEntityNumber(), field.getFullPath(), entityTypes)
                            .get("baseDataNum");
                    return number == null ? "" : number;
                }
            }
            return "";
        });
    }

    /** The row's values; the receiver functions are the top-level functions. */
    private static final class FormulaContext extends MapContext implements JexlContext.NamespaceResolver {
        private final Functions functions;

        FormulaContext(Map<String, Object> params, Functions functions) {
            super(new HashMap<>(params));
            this.functions = functions;
        }

        @Override
        public Object resolveNamespace(String name) {
            return name == null ? functions : null;
        }
    }

    /** The functions a formula calls, for one row. */
    public final class Functions {
        private final Map<String, Object> params;

        Functions(Map<String, Object> params) {
            this.params = params;
        }

        public Object RECEIVER_SELF(Object id) {
            return names("RECEIVER_SELF", id);
        }

        public Object RECEIVER_LEADER(Object id) {
            return names("RECEIVER_LEADER", id);
        }

        public Object RECEIVER_DEPTHEAD(Object id) {
            return names("RECEIVER_DEPTHEAD", id);
        }

        private Object names(String function, Object id) {
            if (!(id instanceof Number)) {
                return null;
            }
            long value = ((Number) id).longValue();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() instanceof Number && ((Number) param.getValue()).longValue() == value && !baseEntity(param.getKey()).isEmpty()) {
                    Set<String> names = UserFunctionImpl.getInstance().getUserNames(function, baseEntity(param.getKey()), value);
                    if (names != null) {
                        return String.join(",", new TreeSet<>(names));
                    }
                }
            }
            return null;
        }
    }
}
