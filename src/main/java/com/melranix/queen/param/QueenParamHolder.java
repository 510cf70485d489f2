package com.melranix.queen.param;

/**
 * The one QueenParam that the menu edits and the beauty manager applies.
 */
public class QueenParamHolder {

    private static final QueenParam PARAM = new QueenParam();

    public static QueenParam getQueenParam() {
        return PARAM;
    }
}
