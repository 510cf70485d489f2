package com.sample.breakpad_build;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f10003a;

        private string() {}
    }
}
