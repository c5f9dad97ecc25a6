/*
 * Configures the Snowflake dialect with one rewriter, NowTimestampRewriter, which every instance
 * shares.
 */
package ZenlaRo;

import java.util.Collections;
import java.util.List;

/** Snowflake's SQL: NOW() is written as CURRENT_TIMESTAMP. */
public class SnowflakeDialect extends SqlDialect {
    /**
     * Built once; getRewriters hands back this same unmodifiable one-element list on each call.
     */
    private static final List<Rewriter> REWRITERS = Collections.<Rewriter>singletonList(new NowTimestampRewriter());

    @Override
    public List<Rewriter> getRewriters() {
        return REWRITERS;
    }
}
