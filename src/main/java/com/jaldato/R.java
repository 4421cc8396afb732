package com.jaldato;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230847;
        public static int ic_launcher_foreground = 2131230848;
        public static int launch_background = 2131230849;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131755170;
        public static int NormalTheme = 2131755171;
    }

    public static final class color {
        private color() {}
        public static int brand_surface = 2131099682;
    }

    public static final class string {
        private string() {}
        public static int desk_consent_channel_description = 2131689531;
        public static int desk_consent_channel_name = 2131689532;
        public static int desk_consent_notification_text = 2131689533;
        public static int desk_consent_notification_text_unknown = 2131689534;
        public static int desk_consent_notification_title = 2131689535;
        public static int desk_stream_notification_stop = 2131689536;
        public static int desk_stream_notification_text = 2131689537;
        public static int desk_stream_notification_title = 2131689538;
    }
}
