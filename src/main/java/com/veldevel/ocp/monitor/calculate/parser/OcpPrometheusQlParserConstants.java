package com.veldevel.ocp.monitor.calculate.parser;

/**
 * Token kind ids shared by the generated token manager and parser; each id indexes tokenImage, so
 * ids and array positions must stay aligned. Ids 1 to 4 have no constant here but still occupy
 * tokenImage slots 1 to 4 for space, tab, newline and carriage return. Constants such as
 * LABEL_MATCH, CMP and FUNC are shown as angle-bracketed names in tokenImage because they match
 * patterns rather than a single literal. Note that the names ADD_L_FILL_0_IF_ABSENT,
 * ADD_R_FILL_0_IF_ABSENT and ADD_FILL_0_IF_ABSENT map to the keyword spellings L_FILL_0_ADD,
 * R_FILL_0_ADD and FILL_0_ADD, so the id name and the source keyword differ. The DEFAULT lexical
 * state shares the value 0 with EOF but lives in a separate namespace, so the two never collide.
 */
public interface OcpPrometheusQlParserConstants {

    /** End of File. */
    int EOF = 0;
    /** RegularExpression Id. */
    int ADD = 5;
    /** RegularExpression Id. */
    int SUB = 6;
    /** RegularExpression Id. */
    int MUL = 7;
    /** RegularExpression Id. */
    int DIV = 8;
    /** RegularExpression Id. */
    int ADD_L_FILL_0_IF_ABSENT = 9;
    /** RegularExpression Id. */
    int ADD_R_FILL_0_IF_ABSENT = 10;
    /** RegularExpression Id. */
    int ADD_FILL_0_IF_ABSENT = 11;
    /** RegularExpression Id. */
    int OP = 12;
    /** RegularExpression Id. */
    int CP = 13;
    /** RegularExpression Id. */
    int OB = 14;
    /** RegularExpression Id. */
    int CB = 15;
    /** RegularExpression Id. */
    int OCB = 16;
    /** RegularExpression Id. */
    int CCB = 17;
    /** RegularExpression Id. */
    int QUOT = 18;
    /** RegularExpression Id. */
    int SQUOT = 19;
    /** RegularExpression Id. */
    int COMMA = 20;
    /** RegularExpression Id. */
    int BY = 21;
    /** RegularExpression Id. */
    int LABEL_MATCH = 22;
    /** RegularExpression Id. */
    int EQ = 23;
    /** RegularExpression Id. */
    int NEQ = 24;
    /** RegularExpression Id. */
    int EQ_REGEX = 25;
    /** RegularExpression Id. */
    int NEQ_REGEX = 26;
    /** RegularExpression Id. */
    int OFFSET = 27;
    /** RegularExpression Id. */
    int CMP = 28;
    /** RegularExpression Id. */
    int CMPGT = 29;
    /** RegularExpression Id. */
    int CMPLT = 30;
    /** RegularExpression Id. */
    int CMPNE = 31;
    /** RegularExpression Id. */
    int CMPEQ = 32;
    /** RegularExpression Id. */
    int CMPGE = 33;
    /** RegularExpression Id. */
    int CMPLE = 34;
    /** RegularExpression Id. */
    int FUNC = 35;
    /** RegularExpression Id. */
    int ABS = 36;
    /** RegularExpression Id. */
    int SUM = 37;
    /** RegularExpression Id. */
    int AVG = 38;
    /** RegularExpression Id. */
    int MIN = 39;
    /** RegularExpression Id. */
    int MAX = 40;
    /** RegularExpression Id. */
    int COUNT = 41;
    /** RegularExpression Id. */
    int RATE = 42;
    /** RegularExpression Id. */
    int DELTA = 43;
    /** RegularExpression Id. */
    int INCREASE = 44;
    /** RegularExpression Id. */
    int ROUND = 45;
    /** RegularExpression Id. */
    int HISTOGRAM_QUANTILE = 46;
    /** RegularExpression Id. */
    int QUOTSTR = 47;
    /** RegularExpression Id. */
    int IDENTIFIER = 48;
    /** RegularExpression Id. */
    int NUMBER = 49;
    /** RegularExpression Id. */
    int NUMBERLETTER = 50;
    /** RegularExpression Id. */
    int ANYSTR = 51;
    /** RegularExpression Id. */
    int LETTER = 52;
    /** RegularExpression Id. */
    int DIGIT = 53;
    /** RegularExpression Id. */
    int UNDERSCORE = 54;
    /** RegularExpression Id. */
    int POINT = 55;

    /** Lexical state. */
    int DEFAULT = 0;

    /** Literal token values. */
    String[] tokenImage = {
            "<EOF>",
            "\" \"",
            "\"\\t\"",
            "\"\\n\"",
            "\"\\r\"",
            "\"+\"",
            "\"-\"",
            "\"*\"",
            "\"/\"",
            "\"L_FILL_0_ADD\"",
            "\"R_FILL_0_ADD\"",
            "\"FILL_0_ADD\"",
            "\"(\"",
            "\")\"",
            "\"[\"",
            "\"]\"",
            "\"{\"",
            "\"}\"",
            "\"\\\"\"",
            "\"\\\'\"",
            "\",\"",
            "\"by\"",
            "<LABEL_MATCH>",
            "\"=\"",
            "\"!=\"",
            "\"=~\"",
            "\"!~\"",
            "\"offset\"",
            "<CMP>",
            "\">\"",
            "\"<\"",
            "\"<>\"",
            "\"==\"",
            "\">=\"",
            "\"<=\"",
            "<FUNC>",
            "\"abs\"",
            "\"sum\"",
            "\"avg\"",
            "\"min\"",
            "\"max\"",
            "\"count\"",
            "\"rate\"",
            "\"delta\"",
            "\"increase\"",
            "\"round\"",
            "\"histogram_quantile\"",
            "<QUOTSTR>",
            "<IDENTIFIER>",
            "<NUMBER>",
            "<NUMBERLETTER>",
            "<ANYSTR>",
            "<LETTER>",
            "<DIGIT>",
            "\"_\"",
            "\".\"",
    };

}
