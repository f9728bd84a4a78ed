package fr.elmelor.alerte;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher = 2130968606;

        public static int ic_notification = 2130968611;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131296259;

        public static int gcm_defaultSenderId = 2131296319;

        public static int google_api_key = 2131296320;

        public static int google_app_id = 2131296321;

        public static int google_crash_reporting_api_key = 2131296322;

        public static int google_storage_bucket = 2131296323;

        public static int project_id = 2131296393;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Alerte = 2131361802;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131492864;

        public static int network_security = 2131492865;
    }
}
