package edu.umich.imlc.mydesk.test.service;

public final class R {
    public static final class attr {
        public static final int cameraBearing=0x7f010001;
        public static final int cameraTargetLat=0x7f010002;
        public static final int cameraTargetLng=0x7f010003;
        public static final int cameraTilt=0x7f010004;
        public static final int cameraZoom=0x7f010005;
        public static final int mapType=0x7f010000;
        public static final int uiCompass=0x7f010006;
        public static final int uiRotateGestures=0x7f010007;
        public static final int uiScrollGestures=0x7f010008;
        public static final int uiTiltGestures=0x7f010009;
        public static final int uiZoomControls=0x7f01000a;
        public static final int uiZoomGestures=0x7f01000b;
        public static final int useViewLifecycle=0x7f01000c;
        public static final int zOrderOnTop=0x7f01000d;
    };
    public static final class color {
        public static final int common_action_bar_splitter=0x7f090009;
        public static final int common_signin_btn_dark_text_default=0x7f090000;
        public static final int common_signin_btn_dark_text_disabled=0x7f090002;
        public static final int common_signin_btn_dark_text_focused=0x7f090003;
        public static final int common_signin_btn_dark_text_pressed=0x7f090001;
        public static final int common_signin_btn_default_background=0x7f090008;
        public static final int common_signin_btn_light_text_default=0x7f090004;
        public static final int common_signin_btn_light_text_disabled=0x7f090006;
        public static final int common_signin_btn_light_text_focused=0x7f090007;
        public static final int common_signin_btn_light_text_pressed=0x7f090005;
        public static final int common_signin_btn_text_dark=0x7f09005e;
        public static final int common_signin_btn_text_light=0x7f09005f;
        public static final int new_user_content_background_color=0x7f09000b;
        public static final int new_user_header_background_color=0x7f09000a;
    };
    public static final class drawable {
        public static final int common_signin_btn_icon_dark=0x7f020009;
        public static final int common_signin_btn_icon_disabled_dark=0x7f02000a;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f02000b;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f02000c;
        public static final int common_signin_btn_icon_disabled_light=0x7f02000d;
        public static final int common_signin_btn_icon_focus_dark=0x7f02000e;
        public static final int common_signin_btn_icon_focus_light=0x7f02000f;
        public static final int common_signin_btn_icon_light=0x7f020010;
        public static final int common_signin_btn_icon_normal_dark=0x7f020011;
        public static final int common_signin_btn_icon_normal_light=0x7f020012;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020013;
        public static final int common_signin_btn_icon_pressed_light=0x7f020014;
        public static final int common_signin_btn_text_dark=0x7f020015;
        public static final int common_signin_btn_text_disabled_dark=0x7f020016;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020017;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020018;
        public static final int common_signin_btn_text_disabled_light=0x7f020019;
        public static final int common_signin_btn_text_focus_dark=0x7f02001a;
        public static final int common_signin_btn_text_focus_light=0x7f02001b;
        public static final int common_signin_btn_text_light=0x7f02001c;
        public static final int common_signin_btn_text_normal_dark=0x7f02001d;
        public static final int common_signin_btn_text_normal_light=0x7f02001e;
        public static final int common_signin_btn_text_pressed_dark=0x7f02001f;
        public static final int common_signin_btn_text_pressed_light=0x7f020020;
        public static final int ic_launcher=0x7f020024;
        public static final int imlc_logo_white_trans=0x7f020026;
        public static final int lipslogo=0x7f020027;
    };
    public static final class id {
        public static final int email_txt=0x7f0a00a0;
        public static final int first_name_txt=0x7f0a009e;
        public static final int hybrid=0x7f0a0004;
        public static final int last_name_txt=0x7f0a009f;
        public static final int list=0x7f0a001f;
        public static final int none=0x7f0a0000;
        public static final int normal=0x7f0a0001;
        public static final int satellite=0x7f0a0002;
        public static final int submit_btn=0x7f0a00a1;
        public static final int terrain=0x7f0a0003;
        public static final int ScrollView01 = 0x7f0a009a;        
        public static final int new_user_header_view = 0x7f0a009b;
        public static final int contentView = 0x7f0a009c;
        public static final int lbl_name = 0x7f0a009d;
        public static final int copyright_footer = 0x7f0a00a2;
    };
    public static final class layout {
        public static final int conflict_activity_layout=0x7f03000c;
        public static final int new_user_layout=0x7f030033;
    };
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int auth_client_availability_notification_title=0x7f070011;
        public static final int auth_client_play_services_err_notification_msg=0x7f070012;
        public static final int auth_client_requested_by_msg=0x7f070013;
        public static final int common_google_play_services_enable_button=0x7f070008;
        public static final int common_google_play_services_enable_text=0x7f070007;
        public static final int common_google_play_services_enable_title=0x7f070006;
        public static final int common_google_play_services_install_button=0x7f070005;
        public static final int common_google_play_services_install_text_phone=0x7f070003;
        public static final int common_google_play_services_install_text_tablet=0x7f070004;
        public static final int common_google_play_services_install_title=0x7f070002;
        public static final int common_google_play_services_unknown_issue=0x7f07000b;
        public static final int common_google_play_services_unsupported_text=0x7f07000d;
        public static final int common_google_play_services_unsupported_title=0x7f07000c;
        public static final int common_google_play_services_update_button=0x7f07000e;
        public static final int common_google_play_services_update_text=0x7f07000a;
        public static final int common_google_play_services_update_title=0x7f070009;
        public static final int common_signin_button_text=0x7f07000f;
        public static final int common_signin_button_text_long=0x7f070010;
        public static final int location_client_ulr_inactive_age_under_13=0x7f070014;
        public static final int location_client_ulr_inactive_age_unknown=0x7f070015;
        public static final int location_client_ulr_inactive_unknown_restriction=0x7f070016;
        public static final int titleNewUserActivity=0x7f070017;
    };
    public static final class style {
        public static final int AppBaseTheme=0x7f08000b;
        public static final int AppTheme=0x7f08000c;
    };
    public static final class styleable {
        public static final int[] MapAttrs={
                        0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                        0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
                        0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
                        0x7f01000c, 0x7f01000d
        };
        public static final int MapAttrs_mapType=0;
        public static final int MapAttrs_cameraBearing=1;
        public static final int MapAttrs_cameraTargetLat=2;
        public static final int MapAttrs_cameraTargetLng=3;
        public static final int MapAttrs_cameraTilt=4;
        public static final int MapAttrs_cameraZoom=5;
        public static final int MapAttrs_uiCompass=6;
        public static final int MapAttrs_uiRotateGestures=7;
        public static final int MapAttrs_uiScrollGestures=8;
        public static final int MapAttrs_uiTiltGestures=9;
        public static final int MapAttrs_uiZoomControls=10;
        public static final int MapAttrs_uiZoomGestures=11;
        public static final int MapAttrs_useViewLifecycle=12;
        public static final int MapAttrs_zOrderOnTop=13;
    };
    public static final class xml {
        public static final int sync_generic=0x7f050000;
    };
}
