/*
 * Stand-in of the platform: a parsed calculated-field formula. It keeps the formula's text; parsing
 * and evaluating are for a served expression library, which is not on the classpath yet.
 */
package kd.bos.formula.excel;

public class Expr {
    private final String formula;

    public Expr(String formula) {
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }

    @Override
    public String toString() {
        return formula;
    }
}
