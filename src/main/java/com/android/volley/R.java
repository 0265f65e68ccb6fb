package com.android.volley;

public final class R {

    private R() { }

    public static final class dimen {
        public static final int photo_crop_width = 2131165460;
        public static final int photo_crop_stroke_width = 2131165459;
        public static final int photo_preview_size = 2131165461;

        private dimen() { }
    }

    public static final class color {
        public static final int photo_crop_dim_color = 2131099840;
        public static final int photo_crop_highlight_color = 2131099841;
        public static final int solid_black = 2131099856;

        private color() { }
    }

    public static final class string {
        public static final int auth_failed = 2131755043;
        public static final int generic_error = 2131755116;
        public static final int generic_server_down = 2131755117;
        public static final int generic_server_timeout = 2131755118;
        public static final int no_internet = 2131755148;
        public static final int no_network_connection = 2131755149;
        public static final int parsing_failed = 2131755152;

        private string() { }
    }
}
