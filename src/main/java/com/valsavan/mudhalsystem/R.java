package com.valsavan.mudhalsystem;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f050021;

        public static int ic_launcher_background = 0x7f050069;

        public static int white = 0x7f0502f2;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0700a0;

        public static int ic_launcher_foreground = 0x7f0700a1;
    }

    public static final class id {
        private id() {
        }

        public static int myWebView = 0x7f08012f;

        public static int swipeRefreshLayout = 0x7f0801af;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_background = 0x7f0d0001;

        public static int ic_launcher_foreground = 0x7f0d0002;

        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_MUDHAlSystem = 0x7f100059;

        public static int Theme_MUDHAlSystem = 0x7f100228;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f120000;

        public static int data_extraction_rules = 0x7f120001;
    }
}
