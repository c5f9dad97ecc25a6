/*
 * Turns statement-model objects into SQL text. generate picks a writer by the statement's class:
 * INSERT, UPDATE, DELETE, MERGE, CREATE TABLE or DROP TABLE. build writes a SELECT. Values and
 * conditions pass through writeExpression, writeCondition and writeText, which append to one
 * StringBuilder and add a name to parameterNames for each "?" they emit, so the names line up with
 * binding positions. generate and build clear that list first, so getParameterNames must be read
 * after a call and before the next one. Identifiers are quoted by the dialect, and timestamp
 * functions pass through its rewriters first.
 */
package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the statements of the model as SQL text of a dialect, identifiers quoted by the dialect.
 * Values are written as "?" bindings; getParameterNames gives their names in order, by position
 * ("1", "2", ...) or, with ParameterMode.NAMED, by the parameters' own names.
 */
public class SqlGenerator {
    private final SqlDialect dialect;
    /**
     * POSITIONAL names bindings "1", "2", ...; NAMED applies only to ParameterExpression bindings,
     * since a "?" found in raw text is always named by position.
     */
    private ParameterMode parameterMode = ParameterMode.POSITIONAL;
    /**
     * One entry per "?" in output order; shared by every writer of the current call and emptied at
     * the start of generate and build.
     */
    private final List<String> parameterNames = new ArrayList<String>();

    protected SqlGenerator(SqlDialect dialect) {
        this.dialect = dialect;
    }

    public static SqlGenerator create(SqlDialect dialect) {
        return new SqlGenerator(dialect);
    }

    public SqlDialect getQuoter() {
        return dialect;
    }

    public void setParameterMode(ParameterMode mode) {
        this.parameterMode = mode;
    }

    /** The names of the bindings of the last statement generated, in order. */
    public String[] getParameterNames() {
        // A new array each call, so a later generate leaves an array already returned unchanged.
        return parameterNames.toArray(new String[0]);
    }

    public String generate(SqlStatement statement) throws Exception {
        // Without this, names would keep counting from the last statement: after one with two
        // bindings, the next statement's first binding would be named "3".
        parameterNames.clear();
        StringBuilder sql = new StringBuilder();
        if (statement instanceof InsertStatement) {
            writeInsert(sql, (InsertStatement)statement);
        } else if (statement instanceof UpdateStatement) {
            writeUpdate(sql, (UpdateStatement)statement);
        } else if (statement instanceof DeleteStatement) {
            DeleteStatement delete = (DeleteStatement)statement;
            // formatTable adds the alias, so columns in the WHERE condition that belong to this
            // table can be written as alias.column.
            sql.append("DELETE FROM ").append(formatTable(delete.getTable()));
            writeWhere(sql, " WHERE ", delete.getWhere());
        } else if (statement instanceof MergeStatement) {
            writeMerge(sql, (MergeStatement)statement);
        } else if (statement instanceof CreateTableStatement) {
            writeCreateTable(sql, (CreateTableStatement)statement);
        } else if (statement instanceof DropTableStatement) {
            sql.append("DROP TABLE ").append(formatName(statement.getTable()));
        } else {
            // Any other statement class, including the executable ones, has no SQL form here.
            throw new SnowflakeException("CoreException", "Cannot generate SQL for " + statement.getClass().getSimpleName());
        }
        return sql.toString();
    }

    public String generate(MergeStatement merge) throws Exception {
        // The cast selects the SqlStatement overload; without it this method would call itself
        // forever.
        return generate((SqlStatement)merge);
    }

    /** SELECT columns FROM source [WHERE condition]. */
    public String build(SelectBuilder select) throws Exception {
        parameterNames.clear();
        StringBuilder sql = new StringBuilder("SELECT ");
        ColumnList columns = select.getColumns();
        if (columns == null || columns.size() == 0) {
            sql.append("*");
        } else {
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                // Each column must be an Expression; any other element fails the cast.
                writeExpression(sql, (Expression)columns.get(i));
            }
        }
        sql.append(" FROM ").append(formatTable(select.getSource()));
        writeWhere(sql, " WHERE ", select.getWhere());
        return sql.toString();
    }

    /** The quoted names of the columns, separated by ", ". */
    public String formatColumns(ColumnList columns) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            Object column = columns.get(i);
            // The list may hold Expressions or plain values; a plain null is quoted as the text
            // "null".
            sql.append(dialect.quote(column instanceof Expression ? ((Expression)column).getName() : String.valueOf(column)));
        }
        return sql.toString();
    }

    /** The quoted, dot-joined non-empty parts database, schema and name. */
    public String formatName(InformationSchemaParams table) {
        StringBuilder sql = new StringBuilder();
        // Null or empty parts are skipped: database null, schema PUBLIC and name T give the quoted
        // PUBLIC, a dot and the quoted T; all parts empty give "".
        for (String part : new String[] { table.getDatabase(), table.getSchema(), table.getName() }) {
            if (!StringHelper.isNullOrEmpty(part)) {
                if (sql.length() > 0) {
                    sql.append('.');
                }
                sql.append(dialect.quote(part));
            }
        }
        return sql.toString();
    }

    /** The table's name followed by AS and its alias, if it has one. */
    protected String formatTable(InformationSchemaParams table) {
        String name = formatName(table);
        return StringHelper.isNullOrEmpty(table.getAlias()) ? name : name + " AS " + dialect.quote(table.getAlias());
    }

    private void writeInsert(StringBuilder sql, InsertStatement insert) throws Exception {
        sql.append("INSERT INTO ").append(formatName(insert.getTable()));
        ColumnList columns = insert.getColumns();
        List values = new ArrayList();
        // With named columns, each column carries its own value. Without them, the values of
        // getValueList are written in order and no column list is written.
        if (columns.size() > 0) {
            sql.append(" (");
            for (int i = 0; i < columns.size(); i++) {
                ColumnExpression column = (ColumnExpression)columns.get(i);
                sql.append(i > 0 ? ", " : "").append(dialect.quote(column.getName()));
                values.add(column.getValue());
            }
            sql.append(")");
        } else {
            values.addAll(insert.getValueList());
        }
        sql.append(" VALUES (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i > 0 ? ", " : "");
            writeExpression(sql, (Expression)values.get(i));
        }
        sql.append(")");
    }

    private void writeUpdate(StringBuilder sql, UpdateStatement update) throws Exception {
        sql.append("UPDATE ").append(formatTable(update.getTable())).append(" SET ");
        writeAssignments(sql, update.getColumns());
        writeWhere(sql, " WHERE ", update.getWhere());
    }

    private void writeAssignments(StringBuilder sql, ColumnList columns) throws Exception {
        for (int i = 0; i < columns.size(); i++) {
            ColumnExpression column = (ColumnExpression)columns.get(i);
            sql.append(i > 0 ? ", " : "").append(dialect.quote(column.getName())).append(" = ");
            // Bindings are named in text order, so in an UPDATE the SET values get lower positions
            // than the WHERE values.
            writeExpression(sql, column.getValue());
        }
    }

    private void writeMerge(StringBuilder sql, MergeStatement merge) throws Exception {
        sql.append("MERGE INTO ").append(formatTable(merge.getTable()))
                .append(" USING ").append(formatTable(merge.getSource()));
        // The condition is written after ON; a null condition leaves the ON clause out.
        writeWhere(sql, " ON ", merge.getWhere());
        // The merge's column list holds the WHEN actions, which are written in list order; any
        // other object in it is skipped.
        for (Object action : merge.getColumns()) {
            if (action instanceof UpdateAction) {
                ColumnList columns = ((UpdateAction)action).getColumns();
                // An update with nothing to set is left out: every column is a key.
                if (columns.size() > 0) {
                    sql.append(" WHEN MATCHED THEN UPDATE SET ");
                    writeAssignments(sql, columns);
                }
            } else if (action instanceof InsertAction) {
                ColumnList columns = ((InsertAction)action).getColumns();
                sql.append(" WHEN NOT MATCHED THEN INSERT (");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i > 0 ? ", " : "").append(dialect.quote(((ColumnExpression)columns.get(i)).getName()));
                }
                sql.append(") VALUES (");
                // Names and values come from the same list in the same order, so each value lines
                // up with its column.
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i > 0 ? ", " : "");
                    writeExpression(sql, ((ColumnExpression)columns.get(i)).getValue());
                }
                sql.append(")");
            } else if (action instanceof DeleteAction) {
                sql.append(" WHEN MATCHED THEN DELETE");
            }
        }
    }

    private void writeCreateTable(StringBuilder sql, CreateTableStatement create) {
        sql.append("CREATE ");
        if (!StringHelper.isNullOrEmpty(create.getTableType())) {
            // A table kind such as TEMPORARY goes between CREATE and TABLE.
            sql.append(create.getTableType()).append(' ');
        }
        sql.append("TABLE ").append(formatName(create.getTable())).append(" (");
        ColumnList columns = create.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            ColumnDefinition column = (ColumnDefinition)columns.get(i);
            sql.append(i > 0 ? ", " : "").append(dialect.quote(column.name)).append(' ').append(formatType(column));
        }
        sql.append(")");
    }

    /** The column's type with the precision and scale it takes: NUMBER(38, 0), VARCHAR(10), TIMESTAMP_NTZ(9). */
    private static String formatType(ColumnDefinition column) {
        // Upper-cased first, so the comparisons below ignore case; no internal type gives TEXT.
        String type = StringHelper.isNullOrEmpty(column.internalType) ? "TEXT" : column.internalType.toUpperCase();
        // A precision of "0" counts as no precision.
        boolean hasPrecision = !StringHelper.isNullOrEmpty(column.precision) && !"0".equals(column.precision);
        boolean hasScale = !StringHelper.isNullOrEmpty(column.scale);
        if (type.equals("NUMBER") || type.equals("DECIMAL") || type.equals("NUMERIC") || type.equals("FIXED")) {
            // Every numeric kind is written as NUMBER. DECIMAL with precision 10 and no scale
            // gives NUMBER(10, 0); with no precision the scale is dropped.
            return hasPrecision ? "NUMBER(" + column.precision + ", " + (hasScale ? column.scale : "0") + ")" : "NUMBER";
        }
        if (type.equals("TEXT") || type.equals("VARCHAR") || type.equals("CHAR") || type.equals("STRING") || type.equals("BINARY")) {
            // Precision is the length: VARCHAR with precision 10 gives VARCHAR(10).
            return hasPrecision ? type + "(" + column.precision + ")" : type;
        }
        if (type.startsWith("TIMESTAMP") || type.equals("TIME")) {
            // Scale is the number of fractional-second digits: TIMESTAMP_NTZ with scale 9 gives
            // TIMESTAMP_NTZ(9); precision is ignored.
            return hasScale ? type + "(" + column.scale + ")" : type;
        }
        // Other types are written by name alone, with precision and scale dropped.
        return type;
    }

    private void writeWhere(StringBuilder sql, String keyword, Condition condition) throws Exception {
        if (condition != null) {
            sql.append(keyword);
            writeCondition(sql, condition);
        }
    }

    private void writeCondition(StringBuilder sql, Condition condition) throws Exception {
        if (condition instanceof ComparisonCondition) {
            ComparisonCondition comparison = (ComparisonCondition)condition;
            writeExpression(sql, comparison.getLeft());
            sql.append(' ').append(comparison.getOperator().getSymbol()).append(' ');
            writeExpression(sql, comparison.getRight());
        } else if (condition instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition)condition;
            writeOperand(sql, logical.getLeft(), logical.getOperator());
            sql.append(' ').append(logical.getOperator().getKeyword()).append(' ');
            writeOperand(sql, logical.getRight(), logical.getOperator());
        } else {
            // Any other condition is copied as its text, with its "?" marks counted by writeText.
            writeText(sql, condition.getText());
        }
    }

    /** A condition under AND or OR: one joined by the other operator is put in parentheses. */
    private void writeOperand(StringBuilder sql, Condition condition, LogicalOperator outer) throws Exception {
        // Only a nested AND or OR joined by the other operator gets parentheses: AND under OR
        // gives "(a = ? AND b = ?) OR c = ?", while AND under AND stays flat.
        boolean parenthesize = condition instanceof LogicalCondition && ((LogicalCondition)condition).getOperator() != outer;
        sql.append(parenthesize ? "(" : "");
        writeCondition(sql, condition);
        sql.append(parenthesize ? ")" : "");
    }

    protected void writeExpression(StringBuilder sql, Expression expression) throws Exception {
        if (expression == null) {
            // An INSERT or MERGE column without a value ends up here.
            throw new SnowflakeException("CoreException", "Cannot generate SQL for a column without a value.");
        } else if (expression instanceof ParameterExpression) {
            sql.append('?');
            // The position is taken before the add, so the first binding is named "1".
            parameterNames.add(parameterMode == ParameterMode.NAMED ? expression.getName() : String.valueOf(parameterNames.size() + 1));
        } else if (expression instanceof ColumnExpression) {
            InformationSchemaParams table = ((ColumnExpression)expression).getTable();
            if (table != null) {
                // A column's table is named by its alias if it has one, else by its full dotted
                // name; with no table the column is written bare.
                sql.append(StringHelper.isNullOrEmpty(table.getAlias()) ? formatName(table) : dialect.quote(table.getAlias())).append('.');
            }
            sql.append(dialect.quote(expression.getName()));
        } else if (expression instanceof ColumnWildcard) {
            String table = ((ColumnWildcard)expression).getTableName();
            sql.append(table == null ? "*" : dialect.quote(table) + ".*");
        } else if (expression instanceof ArgumentExpression) {
            writeText(sql, ((ArgumentExpression)expression).getText());
        } else if (expression instanceof TimestampFunction) {
            // The rewriter's result is cast to TimestampFunction, so a matching rewriter must
            // return one.
            writeFunction(sql, (TimestampFunction)rewrite(expression));
        } else {
            throw new SnowflakeException("CoreException", "Cannot generate SQL for " + expression.getClass().getSimpleName());
        }
    }

    /** The node the first of the dialect's rewriters that matches the expression gives; else the expression. */
    private Node rewrite(Expression expression) throws Exception {
        // The first match wins, so the order of getRewriters matters; the plain SqlDialect has
        // none.
        for (Rewriter rewriter : dialect.getRewriters()) {
            if (rewriter.matches(expression)) {
                return rewriter.rewrite(expression);
            }
        }
        return expression;
    }

    /**
     * name(arguments). Without arguments the SQL keywords CURRENT_TIMESTAMP, CURRENT_DATE,
     * CURRENT_TIME and LOCALTIMESTAMP are written bare, other functions with "()".
     */
    void writeFunction(StringBuilder sql, TimestampFunction function) throws Exception {
        sql.append(function.getName());
        ColumnList<Expression> arguments = function.getArguments();
        if (arguments.size() == 0) {
            // Compared without case: current_date is written bare, while NOW is written NOW().
            if (!TIME_KEYWORDS.contains(function.getName().toUpperCase())) {
                sql.append("()");
            }
            return;
        }
        sql.append('(');
        for (int i = 0; i < arguments.size(); i++) {
            sql.append(i > 0 ? ", " : "");
            // Arguments are written through writeExpression, so bindings inside them take their
            // positions in text order.
            writeExpression(sql, arguments.get(i));
        }
        sql.append(')');
    }

    private static final List<String> TIME_KEYWORDS = java.util.Arrays.asList("CURRENT_TIMESTAMP", "CURRENT_DATE", "CURRENT_TIME", "LOCALTIMESTAMP");

    /** Text as parsed: each "?" outside quotes is a binding named by its position. */
    private void writeText(StringBuilder sql, String text) {
        // Zero means outside quotes; otherwise it holds the quote character that opened the run.
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quote != 0) {
                // Only the opening character closes the run. In 'it''s ?' the doubled quote closes
                // and reopens it, so that "?" stays quoted and is not counted.
                quote = ch == quote ? 0 : quote;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '?') {
                // Named by position even in NAMED mode.
                parameterNames.add(String.valueOf(parameterNames.size() + 1));
            }
            // Each character is copied unchanged; the scan only counts bindings.
            sql.append(ch);
        }
    }
}
