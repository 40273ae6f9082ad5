package com.zalrevan.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020001;

        public static int voice_female_01 = 0x7f020002;
        public static int voice_female_02 = 0x7f020003;
        public static int voice_female_03 = 0x7f020004;
        public static int voice_female_04 = 0x7f020005;
        public static int voice_female_05 = 0x7f020006;
        public static int voice_female_06 = 0x7f020007;
        public static int voice_female_07 = 0x7f020008;
        public static int voice_female_08 = 0x7f020009;
        public static int voice_female_09 = 0x7f02000a;
        public static int voice_female_10 = 0x7f02000b;
        public static int voice_female_11 = 0x7f02000c;
        public static int voice_female_12 = 0x7f02000d;
        public static int voice_female_13 = 0x7f02000e;
        public static int voice_female_14 = 0x7f02000f;
        public static int voice_female_15 = 0x7f020010;
        public static int voice_female_16 = 0x7f020011;
        public static int voice_female_17 = 0x7f020012;
        public static int voice_female_18 = 0x7f020013;
        public static int voice_female_19 = 0x7f020014;
        public static int voice_female_20 = 0x7f020015;
        public static int voice_female_21 = 0x7f020016;

        public static int voice_male_01 = 0x7f020017;
        public static int voice_male_02 = 0x7f020018;
        public static int voice_male_03 = 0x7f020019;
        public static int voice_male_04 = 0x7f02001a;
        public static int voice_male_05 = 0x7f02001b;
        public static int voice_male_06 = 0x7f02001c;
        public static int voice_male_07 = 0x7f02001d;
        public static int voice_male_08 = 0x7f02001e;
        public static int voice_male_09 = 0x7f02001f;
        public static int voice_male_10 = 0x7f020020;
        public static int voice_male_11 = 0x7f020021;
        public static int voice_male_12 = 0x7f020022;
        public static int voice_male_13 = 0x7f020023;
        public static int voice_male_14 = 0x7f020024;
        public static int voice_male_15 = 0x7f020025;
        public static int voice_male_16 = 0x7f020026;
        public static int voice_male_17 = 0x7f020027;
        public static int voice_male_18 = 0x7f020028;
        public static int voice_male_19 = 0x7f020029;
        public static int voice_male_20 = 0x7f02002a;
        public static int hot_rank_strip = 0x7f020000;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {
        }
    }

    public static final class color {
        public static int may_bg = 0x7f010000;
        public static int may_ink = 0x7f010001;
        public static int may_muted = 0x7f010002;
        public static int may_purple = 0x7f010003;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_ZalreVan = 0x7f040000;

        private style() {
        }
    }
}
