package com.baidu.aip.asrwakeup3.uiasr;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int decoder_list = 2130903040;
        public static int infile_list = 2130903041;
        public static int lm_id = 2130903042;
        public static int nlu_list = 2130903043;
        public static int pid = 2130903044;
        public static int punctuation_mode_list = 2130903045;
        public static int vad_list = 2130903046;
        public static int vad_timeout_list = 2130903047;
    }

    public static final class id {
        private id() {
        }

        public static int btn = 2131296402;
        public static int setting = 2131296836;
        public static int txtLog = 2131296939;
        public static int txtResult = 2131296940;
    }

    public static final class layout {
        private layout() {
        }

        public static int common = 2131492903;
        public static int common_without_setting = 2131492905;
    }

    public static final class raw {
        private raw() {
        }

        public static int bdspeech_recognition_cancel = 2131755008;
        public static int bdspeech_recognition_error = 2131755009;
        public static int bdspeech_recognition_start = 2131755010;
        public static int bdspeech_recognition_success = 2131755011;
        public static int bdspeech_speech_end = 2131755012;


    }

    public static final class string {
        private string() {
        }

        public static int _model_default = 2131820550;

        public static int app_name = 2131820583;
        public static int cancel = 2131820592;
        public static int decoder_default = 2131820605;
        public static int infile_default = 2131820632;
        public static int lm_id_default = 2131820638;
        public static int nlu_default = 2131820738;
        public static int pid_default = 2131820760;
        public static int please_speak = 2131820761;
        public static int punctuation_mode_default = 2131820763;
        public static int setting = 2131820776;
        public static int speaking = 2131820780;
        public static int start = 2131820781;
        public static int vad_default = 2131820790;

        public static int vad_timeout_default = 2131820791;
    }

    public static final class xml {
        private xml() {
        }

        public static int setting_all = 2132017157;

        public static int setting_nlu = 2132017158;

        public static int setting_offline = 2132017159;

        public static int setting_online = 2132017160;
    }
}
