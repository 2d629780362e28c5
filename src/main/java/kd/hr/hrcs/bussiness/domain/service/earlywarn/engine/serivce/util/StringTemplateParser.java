/*
 * Reads the placeholders of a message template. A placeholder is the text between a "[" and the
 * next "]" with no bracket inside: "[#alias]" names a query field, other names ("[total]" and the
 * other system parameters) name system values. parseFields gives the placeholder names in their
 * order of first appearance, each once; callers replace them with the pattern "\\[" + name + "\\]".
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTemplateParser {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[([^\\[\\]]+)\\]");

    public StringTemplateParser() {
    }

    /**
     * "Dear [#emp.name], [total] rows" gives ["#emp.name", "total"]; null or text without
     * placeholders gives an empty list.
     */
    public List<String> parseFields(String template) {
        if (template == null || template.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> fields = new LinkedHashSet<>();
        Matcher matcher = PLACEHOLDER.matcher(template);
        while (matcher.find()) {
            fields.add(matcher.group(1));
        }
        return new ArrayList<>(fields);
    }
}
