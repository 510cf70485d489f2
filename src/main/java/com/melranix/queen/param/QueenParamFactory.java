package com.melranix.queen.param;

public class QueenParamFactory {

    public static class FaceShapeParams {

        /**
         * The face-shape record named name: "close" turns face shaping off; null for an unknown
         * name.
         */
        public static QueenParam.FaceShapeRecord getParams(String name) {
            return "close".equals(name) ? new QueenParam.FaceShapeRecord() : null;
        }
    }
}
