package com.veldevel.ocp.core.util;

import java.sql.Statement;

public class JdbcTemplateUtils {

    private JdbcTemplateUtils() {
    }

    /**
     * Sums the rows a batch affected. A statement that succeeded without a count counts as one row.
     */
    public static int batchInsertAffectRows(int[] affectRows) {
        int sum = 0;
        for (int rows : affectRows) {
            if (rows == Statement.SUCCESS_NO_INFO) {
                sum += 1;
            } else if (rows > 0) {
                sum += rows;
            }
        }
        return sum;
    }
}
