package com.cyvizo.xlink.devicediscovery;

/**
 * 设备搜索
 */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034888;
        public static final int purple_500 = 2131034889;
        public static final int purple_700 = 2131034890;
        public static final int teal_200 = 2131034906;
        public static final int teal_700 = 2131034907;
        public static final int white = 2131034921;
    }
    public static final class style {
        private style() {
        }
        public static final int Theme_Xlinkandroid = 2132017792;
    }

    public static final class string {
        private string() {
        }
        public static final int app_name = 2131951645;
    }
}
