package com.dp4500.wsserver;

public final class R {

    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {
        }

        public static int serverToggle = 0x7f08018c;
        public static int portInput = 0x7f080164;
        public static int tvStatus = 0x7f0801e6;
        public static int tvClients = 0x7f0801e4;
        public static int tvUrl = 0x7f0801e7;
        public static int tvLastScan = 0x7f0801e5;
        public static int ivLastScan = 0x7f0800e9;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
        public static int notif_title = 0x7f0f009c;
        public static int notif_running = 0x7f0f009b;
        public static int server_on = 0x7f0f00a7;
        public static int server_off = 0x7f0f00a6;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_DP4500WsServer = 0x7f100221;
    }

    public static final class xml {
        private xml() {
        }

        public static int device_filter = 0x7f120000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class color {
        private color() {
        }

        public static int accent = 0x7f050019;
        public static int card_background = 0x7f05002e;
        public static int background = 0x7f05001e;
        public static int text_primary = 0x7f050319;
        public static int text_secondary = 0x7f05031a;
        public static int scan_placeholder = 0x7f05030c;
        public static int teal_200 = 0x7f050317;
        public static int teal_700 = 0x7f050318;
        public static int purple_500 = 0x7f050308;
        public static int purple_700 = 0x7f050309;
        public static int purple_200 = 0x7f050307;
        public static int white = 0x7f05031d;
        public static int black = 0x7f050023;

        public static int colorPrimary = 0x7f05003a;
        public static int colorPrimaryVariant = 0x7f05003b;
        public static int colorOnPrimary = 0x7f050037;
        public static int colorSecondary = 0x7f05003c;
        public static int colorSecondaryVariant = 0x7f05003d;
        public static int colorOnSecondary = 0x7f050038;
        public static int colorSurface = 0x7f05003e;
        public static int colorOnSurface = 0x7f050039;
        public static int colorBackground = 0x7f050033;
        public static int colorOnBackground = 0x7f050035;
        public static int colorError = 0x7f050034;
        public static int colorOnError = 0x7f050036;
    }
}
