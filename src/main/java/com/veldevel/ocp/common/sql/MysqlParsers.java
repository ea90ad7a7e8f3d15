/*
 * Parses a MySQL statement on each call and reports whether it is a SELECT, which functions it
 * calls and how many placeholders it has. Functions and placeholders are counted by deparsing the
 * whole statement, because deparsing reaches every expression.
 */
package com.veldevel.ocp.common.sql;

import java.util.HashSet;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

/**
 * Reads facts from MySQL statements with JSqlParser. SQL that does not parse is an
 * IllegalArgumentException.
 */
public final class MysqlParsers {

    private MysqlParsers() {
    }

    public static SqlType parseSqlType(String sql) {
        // Only a top-level Select counts; any other statement is OTHER, even one that holds a
        // subquery.
        return parse(sql) instanceof Select ? SqlType.SELECT : SqlType.OTHER;
    }

    /**
     * The names of the functions called anywhere in the statement, as written.
     */
    public static Set<String> extractFunctions(String sql) {
        return walk(sql).functions;
    }

    /**
     * The number of "?" placeholders in the statement.
     */
    public static int getParameterizedFieldsCnt(String sql) {
        return walk(sql).parameters;
    }

    private static Statement parse(String sql) {
        try {
            return CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            // Wraps the checked parser error, so callers see an unchecked exception that keeps the
            // SQL and its cause.
            throw new IllegalArgumentException("Cannot parse SQL: " + sql, e);
        }
    }

    /**
     * Deparses the whole statement, which visits every expression in it.
     */
    private static Collector walk(String sql) {
        StringBuilder buffer = new StringBuilder();
        Collector collector = new Collector();
        SelectDeParser selectDeParser = new SelectDeParser(collector, buffer);
        // The collector and the select deparser refer to each other and share one buffer, so
        // expressions inside subqueries are visited and counted too.
        collector.setSelectVisitor(selectDeParser);
        collector.setBuilder(buffer);
        parse(sql).accept(new StatementDeParser(collector, selectDeParser, buffer));
        return collector;
    }

    private static class Collector extends ExpressionDeParser {

        /**
         * A set, so a function called twice, such as NOW() in two columns, is listed once.
         */
        private final Set<String> functions = new HashSet<>();
        /**
         * Rises once per ? placeholder visited; two placeholders yield 2.
         */
        private int parameters;

        @Override
        public <S> StringBuilder visit(Function function, S context) {
            functions.add(function.getName());
            return super.visit(function, context);
        }

        @Override
        public <S> StringBuilder visit(JdbcParameter parameter, S context) {
            parameters++;
            return super.visit(parameter, context);
        }
    }
}
