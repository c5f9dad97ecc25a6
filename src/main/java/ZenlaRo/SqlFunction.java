package ZenlaRo;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A scalar SQL function: its name, the java.sql.Types code of its result and how many arguments it
 * takes.
 */
public abstract class SqlFunction {

    /** Converts argument values to numbers. */
    protected static final Converter converter = new Converter();

    private final String name;
    private final int resultType;
    private final int minArgs;
    private final int maxArgs;

    protected SqlFunction(String name, int resultType, int minArgs, int maxArgs) {
        this.name = name;
        this.resultType = resultType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public abstract Object evaluate(EvalContext context, Object[] args) throws Exception;

    /** Fails when the number of arguments is outside what the function takes. */
    protected void checkArguments(Object[] args) throws SQLException {
        int count = args == null ? 0 : args.length;
        if (count < minArgs || count > maxArgs) {
            String expected = minArgs == maxArgs ? String.valueOf(minArgs) : minArgs + " to " + maxArgs;
            throw new SQLException("The function " + name + " takes " + expected + " argument(s), not " + count + ".");
        }
    }

    protected static boolean isNull(Object value) {
        return value == null || value instanceof NullValue;
    }

    /** The result in the function's result type; NaN and infinities give NULL. */
    protected Object toResult(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return null;
        }
        switch (resultType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return (int) value;
            case Types.BIGINT:
                return (long) value;
            case Types.REAL:
            case Types.FLOAT:
                return (float) value;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return BigDecimal.valueOf(value);
            default:
                return value;
        }
    }

    /** Number conversion of argument values. */
    public static class Converter {

        /** The value as a double; NULL gives the default; text is parsed. */
        public double toDouble(Object value, double defaultValue) throws SQLException {
            if (isNull(value)) {
                return defaultValue;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof Boolean) {
                return ((Boolean) value) ? 1 : 0;
            }
            String text = value.toString().trim();
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                throw new SQLException("The value '" + text + "' is not a number.");
            }
        }
    }
}
