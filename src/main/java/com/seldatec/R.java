package com.seldatec;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static final int black = 0x7f010000;
        public static final int ringtone_color = 0x7f010001;
        public static final int slider_color = 0x7f010002;
        public static final int transparent = 0x7f010003;
    }

    public static final class dimen {

        private dimen() {}

        public static final int padding_large = 0x7f020000;
        public static final int padding_medium = 0x7f020001;
        public static final int padding_small = 0x7f020002;
    }

    public static final class drawable {

        private drawable() {}

        public static final int action_bar_shadow = 0x7f030000;
        public static final int activated_background_light = 0x7f030001;
        public static final int alarm_center = 0x7f030002;
        public static final int back32 = 0x7f030003;
        public static final int background = 0x7f030004;
        public static final int card = 0x7f030005;
        public static final int folder = 0x7f030006;
        public static final int ic_add = 0x7f030007;
        public static final int ic_checkmark = 0x7f030008;
        public static final int ic_empty = 0x7f030009;
        public static final int ic_launcher = 0x7f03000a;
        public static final int ic_ringtone = 0x7f03000b;
        public static final int ic_ringtone_active_static = 0x7f03000c;
        public static final int ic_ringtone_not_found = 0x7f03000d;
        public static final int ic_ringtone_silent = 0x7f03000e;
        public static final int ic_vibrate = 0x7f03000f;
        public static final int list_selector_background_selected_light = 0x7f030010;
        public static final int notify_alarm = 0x7f030011;
        public static final int placeholder_album_artwork = 0x7f030012;
        public static final int preview = 0x7f030013;
        public static final int sign_minus = 0x7f030014;
        public static final int sign_plus = 0x7f030015;
        public static final int textborder = 0x7f030016;
        public static final int whitepage32 = 0x7f030017;
        public static final int widget_classic = 0x7f030018;
        public static final int widget_short = 0x7f030019;
        public static final int widget_small = 0x7f03001a;
        public static final int widget_tall = 0x7f03001b;
        public static final int widget_wide = 0x7f03001c;
    }

    public static final class id {

        private id() {}

        public static final int Corners = 0x7f040000;
        public static final int alert = 0x7f040001;
        public static final int alert_ampm_l = 0x7f040002;
        public static final int alert_ampm_r = 0x7f040003;
        public static final int alert_app_name = 0x7f040004;
        public static final int alert_buttons = 0x7f040005;
        public static final int alert_center = 0x7f040006;
        public static final int alert_clock = 0x7f040007;
        public static final int alert_clock_container = 0x7f040008;
        public static final int alert_dismiss = 0x7f040009;
        public static final int alert_marker = 0x7f04000a;
        public static final int alert_message = 0x7f04000b;
        public static final int alert_result = 0x7f04000c;
        public static final int alert_reveal = 0x7f04000d;
        public static final int alert_snooze_big = 0x7f04000e;
        public static final int alert_snooze_normal = 0x7f04000f;
        public static final int alert_snooze_small = 0x7f040010;
        public static final int and_str = 0x7f040011;
        public static final int asrlabel = 0x7f040012;
        public static final int asrtime = 0x7f040013;
        public static final int background = 0x7f040014;
        public static final int clock = 0x7f040015;
        public static final int clock_ampm_l = 0x7f040016;
        public static final int clock_ampm_r = 0x7f040017;
        public static final int disable_optimizer = 0x7f040018;
        public static final int done = 0x7f040019;
        public static final int duhrlabel = 0x7f04001a;
        public static final int duhrtime = 0x7f04001b;
        public static final int dummy_list = 0x7f04001c;
        public static final int duration_or_time_mode = 0x7f04001d;
        public static final int duration_or_time_mode_frame = 0x7f04001e;
        public static final int duration_or_time_separator = 0x7f04001f;
        public static final int duration_or_time_title = 0x7f040020;
        public static final int duration_or_time_value = 0x7f040021;
        public static final int duration_or_time_value_frame = 0x7f040022;
        public static final int fajrlabel = 0x7f040023;
        public static final int fajrtime = 0x7f040024;
        public static final int file_details = 0x7f040025;
        public static final int file_details_img = 0x7f040026;
        public static final int file_details_text1 = 0x7f040027;
        public static final int file_details_text2 = 0x7f040028;
        public static final int go_to_settings = 0x7f040029;
        public static final int gregorian = 0x7f04002a;
        public static final int hijri = 0x7f04002b;
        public static final int hour = 0x7f04002c;
        public static final int hourstring = 0x7f04002d;
        public static final int ishalabel = 0x7f04002e;
        public static final int ishatime = 0x7f04002f;
        public static final int location = 0x7f040030;
        public static final int maghriblabel = 0x7f040031;
        public static final int maghribtime = 0x7f040032;
        public static final int minute = 0x7f040033;
        public static final int minutestring = 0x7f040034;
        public static final int nextprayer = 0x7f040035;
        public static final int notify_everything = 0x7f040036;
        public static final int prayertimes = 0x7f040037;
        public static final int pulse = 0x7f040038;
        public static final int remainingtime = 0x7f040039;
        public static final int ringtone_content = 0x7f04003a;
        public static final int ringtone_image = 0x7f04003b;
        public static final int ringtone_item_header = 0x7f04003c;
        public static final int ringtone_name = 0x7f04003d;
        public static final int sound_image_selected = 0x7f04003e;
        public static final int statusbar = 0x7f04003f;
        public static final int sunriselabel = 0x7f040040;
        public static final int sunrisetime = 0x7f040041;
        public static final int text1 = 0x7f040042;
        public static final int widget_config = 0x7f040043;
        public static final int widget_font_size = 0x7f040044;
        public static final int widget_freezing = 0x7f040045;
        public static final int widget_freezing_2 = 0x7f040046;
        public static final int widget_transparency = 0x7f040047;
        public static final int widgetclassic = 0x7f040048;
        public static final int widgetshort = 0x7f040049;
        public static final int widgetsmall = 0x7f04004a;
        public static final int widgettall = 0x7f04004b;
        public static final int widgetwide = 0x7f04004c;
    }

    public static final class layout {

        private layout() {}

        public static final int alarm_alert = 0x7f050000;
        public static final int file_details = 0x7f050001;
        public static final int pref_duration_or_time = 0x7f050002;
        public static final int ringtone_item_header = 0x7f050003;
        public static final int ringtone_item_sound = 0x7f050004;
        public static final int ringtone_picker = 0x7f050005;
        public static final int simple_list_item = 0x7f050006;
        public static final int widget_classic = 0x7f050007;
        public static final int widget_config = 0x7f050008;
        public static final int widget_hor_prayers = 0x7f050009;
        public static final int widget_remaining_time = 0x7f05000a;
        public static final int widget_short = 0x7f05000b;
        public static final int widget_small = 0x7f05000c;
        public static final int widget_tall = 0x7f05000d;
        public static final int widget_ver_prayers = 0x7f05000e;
        public static final int widget_wide = 0x7f05000f;
    }

    public static final class mipmap {

        private mipmap() {}

        public static final int ic_launcher = 0x7f060000;
        public static final int icon = 0x7f060001;
        public static final int icon144 = 0x7f060002;
    }

    public static final class raw {

        private raw() {}

        public static final int alarm1 = 0x7f070000;
        public static final int alarm2 = 0x7f070001;
        public static final int alqods = 0x7f070002;
        public static final int duaa = 0x7f070003;
        public static final int fajr = 0x7f070004;
        public static final int fallbackring = 0x7f070005;
        public static final int iqama = 0x7f070006;
        public static final int madina = 0x7f070007;
        public static final int makkah = 0x7f070008;
        public static final int takbeer = 0x7f070009;
    }

    public static final class string {

        private string() {}

        public static final int app_name = 0x7f080000;
        public static final int emptystr = 0x7f080001;
        public static final int redropstr = 0x7f080002;
        public static final int rungadgetstr = 0x7f080003;
    }

    public static final class style {

        private style() {}

        public static final int AlarmAlertFullScreenTheme = 0x7f090000;
        public static final int AppThemeDark = 0x7f090001;
        public static final int AppThemeLight = 0x7f090002;
        public static final int FontSize12Dark = 0x7f090003;
        public static final int FontSize12Light = 0x7f090004;
        public static final int FontSize14Dark = 0x7f090005;
        public static final int FontSize14Light = 0x7f090006;
        public static final int FontSize16Dark = 0x7f090007;
        public static final int FontSize16Light = 0x7f090008;
        public static final int FontSize18Dark = 0x7f090009;
        public static final int FontSize18Light = 0x7f09000a;
        public static final int FontSize19Dark = 0x7f09000b;
        public static final int FontSize19Light = 0x7f09000c;
        public static final int FontSize20Dark = 0x7f09000d;
        public static final int FontSize20Light = 0x7f09000e;
        public static final int FontSize21Dark = 0x7f09000f;
        public static final int FontSize21Light = 0x7f090010;
        public static final int FontSize22Dark = 0x7f090011;
        public static final int FontSize22Light = 0x7f090012;
        public static final int FontSize23Dark = 0x7f090013;
        public static final int FontSize23Light = 0x7f090014;
        public static final int FontSize24Dark = 0x7f090015;
        public static final int FontSize24Light = 0x7f090016;
        public static final int FontSize26Dark = 0x7f090017;
        public static final int FontSize26Light = 0x7f090018;
        public static final int WidgetConfigThemeDark = 0x7f090019;
        public static final int WidgetConfigThemeLight = 0x7f09001a;
        public static final int widget_big_shadow = 0x7f09001b;
        public static final int widget_huge_shadow = 0x7f09001c;
        public static final int widget_small_shadow = 0x7f09001d;
    }

    public static final class xml {

        private xml() {}

        public static final int preferences = 0x7f0a0000;
        public static final int widget_classic = 0x7f0a0001;
        public static final int widget_short = 0x7f0a0002;
        public static final int widget_small = 0x7f0a0003;
        public static final int widget_tall = 0x7f0a0004;
        public static final int widget_wide = 0x7f0a0005;
    }
}
