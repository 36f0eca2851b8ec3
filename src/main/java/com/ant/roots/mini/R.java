package com.ant.roots.mini;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adUnitId = 2130771969;
        public static final int cameraBearing = 2130771971;
        public static final int cameraTargetLat = 2130771972;
        public static final int cameraTargetLng = 2130771973;
        public static final int cameraTilt = 2130771974;
        public static final int cameraZoom = 2130771975;
        public static final int mapType = 2130771970;
        public static final int uiCompass = 2130771976;
        public static final int uiRotateGestures = 2130771977;
        public static final int uiScrollGestures = 2130771978;
        public static final int uiTiltGestures = 2130771979;
        public static final int uiZoomControls = 2130771980;
        public static final int uiZoomGestures = 2130771981;
        public static final int useViewLifecycle = 2130771982;
        public static final int zOrderOnTop = 2130771983;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2130968585;
        public static final int common_signin_btn_dark_text_default = 2130968576;
        public static final int common_signin_btn_dark_text_disabled = 2130968578;
        public static final int common_signin_btn_dark_text_focused = 2130968579;
        public static final int common_signin_btn_dark_text_pressed = 2130968577;
        public static final int common_signin_btn_default_background = 2130968584;
        public static final int common_signin_btn_light_text_default = 2130968580;
        public static final int common_signin_btn_light_text_disabled = 2130968582;
        public static final int common_signin_btn_light_text_focused = 2130968583;
        public static final int common_signin_btn_light_text_pressed = 2130968581;
        public static final int common_signin_btn_text_dark = 2130968586;
        public static final int common_signin_btn_text_light = 2130968587;
    }

    public static final class drawable {
        public static final int border = 2130837504;
        public static final int common_signin_btn_icon_dark = 2130837505;
        public static final int common_signin_btn_icon_disabled_dark = 2130837506;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837507;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837508;
        public static final int common_signin_btn_icon_disabled_light = 2130837509;
        public static final int common_signin_btn_icon_focus_dark = 2130837510;
        public static final int common_signin_btn_icon_focus_light = 2130837511;
        public static final int common_signin_btn_icon_light = 2130837512;
        public static final int common_signin_btn_icon_normal_dark = 2130837513;
        public static final int common_signin_btn_icon_normal_light = 2130837514;
        public static final int common_signin_btn_icon_pressed_dark = 2130837515;
        public static final int common_signin_btn_icon_pressed_light = 2130837516;
        public static final int common_signin_btn_text_dark = 2130837517;
        public static final int common_signin_btn_text_disabled_dark = 2130837518;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837519;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837520;
        public static final int common_signin_btn_text_disabled_light = 2130837521;
        public static final int common_signin_btn_text_focus_dark = 2130837522;
        public static final int common_signin_btn_text_focus_light = 2130837523;
        public static final int common_signin_btn_text_light = 2130837524;
        public static final int common_signin_btn_text_normal_dark = 2130837525;
        public static final int common_signin_btn_text_normal_light = 2130837526;
        public static final int common_signin_btn_text_pressed_dark = 2130837527;
        public static final int common_signin_btn_text_pressed_light = 2130837528;
        public static final int cus_btn = 2130837529;
        public static final int custom_btn_arsenic = 2130837530;
        public static final int custom_btn_arsenic_1 = 2130837531;
        public static final int custom_btn_beige = 2130837532;
        public static final int dir_blue = 2130837533;
        public static final int dir_green = 2130837534;
        public static final int dir_red = 2130837535;
        public static final int dir_yellow = 2130837536;
        public static final int ic_aboutn = 2130837537;
        public static final int ic_action_map_1 = 2130837538;
        public static final int ic_launcher = 2130837539;
        public static final int ic_plusone_medium_off_client = 2130837540;
        public static final int ic_plusone_small_off_client = 2130837541;
        public static final int ic_plusone_standard_off_client = 2130837542;
        public static final int ic_plusone_tall_off_client = 2130837543;
        public static final int ic_slogout = 2130837544;
        public static final int n = 2130837545;
        public static final int nn = 2130837546;
    }

    public static final class id {
        public static final int abus = 2131296332;
        public static final int ac_n = 2131296336;
        public static final int btn_rpt_dist = 2131296266;
        public static final int btn_rpt_idl = 2131296281;
        public static final int btn_rpt_ignr = 2131296287;
        public static final int btn_rpt_spd = 2131296294;
        public static final int btn_rpt_sumr = 2131296302;
        public static final int btn_rpt_sumr_p = 2131296308;
        public static final int btn_rpt_trip_p = 2131296316;
        public static final int btndate = 2131296262;
        public static final int btndate_idl = 2131296274;
        public static final int btndate_ignr = 2131296283;
        public static final int btndate_spd = 2131296289;
        public static final int btndate_sumr = 2131296298;
        public static final int btndate_sumr_p = 2131296304;
        public static final int btndate_trip_p = 2131296312;
        public static final int btndatet = 2131296264;
        public static final int btndatet_idl = 2131296276;
        public static final int btndatet_ignr = 2131296285;
        public static final int btndatet_spd = 2131296291;
        public static final int btndatet_sumr = 2131296300;
        public static final int btndatet_sumr_p = 2131296306;
        public static final int btndatet_trip_p = 2131296314;
        public static final int btntime = 2131296263;
        public static final int btntime_idl = 2131296275;
        public static final int btntime_ignr = 2131296284;
        public static final int btntime_spd = 2131296290;
        public static final int btntime_sumr = 2131296299;
        public static final int btntime_sumr_p = 2131296305;
        public static final int btntime_trip_p = 2131296313;
        public static final int btntimet = 2131296265;
        public static final int btntimet_idl = 2131296277;
        public static final int btntimet_ignr = 2131296286;
        public static final int btntimet_spd = 2131296292;
        public static final int btntimet_sumr = 2131296301;
        public static final int btntimet_sumr_p = 2131296307;
        public static final int btntimet_trip_p = 2131296315;
        public static final int chk_rpt_idle_ign = 2131296280;
        public static final int et_rpt_idle_from = 2131296278;
        public static final int et_rpt_idle_to = 2131296279;
        public static final int et_rpt_ospd = 2131296293;
        public static final int hybrid = 2131296256;
        public static final int info_ac = 2131296324;
        public static final int info_door = 2131296323;
        public static final int info_dt = 2131296319;
        public static final int info_fuel = 2131296320;
        public static final int info_odo = 2131296322;
        public static final int info_seat = 2131296325;
        public static final int info_spd = 2131296321;
        public static final int lo = 2131296333;
        public static final int map = 2131296326;
        public static final int map_h = 2131296327;
        public static final int map_rp = 2131296328;
        public static final int menu_settings = 2131296334;
        public static final int none = 2131296257;
        public static final int normal = 2131296258;
        public static final int satellite = 2131296259;
        public static final int show_menu_dash_D = 2131296329;
        public static final int show_menu_dash_M = 2131296331;
        public static final int show_menu_dash_W = 2131296330;
        public static final int show_menu_log = 2131296335;
        public static final int spinner2 = 2131296261;
        public static final int spinner_alt = 2131296269;
        public static final int spinner_alt_veh = 2131296268;
        public static final int spinner_idl = 2131296273;
        public static final int spinner_ignr = 2131296282;
        public static final int spinner_spd = 2131296288;
        public static final int spinner_sumr = 2131296297;
        public static final int spinner_sumr_p = 2131296303;
        public static final int spinner_trip_en_wp = 2131296311;
        public static final int spinner_trip_p = 2131296309;
        public static final int spinner_trip_st_wp = 2131296310;
        public static final int terrain = 2131296260;
        public static final int title = 2131296318;
        public static final int webkit = 2131296317;
        public static final int webkit_dist = 2131296296;
        public static final int webkit_idle = 2131296271;
        public static final int webkit_o_sp = 2131296267;
        public static final int webkit_rpt = 2131296295;
        public static final int webkit_sum = 2131296272;
        public static final int webkital = 2131296270;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131099648;
        public static final int lines = 2131099649;
        public static final int z = 2131099650;
    }

    public static final class layout {
        public static final int activity_distance = 2130903040;
        public static final int activity_grid__ospeed = 2130903041;
        public static final int activity_grid_alert = 2130903042;
        public static final int activity_grid_idle_rpt = 2130903043;
        public static final int activity_grid_summ_rpt = 2130903044;
        public static final int activity_idlerpt = 2130903045;
        public static final int activity_ignrpt = 2130903046;
        public static final int activity_overspeedrpt = 2130903047;
        public static final int activity_report = 2130903048;
        public static final int activity_rpt_distance = 2130903049;
        public static final int activity_summaryrpt = 2130903050;
        public static final int activity_summaryrpt_roueplay = 2130903051;
        public static final int activity_trip = 2130903052;
        public static final int cus_dash = 2130903053;
        public static final int custom_info_window = 2130903054;
        public static final int main = 2130903055;
        public static final int map_all = 2130903056;
        public static final int map_all_h = 2130903057;
        public static final int map_routeplay = 2130903058;
    }

    public static final class menu {
        public static final int dash_menu = 2131230720;
        public static final int home = 2131230721;
        public static final int home_menu = 2131230722;
        public static final int main = 2131230723;
        public static final int menu_main = 2131230724;
        public static final int menu_main_all = 2131230725;
    }

    public static final class string {
        public static final int app_name = 2131034138;
        public static final int app_save = 2131034139;
        public static final int auth_client_needs_enabling_title = 2131034133;
        public static final int auth_client_needs_installation_title = 2131034134;
        public static final int auth_client_needs_update_title = 2131034135;
        public static final int auth_client_play_services_err_notification_msg = 2131034136;
        public static final int auth_client_requested_by_msg = 2131034137;
        public static final int auth_client_using_bad_version_title = 2131034132;
        public static final int common_google_play_services_enable_button = 2131034118;
        public static final int common_google_play_services_enable_text = 2131034117;
        public static final int common_google_play_services_enable_title = 2131034116;
        public static final int common_google_play_services_install_button = 2131034115;
        public static final int common_google_play_services_install_text_phone = 2131034113;
        public static final int common_google_play_services_install_text_tablet = 2131034114;
        public static final int common_google_play_services_install_title = 2131034112;
        public static final int common_google_play_services_invalid_account_text = 2131034124;
        public static final int common_google_play_services_invalid_account_title = 2131034123;
        public static final int common_google_play_services_network_error_text = 2131034122;
        public static final int common_google_play_services_network_error_title = 2131034121;
        public static final int common_google_play_services_unknown_issue = 2131034125;
        public static final int common_google_play_services_unsupported_date_text = 2131034128;
        public static final int common_google_play_services_unsupported_text = 2131034127;
        public static final int common_google_play_services_unsupported_title = 2131034126;
        public static final int common_google_play_services_update_button = 2131034129;
        public static final int common_google_play_services_update_text = 2131034120;
        public static final int common_google_play_services_update_title = 2131034119;
        public static final int common_signin_button_text = 2131034130;
        public static final int common_signin_button_text_long = 2131034131;
        public static final int hello_world = 2131034140;
        public static final int menu_settings = 2131034141;
        public static final int title_activity_android_jsweb_view = 2131034142;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int btnStyleArsenic = 2131165187;
        public static final int btnStyleArsenic1 = 2131165186;
        public static final int btnStyleArsenic_1 = 2131165190;
        public static final int btnStyleBeige3 = 2131165189;
        public static final int btnStyleText = 2131165188;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {2130771968, 2130771969};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adUnitId = 1;
        public static final int[] MapAttrs = {2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
