package app.findfirst;

/** Resource ids referenced by the app source. */
public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 0x7f030000;
        public static int AppTheme_Base = 0x7f030001;
        private style() {}
    }

    public static final class drawable {
        public static int ic_back = 0x7f010000;
        public static int ic_bell = 0x7f010001;
        public static int ic_bolt = 0x7f010002;
        public static int ic_check = 0x7f010003;
        public static int ic_chevron = 0x7f010004;
        public static int ic_doc = 0x7f010005;
        public static int ic_external = 0x7f010006;
        public static int ic_grid = 0x7f010007;
        public static int ic_grid_fill = 0x7f010008;
        public static int ic_heart = 0x7f010009;
        public static int ic_heart_outline = 0x7f01000a;
        public static int ic_help = 0x7f01000b;
        public static int ic_launcher_background = 0x7f01000c;
        public static int ic_launcher_foreground = 0x7f01000d;
        public static int ic_launcher_monochrome = 0x7f01000e;
        public static int ic_mail = 0x7f01000f;
        public static int ic_mark = 0x7f010010;
        public static int ic_notification = 0x7f010011;
        public static int ic_person = 0x7f010012;
        public static int ic_person_fill = 0x7f010013;
        public static int ic_phone = 0x7f010014;
        public static int ic_photo = 0x7f010015;
        public static int ic_plus = 0x7f010016;
        public static int ic_refresh = 0x7f010017;
        public static int ic_search = 0x7f010018;
        public static int ic_search_fill = 0x7f010019;
        public static int ic_share = 0x7f01001a;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f040000;
        private xml() {}
    }
}
