package com.huawei.utcore.java.codegen.template.bean.branch;

public enum Operator {
    // equal ==
    EQEQ("=="),

    // not equal !=
    NE("!="),

    // larger than
    GT(">"),

    // less than
    LT("<"),

    // larger or equals
    GE(">="),

    // less or equals
    LE("<="),

    // unknown operator
    UNDEFINED("undefined");

    private final String sign;

    Operator(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    /**
     * Parses operator.
     *
     * @param operator operator token type (e.g., EQEQ, NE, GT, LT, GE, LE)
     * @param isLeftValueCompare whether left value is the compared value
     * @param isExclude whether exclude
     * @return Operator
     */
    public static Operator parse(String operator, boolean isLeftValueCompare, boolean isExclude) {
        Operator result;
        switch (operator) {
            case "EQEQ":
                result = isExclude ? NE : EQEQ;
                break;
            case "NE":
                result = isExclude ? EQEQ : NE;
                break;
            case "GT":
                if (isLeftValueCompare) {
                    result = isExclude ? LE : GT;
                } else {
                    result = isExclude ? GE : LT;
                }
                break;
            case "LT":
                if (isLeftValueCompare) {
                    result = isExclude ? GE : LT;
                } else {
                    result = isExclude ? LE : GT;
                }
                break;
            case "GE":
                if (isLeftValueCompare) {
                    result = isExclude ? LT : GE;
                } else {
                    result = isExclude ? GT : LE;
                }
                break;
            case "LE":
                if (isLeftValueCompare) {
                    result = isExclude ? GT : LE;
                } else {
                    result = isExclude ? LT : GE;
                }
                break;
            // Any token outside the six comparisons, including equality-like names in other
            // spellings, maps to UNDEFINED rather than throwing.
            default:
                result = UNDEFINED;
        }
        return result;
    }
}
