package com.welnemex.therma;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_memory_24dp = 2131230983;
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131099702;
        public static int colorPrimary = 2131099703;
        public static int colorPrimaryDark = 2131099704;
        public static int colorSecondary = 2131099705;
    }

    public static final class string {
        private string() {
        }

        public static int formatted_firmware_version = 2131886278;
    }
}
