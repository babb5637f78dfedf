package com.google.android.gms.appindexing;

public final class R {
    public final static class string {
        public static final int common_google_play_services_unsupported_text = 2131558459;
        public static final int common_google_play_services_unsupported_title = 2131558460;
        public static final int common_open_on_phone = 2131558467;
        public static final int common_google_play_services_update_title = 2131558463;
        public static final int common_google_play_services_network_error_title = 2131558452;
        public static final int common_google_play_services_network_error_text = 2131558451;
        public static final int common_google_play_services_invalid_account_title = 2131558450;
        public static final int common_google_play_services_invalid_account_text = 2131558449;
        public static final int common_google_play_services_api_unavailable_text = 2131558441;
        public static final int common_signin_button_text_long = 2131558469;
        public static final int common_signin_button_text = 2131558468;
        public static final int common_google_play_services_sign_in_failed_title = 2131558457;
        public static final int common_google_play_services_sign_in_failed_text = 2131558456;
        public static final int common_google_play_services_enable_button = 2131558442;
        public static final int common_google_play_services_enable_title = 2131558444;
        public static final int common_google_play_services_enable_text = 2131558443;
        public static final int common_google_play_services_install_button = 2131558445;
        public static final int common_google_play_services_install_title = 2131558448;
        public static final int common_google_play_services_install_text_tablet = 2131558447;
        public static final int common_google_play_services_restricted_profile_title = 2131558455;
        public static final int common_google_play_services_restricted_profile_text = 2131558454;
        public static final int common_google_play_services_update_button = 2131558461;
        public static final int common_google_play_services_updating_text = 2131558464;
        public static final int common_google_play_services_update_text = 2131558462;
        public static final int common_google_play_services_updating_title = 2131558465;
        public static final int common_google_play_services_notification_ticker = 2131558453;
        public static final int common_google_play_services_unknown_issue = 2131558458;
        public static final int common_google_play_services_install_text_phone = 2131558446;
        public static final int common_google_play_services_wear_update_text = 2131558466;
        public static final int auth_google_play_services_client_google_display_name = 2131558437;
        public static final int auth_google_play_services_client_facebook_display_name = 2131558436;
    }

    public final static class styleable {
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int SignInButton_colorScheme = 1;
        public static final int[] SignInButton = new int[]{2130903105, 2130903137, 2130903272};
        public static final int SignInButton_scopeUris = 2;
        public static final int[] LoadingImageView = new int[]{2130903121, 2130903196, 2130903197};
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int SignInButton_buttonSize = 0;
    }

    public final static class integer {
        public static final int google_play_services_version = 2131296262;
    }

    public final static class id {
        public static final int icon_only = 2131230823;
        public static final int dark = 2131230786;
        public static final int light = 2131230839;
        public static final int adjust_height = 2131230744;
        public static final int adjust_width = 2131230745;
        public static final int wrap_content = 2131230979;
        public static final int standard = 2131230923;
        public static final int none = 2131230864;
        public static final int wide = 2131230977;
        public static final int auto = 2131230749;
        public static final int normal = 2131230865;
    }

    public final static class drawable {
        public static final int common_google_signin_btn_icon_dark_focused = 2131165303;
        public static final int common_plus_signin_btn_text_dark_focused = 2131165334;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2131165323;
        public static final int common_full_open_on_phone = 2131165300;
        public static final int common_plus_signin_btn_text_dark = 2131165332;
        public static final int common_google_signin_btn_icon_light = 2131165306;
        public static final int common_google_signin_btn_text_dark_disabled = 2131165312;
        public static final int common_google_signin_btn_text_dark_normal = 2131165314;
        public static final int common_plus_signin_btn_text_light_pressed = 2131165341;
        public static final int common_google_signin_btn_text_light_focused = 2131165318;
        public static final int common_google_signin_btn_text_light = 2131165316;
        public static final int common_plus_signin_btn_icon_light = 2131165327;
        public static final int common_google_signin_btn_icon_light_normal = 2131165309;
        public static final int common_google_signin_btn_icon_light_focused = 2131165308;
        public static final int common_plus_signin_btn_icon_light_focused = 2131165329;
        public static final int common_plus_signin_btn_icon_dark_normal = 2131165325;
        public static final int common_google_signin_btn_icon_dark_pressed = 2131165305;
        public static final int common_google_signin_btn_text_dark_pressed = 2131165315;
        public static final int common_google_signin_btn_icon_dark = 2131165301;
        public static final int common_plus_signin_btn_text_light_disabled = 2131165338;
        public static final int common_google_signin_btn_icon_light_disabled = 2131165307;
        public static final int common_plus_signin_btn_text_light_focused = 2131165339;
        public static final int common_ic_googleplayservices = 2131165321;
        public static final int common_google_signin_btn_text_light_normal = 2131165319;
        public static final int common_plus_signin_btn_text_dark_normal = 2131165335;
        public static final int common_google_signin_btn_text_light_pressed = 2131165320;
        public static final int common_google_signin_btn_text_light_disabled = 2131165317;
        public static final int common_plus_signin_btn_icon_dark = 2131165322;
        public static final int common_plus_signin_btn_icon_light_pressed = 2131165331;
        public static final int common_google_signin_btn_icon_dark_disabled = 2131165302;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2131165326;
        public static final int common_google_signin_btn_icon_light_pressed = 2131165310;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131165336;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131165333;
        public static final int common_plus_signin_btn_icon_light_disabled = 2131165328;
        public static final int common_plus_signin_btn_icon_light_normal = 2131165330;
        public static final int common_plus_signin_btn_text_light = 2131165337;
        public static final int common_google_signin_btn_text_dark = 2131165311;
        public static final int common_google_signin_btn_text_dark_focused = 2131165313;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165304;
        public static final int common_plus_signin_btn_icon_dark_focused = 2131165324;
        public static final int common_plus_signin_btn_text_light_normal = 2131165340;
    }

    public final static class color {
        public static final int common_action_bar_splitter = 2131034149;
        public static final int common_plus_signin_btn_text_light_default = 2131034166;
        public static final int common_plus_signin_btn_text_dark_default = 2131034161;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034152;
        public static final int common_plus_signin_btn_text_light_focused = 2131034168;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131034164;
        public static final int common_google_signin_btn_text_light_pressed = 2131034159;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131034162;
        public static final int common_plus_signin_btn_text_light = 2131034165;
        public static final int common_google_signin_btn_text_dark = 2131034150;
        public static final int common_google_signin_btn_text_light_disabled = 2131034157;
        public static final int common_google_signin_btn_text_dark_default = 2131034151;
        public static final int common_google_signin_btn_text_light_focused = 2131034158;
        public static final int common_plus_signin_btn_text_dark = 2131034160;
        public static final int common_google_signin_btn_text_light = 2131034155;
        public static final int common_google_signin_btn_text_light_default = 2131034156;
        public static final int common_plus_signin_btn_text_light_pressed = 2131034169;
        public static final int common_google_signin_btn_text_dark_focused = 2131034153;
        public static final int common_plus_signin_btn_text_light_disabled = 2131034167;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034154;
        public static final int common_plus_signin_btn_text_dark_focused = 2131034163;
    }

    public final static class attr {
        public static final int buttonSize = 2130903105;
        public static final int imageAspectRatioAdjust = 2130903197;
        public static final int colorScheme = 2130903137;
        public static final int imageAspectRatio = 2130903196;
        public static final int circleCrop = 2130903121;
        public static final int scopeUris = 2130903272;
    }
}
