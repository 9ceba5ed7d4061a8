package app.quatator.bridge;

public final class R {

    public static final class drawable {
        public static final int chara_error_1 = 0x7f010000;
        public static final int chara_error_2 = 0x7f010001;
        public static final int chara_ok_1 = 0x7f010002;
        public static final int chara_ok_2 = 0x7f010003;
        public static final int chara_sleep_1 = 0x7f010004;
        public static final int chara_sleep_2 = 0x7f010005;
        public static final int chara_surprise_1 = 0x7f010006;
        public static final int chara_surprise_2 = 0x7f010007;
        public static final int ic_launcher = 0x7f010008;
    }
}
