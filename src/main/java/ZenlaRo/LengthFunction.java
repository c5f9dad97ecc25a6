package ZenlaRo;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Types;

/**
 * SQL LENGTH: characters of a text, bytes of a binary value, characters of any other value's text.
 */
public class LengthFunction extends SqlFunction {

    public LengthFunction() {
        super("LENGTH", Types.INTEGER, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        checkArguments(args);
        Object value = args[0];
        if (isNull(value)) {
            return null;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length;
        }
        if (value instanceof Blob) {
            return (int) ((Blob) value).length();
        }
        if (value instanceof Clob) {
            return (int) ((Clob) value).length();
        }
        return value.toString().length();
    }
}
