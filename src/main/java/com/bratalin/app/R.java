package com.bratalin.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
        public static int paper = 0x7f010001;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_stat_bratalin = 0x7f020000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        public static int ic_launcher_round = 0x7f030002;
    }
    public static final class raw {
        private raw() {}
        public static int bratalin_chime = 0x7f040000;
        public static int bratalin_long = 0x7f040001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
        public static int channel_reminders = 0x7f050001;
        public static int reminder_public = 0x7f050002;
        public static int save_failed = 0x7f050003;
    }
    public static final class style {
        private style() {}
        public static int Theme_Bratalin = 0x7f060000;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f070000;
        public static int network_security_config = 0x7f070001;
    }
}
