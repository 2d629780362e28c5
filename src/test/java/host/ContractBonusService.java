package host;

import java.math.BigDecimal;
import java.util.Map;

/** A plugin-field service of examples/plugin-field.sql: half the salary (parameter 1) in Sales (parameter 2), else 0.3. */
public class ContractBonusService {
    public Object calculate(Map<String, Object> params) {
        return new BigDecimal(String.valueOf(params.get("1"))).multiply(new BigDecimal("Sales".equals(params.get("2")) ? "0.5" : "0.3"));
    }
}
