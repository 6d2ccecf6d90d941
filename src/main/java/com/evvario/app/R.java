package com.evvario.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int anixory_logo = 2131034113;
        public static int ic_launcher_foreground = 2131034217;
        public static int poster_0 = 2131034231;
        public static int poster_1 = 2131034232;
        public static int poster_10 = 2131034233;
        public static int poster_11 = 2131034234;
        public static int poster_12 = 2131034235;
        public static int poster_13 = 2131034236;
        public static int poster_14 = 2131034237;
        public static int poster_15 = 2131034238;
        public static int poster_2 = 2131034239;
        public static int poster_3 = 2131034240;
        public static int poster_4 = 2131034241;
        public static int poster_5 = 2131034242;
        public static int poster_6 = 2131034243;
        public static int poster_7 = 2131034244;
        public static int poster_8 = 2131034245;
        public static int poster_9 = 2131034246;
        public static int banner_1 = 2131034115;
        public static int banner_10 = 2131034116;
        public static int banner_11 = 2131034117;
        public static int banner_12 = 2131034118;
        public static int banner_13 = 2131034119;
        public static int banner_14 = 2131034120;
        public static int banner_15 = 2131034121;
        public static int banner_2 = 2131034122;
        public static int banner_3 = 2131034123;
        public static int banner_4 = 2131034124;
        public static int banner_5 = 2131034125;
        public static int banner_6 = 2131034126;
        public static int banner_7 = 2131034127;
        public static int banner_8 = 2131034128;
        public static int banner_9 = 2131034129;
        public static int banner_0 = 2131034114;
    }

    public static final class color {
        private color() {}

        public static int bg = 2130903042;
        public static int ic_launcher_background = 2130903052;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492865;
    }

    public static final class style {
        private style() {}

        public static int Theme_Anixory = 2131558447;
    }
}
