/*
 * Parses one SQL text with JSqlParser and turns what it can read into the driver's model. When the
 * text can't be parsed, or its model can't be built, the text is typed by its first keyword or as
 * a bare procedure name. of sets the bound-value count, then parse runs a Writer with no rewriters
 * only to detect NativeQuery table sources, then buildModel dispatches on the statement kind to
 * buildSelect, buildInsert, buildUpdate or the inline DELETE and EXECUTE cases, which share
 * toExpression, toCondition and toTable. getServiceSql later writes the parsed tree back through a
 * Writer carrying the dialect's rewriters, and returns the user's text whenever nothing changed.
 */
package ZenlaRo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeKeyExpression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

/**
 * One SQL statement as the driver sees it: the user's text, its type, and the parts of it the
 * driver reads (the SELECT's model, the INSERT/UPDATE/DELETE statement, the procedure called).
 * The text is parsed with JSqlParser; text it can't read (PUT, COPY, USE, ...) keeps the type of its
 * first keyword, and a text that is only a procedure name is of type SP.
 */
public class SessionContext {
    /** Names of functions that give the current date or time; their calls become TimestampFunction. */
    private static final List<String> TIMESTAMP_FUNCTIONS = java.util.Arrays.asList(
            "NOW", "CURRENT_TIMESTAMP", "LOCALTIMESTAMP", "SYSDATE", "SYSTIMESTAMP", "GETDATE",
            "CURRENT_DATE", "CURRENT_TIME", "LOCALTIME");
    /** Commands of one word that are not procedure names. */
    private static final List<String> TRANSACTION_WORDS = java.util.Arrays.asList("BEGIN", "END", "COMMIT", "ROLLBACK");
    /**
     * A double-quoted identifier, in which a doubled quote stands for one quote, or an unquoted
     * one that starts with a letter, underscore or dollar sign and goes on with those or digits.
     */
    private static final String IDENTIFIER = "(\"([^\"]|\"\")*\"|[A-Za-z_$][A-Za-z0-9_$]*)";
    /** name, schema.name or db.schema.name, optionally followed by an argument list. */
    private static final Pattern PROCEDURE_NAME = Pattern.compile(
            IDENTIFIER + "(\\s*\\.\\s*" + IDENTIFIER + "){0,2}\\s*(\\(.*\\))?\\s*;?", Pattern.DOTALL);

    /**
     * Null for a context built from a model statement, which is never parsed.
     */
    private final String sql;
    /**
     * Set by parse from the parsed statement's kind, or by typeOfText when the text isn't parsed
     * or its model can't be built.
     */
    private StatementType statementType;
    /**
     * The JSqlParser tree; null when the text can't be parsed or its model can't be built, which
     * makes getServiceSql send the text unchanged.
     */
    private net.sf.jsqlparser.statement.Statement parsed;
    private SelectQuery select;
    private SqlStatement statement;
    /**
     * A CALL or a bare procedure name fills callInfo, and an EXEC or EXECUTE fills execInfo; no
     * text fills both.
     */
    private ProcedureCall callInfo;
    private ProcedureCall execInfo;
    /**
     * True when a NativeQuery('...') table source somewhere in the statement would be rewritten;
     * buildSelect then returns a NativeQueryTableSource model.
     */
    private boolean hasNativeQuery;
    /** The number of values bound to the text; a bare procedure name without arguments is called with them. */
    private int boundValues;

    /** A context for a statement of the model (for rewriting it); it has no text. */
    public SessionContext(SqlStatement statement) {
        // With no text there is no parse: parsed stays null, and the type comes only from the
        // model's class, with OTHER for any class not listed.
        this.sql = null;
        this.statement = statement;
        this.statementType = statement instanceof InsertStatement ? StatementType.INSERT
                : statement instanceof UpdateStatement ? StatementType.UPDATE
                : statement instanceof DeleteStatement ? StatementType.DELETE
                : statement instanceof MergeStatement ? StatementType.MERGE
                : StatementType.OTHER;
    }

    /**
     * Only of builds a text context, so the bound-value count is set and parse has run before the
     * context is handed out.
     */
    private SessionContext(String sql) {
        this.sql = sql;
    }

    public static SessionContext of(String sql) throws Exception {
        // With no bound values, a bare procedure name without an argument list is sent as a call
        // with empty parentheses.
        return of(sql, 0);
    }

    public static SessionContext of(String sql, int boundValues) throws Exception {
        SessionContext context = new SessionContext(sql);
        // Must be set before parse, because parsing a bare procedure name calls getServiceSql,
        // which reads boundValues to build the CALL text.
        context.boundValues = boundValues;
        context.parse();
        return context;
    }

    /** The user's text, unchanged. */
    public String getSql() {
        return sql;
    }

    public StatementType getStatementType() {
        return statementType;
    }

    /** The model of a SELECT; null for other statements and for a SELECT JSqlParser can't read. */
    public SelectQuery getSelect() {
        return select;
    }

    /** The InsertStatement, UpdateStatement or DeleteStatement of a DML text; null otherwise. */
    public SqlStatement getStatement() {
        return statement;
    }

    /** The procedure of a CALL or of a bare procedure name (SP); null for other statements. */
    public ProcedureCall getCallInfo() {
        return callInfo;
    }

    /** The procedure of an EXEC or EXECUTE; null for other statements. */
    public ProcedureCall getExecInfo() {
        return execInfo;
    }

    /** The target of a load of this INSERT: its table and column list. */
    public StageSource getStageSource() {
        // Only DML texts and model contexts have a statement; SELECT, CALL and unparsed texts give
        // null.
        if (statement == null) {
            return null;
        }
        // Only an INSERT carries a column list; other statements give their table with null
        // columns.
        ColumnList columns = statement instanceof InsertStatement ? ((InsertStatement)statement).getColumns() : null;
        return new StageSource(statement.getTable(), columns);
    }

    /**
     * The text to send to the service. It is the user's text, except that a NativeQuery('...')
     * table source is written as the derived table (...), and that with a dialect (null when
     * QueryPassthrough is on) whose rewriters change the statement, the changed statement is
     * written out. A bare procedure name (SP) is sent as a CALL of it, with a "?" per bound value
     * when it has no argument list.
     */
    public String getServiceSql(SqlDialect dialect) throws Exception {
        // For example, my_proc; with two bound values becomes CALL my_proc(?, ?), while my_proc(1)
        // becomes CALL my_proc(1) whatever is bound.
        if (statementType == StatementType.SP) {
            String call = sql.trim();
            if (call.endsWith(";")) {
                // The semicolon is dropped so that an added argument list doesn't land after it.
                call = call.substring(0, call.length() - 1).trim();
            }
            return "CALL " + call + (call.endsWith(")") ? "" : "(" + String.join(", ", java.util.Collections.nCopies(boundValues, "?")) + ")");
        }
        // Unparsed text, including text whose model failed, goes out exactly as the user wrote it.
        if (parsed == null) {
            return sql;
        }
        // With no dialect the rewriter list is empty, so only NativeQuery table sources can change
        // the text.
        Writer writer = new Writer(dialect == null ? java.util.Collections.<Rewriter>emptyList() : dialect.getRewriters(), dialect);
        String text = writer.write(parsed);
        // The deparsed text may differ from the user's in spacing or case, so it is used only when
        // something was really rewritten.
        return writer.changed ? text : sql;
    }

    private void parse() throws Exception {
        try {
            // Any parse failure only means that the text is typed by its first word below.
            parsed = CCJSqlParserUtil.parse(sql);
        } catch (Exception e) {
            parsed = null;
        }
        if (parsed != null) {
            try {
                // A Writer without rewriters can change only NativeQuery table sources, so its
                // changed flag tells whether one is present; the text it writes is discarded.
                Writer detector = new Writer(java.util.Collections.<Rewriter>emptyList(), null);
                detector.write(parsed);
                hasNativeQuery = detector.changed;
                // Runs after hasNativeQuery is known, because buildSelect picks its model class
                // from it.
                buildModel();
            } catch (RuntimeException e) {
                // The model only helps: a statement whose parts can't be read runs as written.
                parsed = null;
                // All model fields are reset together, so no half-built model is left beside the
                // text-based type set below.
                select = null;
                statement = null;
                callInfo = null;
                execInfo = null;
            }
        }
        if (parsed == null) {
            // This also replaces any type that buildModel set before it failed.
            statementType = typeOfText();
            if (statementType == StatementType.CALL || statementType == StatementType.EXEC) {
                // Drops the first word and the white space after it: CALL db.s.p(1, 2) leaves
                // db.s.p(1, 2), and the name is cut at the first parenthesis to db.s.p, with no
                // arguments read.
                String rest = sql.trim().replaceFirst("^\\S+\\s*", "");
                ProcedureCall info = new ProcedureCall(rest.replaceFirst("(?s)\\(.*", ""), new ColumnList<Expression>());
                if (statementType == StatementType.CALL) {
                    callInfo = info;
                } else {
                    execInfo = info;
                }
            } else if (statementType == StatementType.SP) {
                // Builds the CALL text, with a ? per bound value when needed, and runs it through
                // of again, so the procedure is read as a written CALL would be; the inner context
                // has no bound values, but its text already has an argument list.
                callInfo = of(getServiceSql(null)).callInfo;
            }
        }
    }

    private void buildModel() {
        if (parsed instanceof Select) {
            statementType = StatementType.SELECT;
            select = buildSelect((Select)parsed);
        } else if (parsed instanceof Insert) {
            statementType = StatementType.INSERT;
            statement = buildInsert((Insert)parsed);
        } else if (parsed instanceof Update) {
            statementType = StatementType.UPDATE;
            statement = buildUpdate((Update)parsed);
        } else if (parsed instanceof Delete) {
            statementType = StatementType.DELETE;
            Delete delete = (Delete)parsed;
            // The DELETE model gets only its table and its WHERE condition.
            DeleteStatement model = new DeleteStatement(new SnowflakeDialect());
            model.setTable(toTable(delete.getTable()));
            model.setWhere(toCondition(delete.getWhere()));
            statement = model;
        } else if (parsed instanceof Execute) {
            Execute execute = (Execute)parsed;
            ColumnList<Expression> arguments = new ColumnList<Expression>();
            if (execute.getExprList() != null) {
                // Each argument goes through toExpression, so ? becomes a ParameterExpression and
                // a string literal becomes an ArgumentExpression.
                for (Object argument : execute.getExprList()) {
                    arguments.add(toExpression((net.sf.jsqlparser.expression.Expression)argument));
                }
            }
            ProcedureCall info = new ProcedureCall(execute.getName(), arguments);
            // JSqlParser reads both CALL and EXEC/EXECUTE as Execute, and its exec type tells
            // which one was written.
            if (execute.getExecType() == Execute.ExecType.CALL) {
                statementType = StatementType.CALL;
                callInfo = info;
            } else {
                statementType = StatementType.EXEC;
                execInfo = info;
            }
        } else {
            // Other parsed statements take the type of their first keyword, or OTHER when
            // fromKeyword knows none.
            StatementType type = StatementType.fromKeyword(firstWord());
            statementType = type == null ? StatementType.OTHER : type;
        }
    }

    /** The type of a text JSqlParser can't read: its first keyword's, SP for a procedure name, else OTHER. */
    private StatementType typeOfText() {
        String word = firstWord();
        // An empty first word, as with text starting with a digit or a quote, is never looked up.
        StatementType type = word.isEmpty() ? null : StatementType.fromKeyword(word);
        if (type != null) {
            return type;
        }
        // One-word commands such as COMMIT also match PROCEDURE_NAME, so they are kept from being
        // typed SP.
        boolean command = TRANSACTION_WORDS.contains(word.toUpperCase());
        // The whole trimmed text must match: my_db.my_schema.my_proc(1, 2); is SP, while my_proc 1
        // or a name with four dotted parts is OTHER.
        return !command && PROCEDURE_NAME.matcher(sql.trim()).matches() ? StatementType.SP : StatementType.OTHER;
    }

    /** The first word of the text after white space, comments and opening parentheses. */
    private String firstWord() {
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char ch = sql.charAt(i);
            // Opening parentheses are skipped, so (SELECT ...) is typed by SELECT.
            if (Character.isWhitespace(ch) || ch == '(') {
                i++;
            } else if (sql.startsWith("--", i) || sql.startsWith("//", i)) {
                // A line comment runs to the end of its line, or to the end of the text when no
                // newline follows.
                int end = sql.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            } else if (sql.startsWith("/*", i)) {
                // An unclosed block comment swallows the rest of the text and leaves an empty
                // first word.
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else {
                break;
            }
        }
        int start = i;
        // Only letters and underscores are taken, so the word stops at a digit or a dot: proc1
        // gives proc, and db.proc gives db.
        while (i < n && (Character.isLetter(sql.charAt(i)) || sql.charAt(i) == '_')) {
            i++;
        }
        return sql.substring(start, i);
    }

    private SelectQuery buildSelect(Select parsedSelect) {
        // Any Select other than a plain one gets an empty select list and a source with no name.
        if (!(parsedSelect instanceof PlainSelect)) {
            ColumnList none = new ColumnList();
            InformationSchemaParams nameless = new InformationSchemaParams(null);
            return hasNativeQuery ? new NativeQueryTableSource(none, nameless) : new SelectQuery(none, nameless);
        }
        PlainSelect plain = (PlainSelect)parsedSelect;
        ColumnList columns = new ColumnList();
        for (SelectItem<?> item : plain.getSelectItems()) {
            net.sf.jsqlparser.expression.Expression expression = item.getExpression();
            if (expression instanceof AllTableColumns) {
                // t.* keeps its table name as identifier resolves it; a bare * has no table.
                columns.add(new ColumnWildcard(identifier(((AllTableColumns)expression).getTable().getName())));
            } else if (expression instanceof AllColumns) {
                columns.add(new ColumnWildcard(null));
            } else if (expression instanceof Function && isTimestampFunction(((Function)expression).getName())) {
                Function function = (Function)expression;
                // Only timestamp calls keep the item's alias; other items lose it in toExpression.
                columns.add(new TimestampFunction(function.getName(), item.getAliasName(), toArguments(function)));
            } else {
                columns.add(toExpression(expression));
            }
        }
        FromItem from = plain.getFromItem();
        InformationSchemaParams params = toSource(from);
        // A NativeQuery table function in FROM, matched on its own name without regard to case,
        // has the clauses that follow it kept as text.
        if (from instanceof TableFunction && "NativeQuery".equalsIgnoreCase(params.getTableName())) {
            // LIMIT wins over FETCH, and FETCH over TOP; the value is null when the query has
            // none.
            String limit = plain.getLimit() != null ? plain.getLimit().toString().trim()
                    : plain.getFetch() != null ? plain.getFetch().toString().trim()
                    : plain.getTop() != null ? plain.getTop().toString().trim() : null;
            List<String> orderBy = new ArrayList<String>();
            if (plain.getOrderByElements() != null) {
                for (OrderByElement element : plain.getOrderByElements()) {
                    orderBy.add(element.toString());
                }
            }
            List<String> groupBy = new ArrayList<String>();
            if (plain.getGroupBy() != null && plain.getGroupBy().getGroupByExpressionList() != null) {
                for (Object element : plain.getGroupBy().getGroupByExpressionList()) {
                    groupBy.add(element.toString());
                }
            }
            List<String> having = new ArrayList<String>();
            if (plain.getHaving() != null) {
                having.add(plain.getHaving().toString());
            }
            return new NativeQueryTableSelect(columns, params, limit, orderBy, groupBy, having);
        }
        // NativeQueryTableSource marks a NativeQuery found somewhere in the statement other than
        // this FROM source.
        return hasNativeQuery ? new NativeQueryTableSource(columns, params) : new SelectQuery(columns, params);
    }

    private InformationSchemaParams toSource(FromItem from) {
        if (from instanceof net.sf.jsqlparser.schema.Table) {
            return toTable((net.sf.jsqlparser.schema.Table)from);
        }
        // The alias, resolved as an identifier, is kept for every non-table source, such as a
        // subquery; with no FROM, every name part is null.
        String alias = from == null || from.getAlias() == null ? null : identifier(from.getAlias().getName());
        if (from instanceof TableFunction) {
            Function function = ((TableFunction)from).getFunction();
            // Database and schema come from parsing the whole function name as a stage name; the
            // table name is the last part as lastNamePart gives it, and the function's arguments
            // are kept.
            InformationSchemaParams name = StageNameFactory.parse(new StageNameParser(function.getName()));
            return new InformationSchemaParams(name.getDatabase(), name.getSchema(), lastNamePart(function.getName()), alias, toArguments(function));
        }
        return new InformationSchemaParams(null, null, null, alias);
    }

    private InsertStatement buildInsert(Insert insert) {
        InsertStatement model = new InsertStatement(new SnowflakeDialect());
        InformationSchemaParams table = toTable(insert.getTable());
        model.setTable(table);
        List<net.sf.jsqlparser.expression.Expression> values = new ArrayList<net.sf.jsqlparser.expression.Expression>();
        // An INSERT ... SELECT has no Values, so its columns get null values.
        if (insert.getSelect() instanceof Values) {
            ExpressionList<?> rows = ((Values)insert.getSelect()).getExpressions();
            // One row of values: (a, b); several rows are not taken apart.
            if (rows.size() == 1 && rows.get(0) instanceof ParenthesedExpressionList) {
                values.addAll((ParenthesedExpressionList<?>)rows.get(0));
            } else {
                // Without a single parenthesized row, values are taken only when no row is
                // parenthesized, so VALUES (1, 2), (3, 4) leaves the list empty.
                boolean single = true;
                for (Object row : rows) {
                    single &= !(row instanceof ParenthesedExpressionList);
                }
                if (single) {
                    values.addAll(rows);
                }
            }
        }
        ColumnList columns = new ColumnList();
        if (insert.getColumns() != null && insert.getColumns().size() > 0) {
            for (int i = 0; i < insert.getColumns().size(); i++) {
                Column column = insert.getColumns().get(i);
                // Columns pair with values by position: with INSERT INTO t (a, b, c) VALUES (?,
                // 'x'), column c gets a null value.
                Expression value = i < values.size() ? toExpression(values.get(i)) : null;
                columns.add(new ColumnExpression(table, identifier(column.getColumnName()), value));
            }
        } else {
            // Without a column list the values go to the value list, and the column list set below
            // stays empty.
            ColumnList valueList = new ColumnList();
            for (net.sf.jsqlparser.expression.Expression value : values) {
                valueList.add(toExpression(value));
            }
            model.setValueList(valueList);
        }
        model.setValues(columns);
        return model;
    }

    private UpdateStatement buildUpdate(Update update) {
        UpdateStatement model = new UpdateStatement(new SnowflakeDialect());
        InformationSchemaParams table = toTable(update.getTable());
        model.setTable(table);
        ColumnList columns = new ColumnList();
        for (UpdateSet set : update.getUpdateSets()) {
            for (int i = 0; i < set.getColumns().size(); i++) {
                // Within each SET group, columns pair with values by position; a column beyond the
                // values gets null.
                Expression value = i < set.getValues().size() ? toExpression(set.getValue(i)) : null;
                columns.add(new ColumnExpression(table, identifier(set.getColumn(i).getColumnName()), value));
            }
        }
        model.setColumns(columns);
        model.setWhere(toCondition(update.getWhere()));
        return model;
    }

    private Condition toCondition(net.sf.jsqlparser.expression.Expression expression) {
        if (expression == null) {
            return null;
        }
        // A parenthesized list holding one condition is unwrapped and read as that condition.
        if (expression instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>)expression).size() == 1) {
            return toCondition(((ParenthesedExpressionList<?>)expression).get(0));
        }
        if (expression instanceof AndExpression || expression instanceof OrExpression) {
            BinaryExpression binary = (BinaryExpression)expression;
            LogicalOperator operator = expression instanceof AndExpression ? LogicalOperator.And : LogicalOperator.Or;
            // AND and OR nest as the parser grouped them, with each side converted again.
            return new LogicalCondition(toCondition(binary.getLeftExpression()), operator, toCondition(binary.getRightExpression()));
        }
        ComparisonOperator operator = expression instanceof EqualsTo ? ComparisonOperator.EQUAL
                : expression instanceof NotEqualsTo ? ComparisonOperator.NOT_EQUAL
                : expression instanceof MinorThan ? ComparisonOperator.LESS
                : expression instanceof MinorThanEquals ? ComparisonOperator.LESS_EQUAL
                : expression instanceof GreaterThan ? ComparisonOperator.GREATER
                : expression instanceof GreaterThanEquals ? ComparisonOperator.GREATER_EQUAL : null;
        if (operator != null) {
            BinaryExpression binary = (BinaryExpression)expression;
            // Only these six comparisons are taken apart, each side through toExpression.
            return new ComparisonCondition(toExpression(binary.getLeftExpression()), operator, toExpression(binary.getRightExpression()));
        }
        // Anything else, such as LIKE or IS NULL, is kept only as its text.
        return new Condition(expression.toString());
    }

    private Expression toExpression(net.sf.jsqlparser.expression.Expression expression) {
        if (expression instanceof JdbcParameter) {
            JdbcParameter parameter = (JdbcParameter)expression;
            return new ParameterExpression(String.valueOf(parameter.getIndex()));
        }
        if (expression instanceof Column) {
            Column column = (Column)expression;
            // A column qualified by a table gets that table as identifier resolves it; an
            // unqualified column has a null table.
            InformationSchemaParams table = column.getTable() == null || column.getTable().getName() == null ? null : toTable(column.getTable());
            return new ColumnExpression(table, identifier(column.getColumnName()));
        }
        if (expression instanceof StringValue) {
            // A string literal keeps both its unescaped value and its text as written.
            return new ArgumentExpression(((StringValue)expression).getNotExcapedValue(), expression.toString());
        }
        if (expression instanceof Function && isTimestampFunction(((Function)expression).getName())) {
            Function function = (Function)expression;
            return new TimestampFunction(function.getName(), toArguments(function));
        }
        // Keywords such as CURRENT_TIMESTAMP written without parentheses parse as
        // TimeKeyExpression and are matched by their text.
        if (expression instanceof TimeKeyExpression && isTimestampFunction(expression.toString())) {
            return new TimestampFunction(expression.toString(), new ColumnList<Expression>());
        }
        // Every other expression, numbers included, keeps its text in both fields.
        return new ArgumentExpression(expression.toString(), expression.toString());
    }

    private ColumnList<Expression> toArguments(Function function) {
        ColumnList<Expression> arguments = new ColumnList<Expression>();
        if (function.getParameters() != null) {
            for (Object argument : function.getParameters()) {
                arguments.add(toExpression((net.sf.jsqlparser.expression.Expression)argument));
            }
        }
        return arguments;
    }

    private static InformationSchemaParams toTable(net.sf.jsqlparser.schema.Table table) {
        // Each name part goes through identifier, so a missing database or schema is null.
        String alias = table.getAlias() == null ? null : identifier(table.getAlias().getName());
        return new InformationSchemaParams(identifier(table.getDatabaseName()), identifier(table.getSchemaName()),
                identifier(table.getName()), alias);
    }

    private static boolean isTimestampFunction(String name) {
        // The match ignores case, so now() and NOW() both match; a null name never does.
        return name != null && TIMESTAMP_FUNCTIONS.contains(name.toUpperCase());
    }

    private static String lastNamePart(String name) {
        List<String> parts = new StageNameParser(name).getParts();
        // For db.sch.NativeQuery this gives NativeQuery as written, while a name ending in a quote
        // takes its last part from the parser's split.
        String last = parts.get(parts.size() - 1);
        // The function's own name is kept as written when unquoted, so NativeQuery stays NativeQuery.
        return name.trim().endsWith("\"") ? last : name.substring(name.lastIndexOf('.') + 1).trim();
    }

    /** An identifier as Snowflake resolves it: quoted ones as written, unquoted ones upper-cased. */
    static String identifier(String text) {
        // A null or empty text has no identifier.
        if (text == null || text.isEmpty()) {
            return null;
        }
        // "My""Col" gives My"Col and my_col gives MY_COL; a lone quote is too short to strip and
        // is upper-cased as it is.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1).replace("\"\"", "\"");
        }
        return text.toUpperCase();
    }

    /** The procedure of a CALL or EXEC: its name and arguments. */
    public static class ProcedureCall {
        private final String name;
        private final ColumnList<Expression> arguments;

        ProcedureCall(String procedureName, ColumnList<Expression> arguments) {
            this.name = StageNameFactory.parse(new StageNameParser(procedureName)).getName();
            this.arguments = arguments;
        }

        /** The procedure's own name, without database and schema. */
        public String getName() {
            return name;
        }

        /** The same as getName: the procedure's own name. */
        public String getProcedureName() {
            return name;
        }

        public ColumnList<Expression> getArguments() {
            return arguments;
        }
    }

    /**
     * Writes a parsed statement back out: a NativeQuery('...') table source as the derived table
     * (...), and a function that a rewriter matches as the rewriter's node. changed tells whether
     * anything was written differently.
     */
    private static final class Writer {
        private final List<Rewriter> rewriters;
        private final SqlGenerator generator;
        /**
         * Set by either visitor when it writes something differently and never reset, so one
         * Writer serves one write.
         */
        boolean changed;

        Writer(List<Rewriter> rewriters, SqlDialect dialect) {
            this.rewriters = rewriters;
            // Without a dialect a default SqlDialect is used; the generator is needed only when a
            // rewriter replaces a function.
            this.generator = SqlGenerator.create(dialect == null ? new SqlDialect() : dialect);
        }

        String write(net.sf.jsqlparser.statement.Statement statement) throws Exception {
            StringBuilder buffer = new StringBuilder();
            // Expression and select output go into the same buffer, so a rewritten function lands
            // in its place within the statement text.
            ExpressionDeParser expressions = new ExpressionDeParser() {
                @Override
                public <S> StringBuilder visit(Function function, S context) {
                    // Table functions, calls other than timestamp ones, and any call in a Writer
                    // without rewriters are written by the parser's own code.
                    if (function instanceof TableFunction || rewriters.isEmpty() || !isTimestampFunction(function.getName())) {
                        return super.visit(function, context);
                    }
                    // Arguments are kept as their text, not converted, so rewriters see exactly
                    // what was written.
                    TimestampFunction model = new TimestampFunction(function.getName(), toArgumentTexts(function));
                    try {
                        for (Rewriter rewriter : rewriters) {
                            // The first matching rewriter that returns a different
                            // TimestampFunction wins; one that returns the same node or another
                            // kind is passed over, and the next is tried.
                            if (rewriter.matches(model)) {
                                Node node = rewriter.rewrite(model);
                                if (node != model && node instanceof TimestampFunction) {
                                    generator.writeFunction(getBuilder(), (TimestampFunction)node);
                                    changed = true;
                                    return getBuilder();
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        // Checked exceptions are wrapped because the visitor method can't throw
                        // them, so callers of getServiceSql see an IllegalStateException.
                        throw new IllegalStateException(e);
                    }
                    // When no rewriter replaced it, the call is written as parsed.
                    return super.visit(function, context);
                }
            };
            SelectDeParser selects = new SelectDeParser(expressions, buffer) {
                @Override
                public <S> StringBuilder visit(TableFunction function, S context) {
                    Function inner = function.getFunction();
                    // Only NativeQuery with exactly one string literal argument is replaced; any
                    // other form is written as parsed.
                    if (!"NativeQuery".equalsIgnoreCase(lastNamePart(inner.getName())) || inner.getParameters() == null
                            || inner.getParameters().size() != 1 || !(inner.getParameters().get(0) instanceof StringValue)) {
                        return super.visit(function, context);
                    }
                    changed = true;
                    // NativeQuery('SELECT 1') is written as (SELECT 1): the literal's unescaped
                    // value inside parentheses, followed by the alias as the parser renders it.
                    getBuilder().append('(').append(((StringValue)inner.getParameters().get(0)).getNotExcapedValue()).append(')');
                    if (function.getAlias() != null) {
                        getBuilder().append(function.getAlias());
                    }
                    return getBuilder();
                }
            };
            // The select visitor and the builder must be set before accept, so that subqueries
            // inside expressions use the overriding SelectDeParser and all output shares one
            // buffer.
            expressions.setSelectVisitor(selects);
            expressions.setBuilder(buffer);
            statement.accept(new StatementDeParser(expressions, selects, buffer));
            return buffer.toString();
        }

        /** The function's arguments kept as their text. */
        private static ColumnList<Expression> toArgumentTexts(Function function) {
            ColumnList<Expression> arguments = new ColumnList<Expression>();
            if (function.getParameters() != null) {
                for (Object argument : function.getParameters()) {
                    arguments.add(new ArgumentExpression(argument.toString(), argument.toString()));
                }
            }
            return arguments;
        }
    }
}
