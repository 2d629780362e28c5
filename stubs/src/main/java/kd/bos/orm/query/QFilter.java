/*
 * Stand-in of the platform: a query condition (property, compare, value) with nested and/or
 * conditions applied in order. toString() gives a text that QFilter.of parses back into the same
 * tree; the same parser reads DataSet filter expressions. A filter becomes a parameterised SQL
 * condition (toSql) or is tested against a row in memory (test).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * A condition of property, compare and value, with an ordered list of AND/OR nests that and/or
 * append in place; toString, toSql and test each fold the nests left to right onto the term. The
 * Parser rebuilds such a tree from text, AND binding tighter than OR, and takes each ? from params
 * in order. toSql adds values to the caller's list in the order of its ? marks, writing a
 * numeric-literal property and value inline; test checks a row in memory through compare, which
 * orders numbers by value, reads date text in two patterns and otherwise compares text.
 */
public class QFilter implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    /** The nested conditions; with copy, a list of copies. */
    public List<QFilterNest> getNests(boolean copy) {
        if (!copy) {
            return nests;
        }
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return list;
    }

    /** A copy of this condition, with copies of its nested conditions when withNests. */
    public QFilter __copy(boolean withNests) {
        return withNests ? copy() : new QFilter(property, cp, value);
    }

    public QFilter copy() {
        QFilter q = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            q.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return q;
    }

    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    // ---- text form ----

    @Override
    public String toString() {
        String s = termText();
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.op + " (" + n.filter + ")";
        }
        return s;
    }

    private String termText() {
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return property + " " + cp;
        }
        return property + " " + cp + " " + valueText(value);
    }

    private static String valueText(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof QEmptyValue) {
            return "' '";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat(DATE_FORMAT).format((Date) v) + "'";
        }
        Collection<?> items = items(v);
        if (items != null) {
            List<String> texts = new ArrayList<>();
            for (Object o : items) {
                texts.add(valueText(o));
            }
            return "(" + String.join(",", texts) + ")";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private static Collection<?> items(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) v) {
                l.add(x);
            }
            return l;
        }
        return null;
    }

    // ---- SQL ----

    /** The condition as SQL; columnOf turns a property into its column expression. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String s = termSql(columnOf, params);
        for (QFilterNest n : nests) {
            s = "(" + s + " " + n.op + " " + n.filter.toSql(columnOf, params) + ")";
        }
        return nests.isEmpty() ? "(" + s + ")" : s;
    }

    private String termSql(Function<String, String> columnOf, List<Object> params) {
        String col = isLiteral(property) ? property : columnOf.apply(property);
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                Collection<?> list = items(value);
                if (list == null) {
                    list = value == null ? new ArrayList<>() : List.of(value);
                }
                if (list.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                List<String> marks = new ArrayList<>();
                for (Object o : list) {
                    marks.add("?");
                    params.add(o);
                }
                return col + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(",", marks) + ")";
            }
            default:
                break;
        }
        String op = "==".equals(cp) ? "=" : "!=".equals(cp) ? "<>" : cp.toUpperCase(Locale.ROOT);
        if (value instanceof QEmptyValue) {
            String empty = "(" + col + " IS NULL OR CAST(" + col + " AS VARCHAR) IN ('', ' ', '0'))";
            return "<>".equals(op) ? "NOT " + empty : empty;
        }
        if (value == null) {
            return "<>".equals(op) ? col + " IS NOT NULL" : col + " IS NULL";
        }
        if (isLiteral(property) && (value instanceof Number || isLiteral(value.toString()))) {
            return col + " " + op + " " + value;
        }
        params.add(value);
        return col + " " + op + " ?";
    }

    private static boolean isLiteral(String s) {
        return s != null && s.matches("-?\\d+(\\.\\d+)?");
    }

    // ---- in memory ----

    /** Whether a row passes; valueOf gives a property's value. */
    public boolean test(Function<String, Object> valueOf) {
        boolean r = testTerm(valueOf);
        for (QFilterNest n : nests) {
            r = n.isAnd() ? r && n.filter.test(valueOf) : r || n.filter.test(valueOf);
        }
        return r;
    }

    private boolean testTerm(Function<String, Object> valueOf) {
        Object left = isLiteral(property) ? new BigDecimal(property) : valueOf.apply(property);
        switch (cp) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "in":
            case "not in": {
                Collection<?> list = items(value);
                boolean found = false;
                for (Object o : list == null ? List.of(value) : list) {
                    found |= compare(left, o) == 0;
                }
                return "in".equals(cp) == found;
            }
            case "like":
            case "not like": {
                boolean m = left != null && like(left.toString(), String.valueOf(value));
                return "like".equals(cp) == m;
            }
            default:
                break;
        }
        if (value instanceof QEmptyValue) {
            boolean empty = left == null || "".equals(left.toString().trim()) || "0".equals(left.toString());
            return ("!=".equals(cp) || "<>".equals(cp)) != empty;
        }
        if (left == null || value == null) {
            return ("!=".equals(cp) || "<>".equals(cp)) ? left != value : left == value && ("=".equals(cp) || "==".equals(cp));
        }
        int c = compare(left, value);
        switch (cp) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case "<":
                return c < 0;
            case ">=":
                return c >= 0;
            case "<=":
                return c <= 0;
            default:
                throw new UnsupportedOperationException("compare " + cp);
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /** Compares two values: numbers by value, dates by time, booleans as 1/0, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean) {
            a = (Boolean) a ? 1 : 0;
        }
        if (b instanceof Boolean) {
            b = (Boolean) b ? 1 : 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        BigDecimal na = toNumber(a);
        BigDecimal nb = toNumber(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toNumber(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date toDate(Object o) {
        if (o instanceof Date) {
            return (Date) o;
        }
        String s = o.toString().trim();
        for (String f : new String[]{DATE_FORMAT, "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                if (s.length() == f.length()) {
                    return fmt.parse(s);
                }
            } catch (java.text.ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    public static class QFilterNest implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "AND".equals(op);
        }
    }

    /** Reads the text form: comparisons joined by AND/OR (AND binds tighter), with parentheses. */
    private static final class Parser {
        private final String s;
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String s, Object[] params) {
            this.s = s;
            this.params = params == null ? new Object[0] : params;
        }

        QFilter parse() {
            QFilter q = or();
            skip();
            if (pos < s.length()) {
                throw new IllegalArgumentException("cannot read filter at " + pos + ": " + s);
            }
            return q;
        }

        private QFilter or() {
            QFilter q = and();
            while (word("or")) {
                q = q.or(and());
            }
            return q;
        }

        private QFilter and() {
            QFilter q = term();
            while (word("and")) {
                q = q.and(term());
            }
            return q;
        }

        private QFilter term() {
            skip();
            if (peek() == '(') {
                int save = pos;
                pos++;
                QFilter inner = or();
                skip();
                if (peek() == ')') {
                    pos++;
                    return inner;
                }
                pos = save;
            }
            String left = operand();
            skip();
            String op = operator();
            if (op.equals("is null") || op.equals("is not null")) {
                return new QFilter(left, op, null);
            }
            Object v = value(op.endsWith("in"));
            return new QFilter(left, op, v);
        }

        private String operand() {
            skip();
            if (peek() == '\'') {
                return (String) string();
            }
            int start = pos;
            while (pos < s.length() && !Character.isWhitespace(s.charAt(pos)) && "=<>!(),".indexOf(s.charAt(pos)) < 0) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("cannot read filter at " + pos + ": " + s);
            }
            return s.substring(start, pos);
        }

        private String operator() {
            for (String op : new String[]{">=", "<=", "<>", "!=", "==", "=", ">", "<"}) {
                if (s.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            if (word("is")) {
                boolean not = word("not");
                if (!word("null")) {
                    throw new IllegalArgumentException("expected null at " + pos + ": " + s);
                }
                return not ? "is not null" : "is null";
            }
            boolean not = word("not");
            if (word("in")) {
                return not ? "not in" : "in";
            }
            if (word("like")) {
                return not ? "not like" : "like";
            }
            if (word("ftlike")) {
                return "ftlike";
            }
            throw new IllegalArgumentException("unknown operator at " + pos + ": " + s);
        }

        private Object value(boolean list) {
            skip();
            if (list && peek() == '(') {
                pos++;
                List<Object> items = new ArrayList<>();
                skip();
                if (peek() == ')') {
                    pos++;
                    return items;
                }
                while (true) {
                    items.add(value(false));
                    skip();
                    char c = peek();
                    pos++;
                    if (c == ')') {
                        return items;
                    }
                    if (c != ',') {
                        throw new IllegalArgumentException("expected , or ) at " + pos + ": " + s);
                    }
                }
            }
            if (peek() == '\'') {
                return string();
            }
            if (peek() == '?') {
                pos++;
                return params[param++];
            }
            String tok = operand();
            if (tok.matches("-?\\d+")) {
                long l = Long.parseLong(tok);
                return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
            }
            if (tok.matches("-?\\d*\\.\\d+")) {
                return new BigDecimal(tok);
            }
            if (tok.equalsIgnoreCase("true") || tok.equalsIgnoreCase("false")) {
                return Boolean.valueOf(tok.toLowerCase(Locale.ROOT));
            }
            if (tok.equalsIgnoreCase("null")) {
                return null;
            }
            return tok;
        }

        private Object string() {
            StringBuilder b = new StringBuilder();
            pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '\'') {
                    if (peek() == '\'') {
                        b.append('\'');
                        pos++;
                        continue;
                    }
                    return b.toString();
                }
                b.append(c);
            }
            throw new IllegalArgumentException("unclosed text in " + s);
        }

        private boolean word(String w) {
            skip();
            int end = pos + w.length();
            if (s.regionMatches(true, pos, w, 0, w.length()) && (end == s.length() || !Character.isLetterOrDigit(s.charAt(end)) && s.charAt(end) != '_')) {
                pos = end;
                return true;
            }
            return false;
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }
    }
}
