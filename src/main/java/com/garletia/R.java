package com.garletia;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int module_names_arm64_v8a = 2130903040;
        public static int module_names_armeabi_v7a = 2130903041;
        public static int module_names_x86_64 = 2130903042;
    }

    public static final class bool {
        private bool() {}

        public static int document_provider_enabled = 2131034112;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099652;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131230720;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558401;
        public static int core_amiarcadia = 2131558410;
        public static int core_atari800 = 2131558411;
        public static int core_azahar = 2131558412;
        public static int core_bluemsx = 2131558413;
        public static int core_boom3 = 2131558414;
        public static int core_bsnes = 2131558415;
        public static int core_cap32 = 2131558416;
        public static int core_dolphin = 2131558417;
        public static int core_dosbox_pure = 2131558418;
        public static int core_ecwolf = 2131558419;
        public static int core_fbneo = 2131558420;
        public static int core_fceumm = 2131558421;
        public static int core_flycast = 2131558422;
        public static int core_fmsx = 2131558423;
        public static int core_freeintv = 2131558424;
        public static int core_fuse = 2131558425;
        public static int core_gambatte = 2131558426;
        public static int core_gearcoleco = 2131558427;
        public static int core_geargrafx = 2131558428;
        public static int core_genesis_plus_gx = 2131558429;
        public static int core_geolith = 2131558430;
        public static int core_hatari = 2131558431;
        public static int core_mednafen_lynx = 2131558432;
        public static int core_mednafen_ngp = 2131558433;
        public static int core_mednafen_psx_hw = 2131558434;
        public static int core_mednafen_saturn = 2131558435;
        public static int core_mednafen_vb = 2131558436;
        public static int core_mednafen_wswan = 2131558437;
        public static int core_melondsds = 2131558438;
        public static int core_mgba = 2131558439;
        public static int core_mupen64plus_next_gles3 = 2131558440;
        public static int core_nestopia = 2131558441;
        public static int core_opera = 2131558442;
        public static int core_pcsx_rearmed = 2131558443;
        public static int core_picodrive = 2131558444;
        public static int core_ppsspp = 2131558445;
        public static int core_prboom = 2131558446;
        public static int core_prosystem = 2131558447;
        public static int core_puae = 2131558448;
        public static int core_px68k = 2131558449;
        public static int core_sameboy = 2131558450;
        public static int core_scummvm = 2131558451;
        public static int core_snes9x = 2131558452;
        public static int core_stella = 2131558453;
        public static int core_tyrquake = 2131558454;
        public static int core_uzem = 2131558455;
        public static int core_vice_x64 = 2131558456;
        public static int core_vice_xvic = 2131558457;
        public static int core_virtualjaguar = 2131558458;
        public static int core_vitaquake2 = 2131558459;
    }
}
