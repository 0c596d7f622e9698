package com.peltevik.Andrflyball;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher=0x7f010000;

        private drawable() {}
    }
    public static final class raw {
        public static final int bol00=0x7f020000;
        public static final int moscatarot=0x7f020001;
        public static final int moscatarot01=0x7f020002;
        public static final int moscatarot012=0x7f020003;
        public static final int moscatarot2=0x7f020004;
        public static final int portero0=0x7f020005;
        public static final int portero1=0x7f020006;
        public static final int portero2=0x7f020007;
        public static final int portero3=0x7f020008;

        private raw() {}
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int help00=0x7f030001;
        public static final int help01=0x7f030002;
        public static final int help02=0x7f030003;
        public static final int help03=0x7f030004;
        public static final int help04=0x7f030005;
        public static final int help99=0x7f030006;
        public static final int text00=0x7f030007;
        public static final int text01=0x7f030008;
        public static final int text02=0x7f030009;
        public static final int text03=0x7f03000a;

        private string() {}
    }
    public static final class style {
        public static final int AppTheme=0x7f040000;

        private style() {}
    }
}
