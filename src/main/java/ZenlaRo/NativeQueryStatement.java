package ZenlaRo;

/** The inner query of SELECT * FROM NativeQuery('...'); in native mode its text goes to the service unchanged. */
public class NativeQueryStatement extends ArrowStatement {
    private boolean nativeMode;

    public NativeQueryStatement(ConnectionProperties properties, QueryRequest request) {
        super(properties, request);
    }

    public void setNativeMode(boolean nativeMode) {
        this.nativeMode = nativeMode;
    }

    @Override
    protected String getServiceSql() throws Exception {
        return nativeMode ? getRequest().getSession().getSql() : super.getServiceSql();
    }
}
