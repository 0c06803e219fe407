package com.telrevex.live;

public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 2131034112;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131165184;

        private xml() {}
    }

    public static final class drawable {
        public static int ic_live = 2130837504;

        private drawable() {}
    }
}
