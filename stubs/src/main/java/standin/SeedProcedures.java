// Stand-in for the Snowflake service, used by the tests and the README example: not the real service.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The bodies of the seed's procedures (stubs/seed.sql makes them H2 aliases). */
public final class SeedProcedures {
    private SeedProcedures() {
    }

    /** PUBLIC.ADD_TAX(AMOUNT NUMBER) RETURNS NUMBER: the amount with 10 % tax, two decimals. */
    public static BigDecimal addTax(BigDecimal amount) {
        return amount == null ? null : amount.multiply(new BigDecimal("1.10")).setScale(2, RoundingMode.HALF_UP);
    }

    /** SALES.PRODUCT_NAME(ID NUMBER) RETURNS VARCHAR: the name of a product, or null. */
    public static String productName(Connection conn, BigDecimal id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT NAME FROM SALES.PRODUCTS WHERE PRODUCT_ID = ?")) {
            ps.setBigDecimal(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
