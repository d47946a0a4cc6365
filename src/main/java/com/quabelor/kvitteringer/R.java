package com.quabelor.kvitteringer;

public final class R {

    private R() {
    }

    public static final class color {

        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
        public static int white = 0x7f05006c;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;
        public static int ic_launcher_monochrome = 0x7f070074;
        public static int ic_receipt = 0x7f070075;
        public static int widget_background = 0x7f070086;

        private drawable() {
        }
    }

    public static final class id {

        public static int widget_root = 0x7f0800e2;

        private id() {
        }
    }

    public static final class layout {

        public static int widget_scan = 0x7f0b0029;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f0d001e;
        public static int share_label = 0x7f0d0087;
        public static int shortcut_scan = 0x7f0d0088;
        public static int widget_description = 0x7f0d0093;
        public static int widget_scan = 0x7f0d0094;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_Raw = 0x7f0e010e;

        private style() {
        }
    }

    public static final class xml {

        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int shortcuts = 0x7f100003;
        public static int widget_scan_info = 0x7f100004;

        private xml() {
        }
    }
}
