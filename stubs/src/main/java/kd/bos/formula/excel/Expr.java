/*
 * Stand-in of the platform: a parsed calculated-field formula: its text and the expression the
 * served expression library (Apache Commons JEXL) parsed from it.
 */
package kd.bos.formula.excel;

import org.apache.commons.jexl3.JexlExpression;

public class Expr {
    private final String formula;
    private final JexlExpression expression;

    public Expr(String formula, JexlExpression expression) {
        this.formula = formula;
        this.expression = expression;
    }

    public JexlExpression getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        return formula;
    }
}
