package com.velmetor.glasses;

/**
 * Resource ids for the glasses app.
 */
public final class R {
    private R() {}

    public static final class font {
        private font() {}
        public static int bebas_neue = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int app_name     = 0x7f050000;
        public static int demo_name    = 0x7f050001;
    }

    public static final class color {
        private color() {}
        public static int glance_amber   = 0x7f010000;
        public static int glance_cyan    = 0x7f010001;
        public static int glance_green   = 0x7f010002;
        public static int glance_magenta = 0x7f010003;
        public static int glance_red     = 0x7f010004;
        public static int ic_launcher_background = 0x7f010005;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f020000;
    }

    public static final class style {
        private style() {}
        public static int GlanceTheme = 0x7f060000;
    }
}
