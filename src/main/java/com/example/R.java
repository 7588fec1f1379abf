package com.example;

public final class R {

    private R() { /* cannot be instantiated */ }

    public static final class color {

        private color() { /* cannot be instantiated */ }

        public static int black = 0x7f020002;

        public static int purple_200 = 0x7f020007;

        public static int purple_500 = 0x7f020008;

        public static int purple_700 = 0x7f020009;

        public static int teal_200 = 0x7f02000a;

        public static int teal_700 = 0x7f02000b;

        public static int white = 0x7f02000e;
    }

    public static final class drawable {

        private drawable() { /* cannot be instantiated */ }

        public static int ass_pr_eduardo = 0x7f040001;

        public static int ic_launcher_background = 0x7f040008;

        public static int ic_launcher_foreground = 0x7f040009;

        public static int img_chaplaincy_banner = 0x7f04000a;

        public static int img_icbm_logo = 0x7f04000b;

        public static int img_launcher_fg = 0x7f04000c;
    }

    public static final class font {

        private font() { /* cannot be instantiated */ }

        public static int jetbrains_mono = 0x7f050000;

        public static int montserrat = 0x7f050001;

        public static int plus_jakarta_sans = 0x7f050002;
    }

    public static final class mipmap {

        private mipmap() { /* cannot be instantiated */ }

        public static int ic_launcher = 0x7f090000;

        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {

        private string() { /* cannot be instantiated */ }

        public static int activate_course_label = 0x7f0a0000;

        public static int app_name = 0x7f0a0002;

        public static int course_title = 0x7f0a000c;

        public static int exam_approved_msg = 0x7f0a0010;

        public static int exam_failed_msg = 0x7f0a0011;

        public static int institute_full_name = 0x7f0a0014;

        public static int stop_course_label = 0x7f0a0057;

        public static int student_not_found_msg = 0x7f0a0058;

        public static int sync_button_label = 0x7f0a005a;
    }

    public static final class style {

        private style() { /* cannot be instantiated */ }

        public static int Theme_MyApplication = 0x7f0b000a;
    }

    public static final class xml {

        private xml() { /* cannot be instantiated */ }

        public static int backup_rules = 0x7f0d0000;

        public static int data_extraction_rules = 0x7f0d0001;

        public static int file_paths = 0x7f0d0002;

        public static int network_security_config = 0x7f0d0003;
    }
}
