/*
 * A one-argument COT function returning DOUBLE, computed as the cosine over the sine of the
 * argument converted to double; a null argument gives null.
 */
package ZenlaRo;

import java.sql.Types;

/**
 * SQL Cotangent.
 *
 */
public class CotFunction extends SqlFunction
    {
       public CotFunction()
        {
            super("COT", Types.DOUBLE, 1, 1);
        }
        @Override
        public Object evaluate(EvalContext context, Object args[]) throws Exception
        {
            checkArguments(args);
            if (isNull(args[0])) {
                return null;
            }
            else {
                double angle = CotFunction.converter.toDouble(args[0], 0.0);
                // An angle of 0, which is also the fallback for an unconvertible argument, makes
                // the sine 0, so the result is an infinity rather than an exception.
                double value = Math.cos(angle) / Math.sin(angle);
                return toResult(value);
            }
        }
    }
