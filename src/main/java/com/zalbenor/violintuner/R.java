package com.zalbenor.violintuner;

public final class R {

    public static final class color {
        public static final int violin_title = 2131034251;
    }

    public static final class drawable {
        public static final int tuner_background = 2131165281;
        public static final int tuner_background_alt = 2131165282;
        public static final int status_unchecked = 2131165322;
        public static final int status_selected = 2131165323;
        public static final int csharp_minor_transparent = 2131165332;
        public static final int setting_title_background = 2131165337;
        public static final int ratio_background = 2131165338;
    }

    public static final class id {
        public static final int fourthString = 2131230726;
        public static final int menu_setting = 2131230743;
        public static final int adView = 2131230747;
        public static final int cancel = 2131230755;
        public static final int bassGrid = 2131230757;
        public static final int secondString = 2131230767;
        public static final int celloGrid = 2131230769;
        public static final int pager = 2131230778;
        public static final int thirdString = 2131230792;
        public static final int firstString = 2131230806;
        public static final int name_text = 2131230821;
        public static final int tabs = 2131230848;
        public static final int save = 2131230860;
        public static final int selected = 2131230897;
        public static final int meterView = 2131230901;
        public static final int toolbar = 2131230920;
        public static final int violaGrid = 2131230935;
        public static final int violinGrid = 2131230937;
    }

    public static final class layout {
        public static final int main = 2131427357;
        public static final int setting_violin = 2131427358;
        public static final int violin_main = 2131427376;
        public static final int item_setting = 2131427388;
    }

    public static final class raw {
        public static final int a1 = 2131623936;
        public static final int a3 = 2131623937;
        public static final int a4 = 2131623938;
        public static final int c2 = 2131623939;
        public static final int c3 = 2131623941;
        public static final int d2 = 2131623942;
        public static final int d3 = 2131623943;
        public static final int d4 = 2131623944;
        public static final int e1 = 2131623945;
        public static final int e5 = 2131623946;
        public static final int g2 = 2131623947;
        public static final int g3 = 2131623948;
    }

    public static final class string {
        public static final int bass_standard = 2131689515;
        public static final int cello_standard = 2131689518;
        public static final int bass_title = 2131689525;
        public static final int cello_title = 2131689526;
        public static final int viola_title = 2131689527;
        public static final int violin_title = 2131689528;
        public static final int voice_status_out_of = 2131689548;
        public static final int voice_status_in = 2131689550;
        public static final int viola_standard = 2131689551;
        public static final int violin_standard = 2131689553;
    }
}
