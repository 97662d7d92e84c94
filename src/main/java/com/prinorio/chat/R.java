package com.prinorio.chat;

public final class R {
    private R() { }

    public static final class style {
        private style() { }
        public static int Theme_Prinorio = 0x7f0a000a;
    }

    public static final class drawable {
        private drawable() { }
        public static int welcome_whale = 0x7f040014;
        public static int launcher_mark = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int launcher_icon = 0x7f080000;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f090001;
    }

    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 0x7f0c0001;
        public static int camera_paths = 0x7f0c0000;
    }
}
