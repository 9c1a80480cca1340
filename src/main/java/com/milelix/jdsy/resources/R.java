package com.milelix.jdsy.resources;

/**
 * Resource identifiers of the app.
 */
public final class R {
    private R() { }

    /** Contains string constants. */
    public static final class string {
        private string() { }

        public static final int action_settings = 0x7f0f0027;
        public static final int app_name = 0x7f0f0028;
        public static final int facebook_app_id = 0x7f0f0058;
    }

    /** Contains layout constants. */
    public static final class layout {
        private layout() { }

        public static final int activity_main = 0x7f0b001c;
        public static final int content_main = 0x7f0b0023;
    }

    /** Contains id constants. */
    public static final class id {
        private id() { }

        public static final int action_settings = 0x7f080017;
    }

    /** Contains dimen constants. */
    public static final class dimen {
        private dimen() { }

        public static final int fab_margin = 0x7f060095;
    }

    /** Contains mipmap constants. */
    public static final class mipmap {
        private mipmap() { }

        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_round = 0x7f0d0001;
    }

    /** Contains drawable constants. */
    public static final class drawable {
        private drawable() { }

        public static final int ic_launcher_background = 0x7f070098;
        public static final int ic_launcher_foreground = 0x7f070099;
        public static final int menu = 0x7f07009d;
    }


    /** Contains menu constants. */
    public static final class menu {
        private menu() { }

        public static final int menu_main = 0x7f0c0000;
    }

    /** Contains color constants. */
    public static final class color {
        private color() { }

        public static final int colorAccent = 0x7f05002b;
        public static final int colorPrimary = 0x7f05002c;
        public static final int colorPrimaryDark = 0x7f05002d;
    }

    /** Contains style constants. */
    public static final class style {
        private style() { }

        public static final int AppTheme = 0x7f100007;
        public static final int AppTheme_AppBarOverlay = 0x7f100008;
        public static final int AppTheme_NoActionBar = 0x7f100009;
        public static final int AppTheme_PopupOverlay = 0x7f10000a;
    }
}
