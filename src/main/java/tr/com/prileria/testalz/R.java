package tr.com.prileria.testalz;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_heart = 0x7f04001f;
        public static int logo_tat = 0x7f040021;
        public static int splash_icon = 0x7f040031;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int hello_world = 0x7f090020;

        private string() {
        }
    }

    public static final class style {
        public static int MainActivityTheme_Starting = 0x7f0a000a;

        private style() {
        }
    }

    public static final class xml {
        public static int android_wear_micro_apk = 0x7f0c0000;

        private xml() {
        }
    }
}
