/*
 * SQL CHAR_LENGTH with an integer result: for a String first argument its Java length in chars,
 * otherwise whatever LENGTH computes for the same arguments.
 */
package ZenlaRo;

import java.sql.Types;

public class CharLengthFunction extends SqlFunction {
   public CharLengthFunction() {
      super("CHAR_LENGTH", Types.INTEGER, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception {
      this.checkArguments(args);
      return args[0] instanceof String ? ((String)args[0]).length() : (new LengthFunction()).evaluate(context, args);
   }
}
