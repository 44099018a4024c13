package dev.tellavia.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ink = 2130837504;
        public static int paper = 2130837507;
        public static int wax = 2130837510;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296256;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Shuk = 2131361797;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int network_security_config = 2131492865;

        private xml() {
        }
    }
}
