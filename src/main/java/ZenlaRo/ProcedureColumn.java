/*
 * Holds one procedure parameter or result column in public, mutable fields that callers may change
 * after construction. The constructor takes its sixteen arguments by position and assigns each to
 * its field unchanged, with no validation.
 */
package ZenlaRo;

import java.util.List;

/**
 * One procedure parameter or result column as DatabaseMetaData.getProcedureColumns reports it.
 */
public class ProcedureColumn {
    public int ordinal;
    /** "[catalog].[schema].[procedure].[@column]" */
    public String qualifiedName;
    public String catalog;
    public String schema;
    public String procedure;
    public String name;
    /** The parameter's direction: 1 in, 2 out, 3 in/out, 6 return value. */
    public int columnType;
    public int dataType;
    public int columnSize;
    public int decimalDigits;
    public int charOctetLength;
    /**
     * A plain boolean, so this field cannot express an unknown nullability.
     */
    public boolean nullable;
    public boolean readOnly;
    public String typeName;
    public String remarks;
    /** Alternating names and values of extra attributes, e.g. "sf_bindingtype", "TEXT". */
    public List extra;

    /**
     * The five int arguments from columnType through charOctetLength are matched by position only,
     * so a swapped pair still compiles and goes unnoticed.
     */
    public ProcedureColumn(int ordinal, String qualifiedName, String catalog, String schema, String procedure,
            String name, int columnType, int dataType, int columnSize, int decimalDigits, int charOctetLength,
            boolean nullable, boolean readOnly, String typeName, String remarks, List extra) {
        this.ordinal = ordinal;
        this.qualifiedName = qualifiedName;
        this.catalog = catalog;
        this.schema = schema;
        this.procedure = procedure;
        this.name = name;
        this.columnType = columnType;
        this.dataType = dataType;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.charOctetLength = charOctetLength;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.typeName = typeName;
        this.remarks = remarks;
        // The list reference is stored, not copied, so later changes to the caller's list show
        // through here.
        this.extra = extra;
    }
}
