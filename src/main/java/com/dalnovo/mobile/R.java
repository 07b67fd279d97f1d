package com.dalnovo.mobile;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {}
        public static int dalnovo = 0x7f040006;
    }
    public static final class xml { private xml() {}
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
    }
}
