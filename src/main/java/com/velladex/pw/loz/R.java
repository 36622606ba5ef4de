package com.velladex.pw.loz;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int game_view_content_description = 0x7f0a0014;

        private string() {}
    }
    public static final class mipmap {
        public static int app_icon = 0x7f080000;
        public static int app_icon_round = 0x7f080001;

        private mipmap() {}
    }
    public static final class style {
        public static int BaseUnityTheme = 0x7f0b0001;
        public static int UnityThemeSelector = 0x7f0b0010;
        public static int UnityThemeSelector_Translucent = 0x7f0b0011;

        private style() {}
    }
    public static final class id {
        public static int unitySurfaceView = 0x7f050062;

        private id() {}
    }
    public static final class xml {
        public static int network_security_config = 0x7f0d0001;

        private xml() {}
    }
}
