package com.obtarel.lcx.android.nativeplugin.core;

/**
 * resource file
 **/
public final class R {
    private R(){}

    public static final class array {
        public static final int lcx_multi_color_progress_bar_colors = 2130771968;
        private array() {}
    }

    public static final class color {
        public static final int lcx_multi_color_progress_bar_colors_blue = 2130968593;
        public static final int lcx_multi_color_progress_bar_colors_orange = 2130968594;
        public static final int lcx_multi_color_progress_bar_colors_red = 2130968595;
        public static final int lcx_multi_color_progress_bar_colors_yellow = 2130968596;
        public static final int lcx_notification_accent_color = 2130968597;
        public static final int lcx_update_dialog_button_text_color_normal = 2130968598;
        public static final int lcx_update_dialog_button_text_color_pressed = 2130968599;
        private color() {}
    }

    public static final class drawable {
        public static final int lcx_btn_stick_bg = 2131099671;
        public static final int lcx_btn_yellow_bg = 2131099672;
        public static final int lcx_dena_small_icon = 2131099673;
        public static final int lcx_dialog_bg = 2131099674;
        public static final int lcx_et_gray_bg = 2131099675;
        public static final int lcx_scrollbar_vertical_thumb = 2131099676;
        public static final int lcx_scrollbar_vertical_track = 2131099677;
        private drawable(){}
    }

    public static final class id {
        public static final int activation_back_btn = 2131165222;
        public static final int activation_code_et = 2131165223;
        public static final int activation_paste_btn = 2131165224;
        public static final int activation_submit_btn = 2131165225;
        public static final int activation_title_tv = 2131165226;
        public static final int announcement_button_negative = 2131165230;
        public static final int announcement_button_positive = 2131165231;
        public static final int announcement_dialog_msg = 2131165232;
        public static final int announcement_dialog_title = 2131165233;
        public static final int lcx_activation_code_bar_bottom = 2131165261;
        public static final int lcx_activation_code_bar_top = 2131165262;
        public static final int lcx_update_img = 2131165263;
        public static final int lcx_update_message = 2131165264;
        public static final int lcx_update_pb = 2131165265;
        public static final int lcx_update_percent = 2131165266;
        public static final int update_button_install = 2131165300;
        public static final int update_button_negative = 2131165301;
        public static final int update_button_parent = 2131165302;
        public static final int update_button_positive = 2131165303;
        public static final int update_dialog_msg = 2131165304;
        public static final int update_dialog_pb = 2131165305;
        public static final int update_dialog_percent = 2131165306;
        public static final int update_dialog_size = 2131165307;
        public static final int update_dialog_title = 2131165308;
        public static final int update_install_parent = 2131165309;
        public static final int update_pb_parent = 2131165310;
        private id(){}
    }

    public static final class layout {
        public static final int lcx_activation_code_dialog = 2131296260;
        public static final int lcx_announcement_dialog = 2131296261;
        public static final int lcx_update_dialog = 2131296262;
        public static final int lcx_update_notificationbar_ui = 2131296263;
        private layout(){}
    }

    public static final class string {
        public static final int dena_lcx_announcement_btn_negative = 2131427348;
        public static final int dena_lcx_announcement_btn_positive = 2131427349;
        public static final int lcx_activation_back = 2131427352;
        public static final int lcx_activation_code_tip = 2131427353;
        public static final int lcx_activation_paste = 2131427354;
        public static final int lcx_activation_submit = 2131427355;
        public static final int lcx_update_dialog_btn_install = 2131427356;
        public static final int lcx_update_dialog_btn_negative = 2131427357;
        public static final int lcx_update_dialog_btn_positive = 2131427358;
        public static final int lcx_update_dialog_title_content = 2131427359;
        public static final int lcx_update_notification_title_content = 2131427360;
        private string(){}
    }

    public static final class style {
        public static final int LCXCommonDialogStyle = 2131492867;
        private style(){}
    }

    public static final class xml {
        public static final int file_paths = 2131623936;
        private xml(){}
    }
}
