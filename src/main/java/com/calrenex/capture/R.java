package com.calrenex.capture;

/**
 * R 资源常量类。
 */
public final class R {

    private R() { }

    public static final class string {
        private string() { }
        public static int app_name = 2131623964;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_foreground = 2131165298;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher       = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    /** R.color：adaptive icon 背景色引用。 */
    public static final class color {
        private color() { }
        public static int ic_launcher_background = 2131034176;
    }

    /** R.raw：语音提示对应的 raw 资源。 */
    public static final class raw {
        private raw() { }
        public static int voice_white_reference_prompt = 2131558426;
        public static int voice_white_reference_done = 2131558425;
        public static int voice_white_reference_bad = 2131558424;
        public static int voice_white_balance_tint = 2131558423;
        public static int voice_white_balance_off = 2131558422;
        public static int voice_countdown_three = 2131558404;
        public static int voice_countdown_two = 2131558405;
        public static int voice_countdown_one = 2131558403;
        public static int voice_capture = 2131558400;
        public static int voice_capture_done = 2131558401;
        public static int voice_capture_done_bad = 2131558402;
        public static int voice_light_low_no_flash = 2131558409;
        public static int voice_light_high = 2131558408;
        public static int voice_light_on = 2131558410;
        public static int voice_tongue_intro = 2131558421;
        public static int voice_show_tongue = 2131558419;
        public static int voice_saved = 2131558417;
        public static int voice_test = 2131558420;
        public static int voice_search_face = 2131558418;
        public static int voice_move_down = 2131558411;
        public static int voice_front_camera = 2131558406;
        public static int voice_rear_camera = 2131558416;
        public static int voice_move_up = 2131558414;
        public static int voice_move_left = 2131558412;
        public static int voice_move_right = 2131558413;
        public static int voice_hold = 2131558407;
        public static int voice_ready = 2131558415;
    }

    public static final class style {
        private style() { }
        public static int Theme_TongueCapture = 2131689743;
    }

    public static final class xml {
        private xml() { }
        public static int file_paths = 2131820544;
    }
}
