package com.lorviVio.lorviVio;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class id {
        private id() {}

        public static int main = 2131230975;
        public static int view = 2131231236;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131034137;

        public static int paper = 2131035051;

        public static int ink = 2131034208;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_lorviVio = 2131755135;

        public static int Theme_lorviVio = 2131755857;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;

        public static int network_security_config = 2131886087;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_background = 2131558401;

        public static int ic_launcher_foreground = 2131558402;

        public static int ic_launcher_round = 2131558403;
    }
}
