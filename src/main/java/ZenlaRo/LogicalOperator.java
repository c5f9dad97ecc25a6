/*
 * Maps the two logical operators to the SQL keyword each is written as.
 */
package ZenlaRo;

public enum LogicalOperator {
    And("AND"),
    Or("OR");

    private final String keyword;

    LogicalOperator(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
