package id.co.zensavia.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f080000;
        private layout() {}
    }

    public static final class id {
        public static int webView       = 0x7f060058;
        public static int progressBar   = 0x7f060039;
        public static int offlineOverlay = 0x7f060038;
        public static int btnRetry      = 0x7f060028;
        public static int webContainer  = 0x7f060057;
        public static int splashOverlay = 0x7f06003d;
        private id() {}
    }

    public static final class drawable {
        public static int ic_stat_zensavia = 0x7f050007;
        public static int ic_splash_logo   = 0x7f050006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f090000;
        public static int ic_launcher_round      = 0x7f090002;
        public static int ic_launcher_foreground = 0x7f090001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int Theme_Zensavia = 0x7f0b0005;
        private style() {}
    }

    public static final class color {
        public static int zensavia_primary      = 0x7f030002;
        public static int zensavia_primary_dark = 0x7f030003;
        public static int zensavia_bg       = 0x7f030000;
        public static int zensavia_surface  = 0x7f030004;
        public static int zensavia_text     = 0x7f030005;
        public static int zensavia_muted    = 0x7f030001;
        private color() {}
    }
}
