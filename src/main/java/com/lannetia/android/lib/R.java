package com.lannetia.android.lib;

public final class R {
    public static final class attr {
        public static final int drawableHeight = 2130771969;
        public static final int drawableWidth = 2130771970;
        public static final int textFont = 2130771968;
    }
    public static final class bool {
        public static final int edit_mode = 2131165184;
    }
    public static final class color {
        public static final int alerts_switch_color = 2131230777;
        public static final int light_grey = 2131230724;
        public static final int tab_text_color = 2131230783;
        public static final int translucent_black = 2131230723;
        public static final int transparent = 2131230722;
        public static final int view_icon_slot_highlight = 2131230720;
        public static final int white = 2131230721;
    }
    public static final class drawable {
        public static final int actionbar_shadow = 2130837592;
        public static final int switch_bg_disabled_holo_light = 2130838362;
        public static final int switch_bg_focused_holo_light = 2130838363;
        public static final int switch_bg_holo_light = 2130838364;
        public static final int switch_inner_holo_light = 2130838365;
        public static final int switch_thumb_activated_holo_light = 2130838366;
        public static final int switch_thumb_disabled_holo_light = 2130838367;
        public static final int switch_thumb_holo_light = 2130838368;
        public static final int switch_thumb_pressed_holo_light = 2130838369;
        public static final int switch_track_holo_light = 2130838370;
        public static final int view_slot_empty = 2130838375;
        public static final int view_slot_highlighted = 2130838376;
    }
    public static final class id {
        public static final int edit = 2131493003;
        public static final int edit_container = 2131493001;
        public static final int edit_surface = 2131493002;
        public static final int label = 2131493000;
        public static final int tabcontent = 2131493257;
        public static final int tabicon = 2131493255;
        public static final int tablabel = 2131493256;
        public static final int tabs = 2131493258;
        public static final int viewicon = 2131493280;
        public static final int viewlabel = 2131493281;
    }
    public static final class layout {
        public static final int dummy_layout = 2130903088;
        public static final int editable_tab_activity_container = 2130903089;
        public static final int tab = 2130903126;
        public static final int tab_1 = 2130903127;
        public static final int tab_2 = 2130903128;
        public static final int tab_3 = 2130903129;
        public static final int tab_activity = 2130903130;
        public static final int view = 2130903138;
        public static final int view_slot = 2130903139;
    }
    public static final class raw {
        public static final int silent = 2131099685;
    }
    public static final class string {
        public static final int app_name = 2131296259;
        public static final int default_font = 2131296256;
        public static final int density = 2131296258;
        public static final int enable_location_network_services_message = 2131296262;
        public static final int enable_location_services_message = 2131296261;
        public static final int enable_location_services_title = 2131296260;
        public static final int size = 2131296257;
    }
    public static final class styleable {
        public static final int[] FontedButton = { 2130771968, 2130771969, 2130771970 };
        public static final int FontedButton_drawableHeight = 1;
        public static final int FontedButton_drawableWidth = 2;
        public static final int FontedButton_textFont = 0;
        public static final int[] FontedEditText = { 2130771968 };
        public static final int FontedEditText_textFont = 0;
        public static final int[] FontedTextView = { 2130771968 };
        public static final int FontedTextView_textFont = 0;
    }
}
