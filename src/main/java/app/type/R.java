package app.type;

/** Type — 资源 ID 的 R 类 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background  = 0x7f06001b;
        public static int ic_launcher_foreground   = 0x7f06001c;
        public static int ic_launcher_monochrome   = 0x7f06001d;
        private drawable() {}
    }

    public static final class font {
        public static int ia_writer_quattro           = 0x7f07000c;
        public static int ia_writer_quattro_regular   = 0x7f07000e;
        public static int ia_writer_quattro_italic    = 0x7f07000d;
        public static int ia_writer_duo               = 0x7f070006;
        public static int ia_writer_duo_regular       = 0x7f070008;
        public static int ia_writer_duo_italic        = 0x7f070007;
        public static int ia_writer_mono              = 0x7f070009;
        public static int ia_writer_mono_regular      = 0x7f07000b;
        public static int ia_writer_mono_italic       = 0x7f07000a;
        public static int atkinson_hyperlegible_next        = 0x7f070003;
        public static int atkinson_hyperlegible_next_regular = 0x7f070005;
        public static int atkinson_hyperlegible_next_italic  = 0x7f070004;
        public static int atkinson_hyperlegible_mono        = 0x7f070000;
        public static int atkinson_hyperlegible_mono_regular = 0x7f070002;
        public static int atkinson_hyperlegible_mono_italic  = 0x7f070001;
        public static int jetbrains_mono               = 0x7f07000f;
        public static int jetbrains_mono_regular       = 0x7f070011;
        public static int jetbrains_mono_italic        = 0x7f070010;
        public static int source_code_pro               = 0x7f070012;
        public static int source_code_pro_regular       = 0x7f070014;
        public static int source_code_pro_italic        = 0x7f070013;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0003;
        private string() {}
    }

    public static final class style {
        public static int Theme_Type = 0x7f0d0009;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;
        private xml() {}
    }
}
