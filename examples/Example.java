import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/** Connects with the URL given as the first argument and prints the rows of a query. */
public class Example {
    public static void main(String[] args) throws Exception {
        String sql = args.length > 1 ? args[1] : "SELECT * FROM CUSTOMERS";
        try (Connection conn = DriverManager.getConnection(args[0]);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.append(i > 1 ? " | " : "").append(md.getColumnName(i)).append('=').append(rs.getString(i));
                }
                System.out.println(row);
            }
        }
    }
}
