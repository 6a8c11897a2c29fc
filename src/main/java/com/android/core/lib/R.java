package com.android.core.lib;

public final class R {
    public static final class anim {
        public static final int img_rotate = 2130771991;
    }
    public static final class color {
        public static final int colorAccent = 2131099750;
        public static final int colorBackground = 2131099751;
        public static final int colorLineChoosed = 2131099752;
        public static final int colorLineChoosedShadow = 2131099753;
        public static final int colorLineDefault = 2131099754;
        public static final int colorPrimary = 2131099755;
        public static final int colorPrimaryDark = 2131099756;
        public static final int color_0092e7 = 2131099757;
        public static final int color_333333 = 2131099758;
        public static final int color_47d18b = 2131099759;
        public static final int color_666666 = 2131099760;
        public static final int color_8f8f8f = 2131099761;
        public static final int color_999999 = 2131099762;
        public static final int color_bg = 2131099764;
        public static final int color_button_bg = 2131099769;
        public static final int color_button_important_normal = 2131099772;
        public static final int color_button_important_press = 2131099773;
        public static final int color_button_pressed = 2131099774;
        public static final int color_cccccc = 2131099775;
        public static final int color_common_title_bg = 2131099776;
        public static final int color_content_bg = 2131099777;
        public static final int color_f4e24d = 2131099779;
        public static final int color_ffffff = 2131099781;
        public static final int color_link = 2131099783;
        public static final int color_message_badge = 2131099786;
        public static final int color_row_pressed = 2131099788;
        public static final int color_text_hint = 2131099791;
    }
    public static final class dimen {
        public static final int dimen_12dp = 2131165306;
        public static final int dimen_15dp = 2131165308;
        public static final int dimen_16sp = 2131165309;
        public static final int dimen_18sp = 2131165310;
        public static final int dimen_21sp = 2131165311;
        public static final int dimen_24sp = 2131165312;
        public static final int dimen_normal_size = 2131165313;
        public static final int edge_padding = 2131165316;
        public static final int line_space_picture = 2131165342;
        public static final int title_height = 2131165393;
    }
    public static final class drawable {
        public static final int alert_bg = 2131230817;
        public static final int background_line_gray = 2131230830;
        public static final int background_radiobutton_underline_blue = 2131230831;
        public static final int background_radiobutton_underline_gray = 2131230832;
        public static final int circular_share_month = 2131231005;
        public static final int circular_share_qita = 2131231006;
        public static final int circular_share_week = 2131231007;
        public static final int circular_share_year = 2131231008;
        public static final int default_avatar = 2131231058;
        public static final int default_picture = 2131231061;
        public static final int dialog_bg = 2131231071;
        public static final int drawable_common_header_bg_color = 2131231074;
        public static final int empty_data = 2131231119;
        public static final int error_picture = 2131231123;
        public static final int loading = 2131231266;
        public static final int search_bar_icon_normal = 2131231431;
        public static final int selector_background_underline = 2131231449;
        public static final int selector_row_bg = 2131231464;
        public static final int umeng_socialize_shareboard_item_background = 2131231600;
    }
    public static final class id {
        public static final int buttonGroup = 2131296401;
        public static final int buttonHorizontalDivider = 2131296402;
        public static final int buttonVerticalDivider = 2131296404;
        public static final int cancel = 2131296410;
        public static final int cancelButton = 2131296411;
        public static final int contentLayout = 2131296467;
        public static final int contentViewPager = 2131296469;
        public static final int dateButton = 2131296481;
        public static final int datePicker = 2131296482;
        public static final int listview = 2131296707;
        public static final int loading = 2131296732;
        public static final int message = 2131296780;
        public static final int okButton = 2131296815;
        public static final int search_text = 2131296952;
        public static final int searchview = 2131296954;
        public static final int server_url = 2131296973;
        public static final int text = 2131297036;
        public static final int time = 2131297052;
        public static final int timeButton = 2131297053;
        public static final int timePicker = 2131297054;
        public static final int titleGroup = 2131297060;
    }
    public static final class layout {
        public static final int activity_main = 2131427372;
        public static final int layout_component_search = 2131427472;
        public static final int layout_custom_dialog_toast = 2131427513;
        public static final int layout_custom_dialog_toast_alert = 2131427514;
        public static final int layout_empty_data = 2131427519;
        public static final int layout_main = 2131427530;
        public static final int layout_model_dev = 2131427550;
        public static final int view_date_picker_dialog = 2131427648;
        public static final int view_date_picker_layout = 2131427649;
        public static final int view_date_time_picker_dialog = 2131427650;
        public static final int view_time_picker_dialog = 2131427651;
        public static final int view_time_picker_layout = 2131427652;
    }
    public static final class string {
        public static final int app_name = 2131689632;
        public static final int empty_data = 2131689731;
        public static final int network_message = 2131689805;
        public static final int string_cancel = 2131689988;
        public static final int string_exit = 2131689989;
        public static final int string_model_dev = 2131689990;
        public static final int string_search = 2131689991;
        public static final int string_server_url = 2131689992;
    }
    public static final class style {
        public static final int style_common_title = 2131755452;
        public static final int toast_dialog = 2131755459;
    }
}
