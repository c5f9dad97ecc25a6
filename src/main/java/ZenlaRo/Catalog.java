package ZenlaRo;

/**
 * One catalog (Snowflake database) as metadata reports it.
 */
public class Catalog {
    public String name;
    public String remarks;

    public Catalog(String name, String remarks) {
        this.name = name;
        this.remarks = remarks;
    }
}
