package com.tallara.trretail;

public final class R {

    private R() {
    }

    public static final class xml {
        public static int device_filter = 2131492864;
        public static int nfc_tech_list = 2131492865;
        public static int primum_device_admin = 2131492866;
        public static int provider_paths = 2131492867;

        private xml() {
        }
    }

    public static final class style {
        public static int SplashScreenTheme = 2131361792;

        private style() {
        }
    }

    public static final class drawable {
        public static int icon = 2131034118;
        public static int scan_doc = 2131034132;
        public static int splash = 2131034133;

        private drawable() {
        }
    }
}
