package chat.roid;

public final class R {
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adSizes=0x7f010001;
        public static final int adUnitId=0x7f010002;
        public static final int cameraBearing=0x7f010004;
        public static final int cameraTargetLat=0x7f010005;
        public static final int cameraTargetLng=0x7f010006;
        public static final int cameraTilt=0x7f010007;
        public static final int cameraZoom=0x7f010008;
        public static final int mapType=0x7f010003;
        public static final int uiCompass=0x7f010009;
        public static final int uiRotateGestures=0x7f01000a;
        public static final int uiScrollGestures=0x7f01000b;
        public static final int uiTiltGestures=0x7f01000c;
        public static final int uiZoomControls=0x7f01000d;
        public static final int uiZoomGestures=0x7f01000e;
        public static final int useViewLifecycle=0x7f01000f;
        public static final int zOrderOnTop=0x7f010010;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f090000;
        public static final int ga_reportUncaughtExceptions=0x7f090001;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f050009;
        public static final int common_signin_btn_dark_text_default=0x7f050000;
        public static final int common_signin_btn_dark_text_disabled=0x7f050002;
        public static final int common_signin_btn_dark_text_focused=0x7f050003;
        public static final int common_signin_btn_dark_text_pressed=0x7f050001;
        public static final int common_signin_btn_default_background=0x7f050008;
        public static final int common_signin_btn_light_text_default=0x7f050004;
        public static final int common_signin_btn_light_text_disabled=0x7f050006;
        public static final int common_signin_btn_light_text_focused=0x7f050007;
        public static final int common_signin_btn_light_text_pressed=0x7f050005;
        public static final int common_signin_btn_text_dark=0x7f05000a;
        public static final int common_signin_btn_text_light=0x7f05000b;
    }
    public static final class drawable {
        public static final int bar=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int bg_color=0x7f020002;
        public static final int bg_gradient=0x7f020003;
        public static final int button=0x7f020004;
        public static final int close=0x7f020005;
        public static final int common_signin_btn_icon_dark=0x7f020006;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020007;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020008;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020009;
        public static final int common_signin_btn_icon_disabled_light=0x7f02000a;
        public static final int common_signin_btn_icon_focus_dark=0x7f02000b;
        public static final int common_signin_btn_icon_focus_light=0x7f02000c;
        public static final int common_signin_btn_icon_light=0x7f02000d;
        public static final int common_signin_btn_icon_normal_dark=0x7f02000e;
        public static final int common_signin_btn_icon_normal_light=0x7f02000f;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020010;
        public static final int common_signin_btn_icon_pressed_light=0x7f020011;
        public static final int common_signin_btn_text_dark=0x7f020012;
        public static final int common_signin_btn_text_disabled_dark=0x7f020013;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020014;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020015;
        public static final int common_signin_btn_text_disabled_light=0x7f020016;
        public static final int common_signin_btn_text_focus_dark=0x7f020017;
        public static final int common_signin_btn_text_focus_light=0x7f020018;
        public static final int common_signin_btn_text_light=0x7f020019;
        public static final int common_signin_btn_text_normal_dark=0x7f02001a;
        public static final int common_signin_btn_text_normal_light=0x7f02001b;
        public static final int common_signin_btn_text_pressed_dark=0x7f02001c;
        public static final int common_signin_btn_text_pressed_light=0x7f02001d;
        public static final int edittext=0x7f02001e;
        public static final int end_tag=0x7f02001f;
        public static final int ic_plusone_medium_off_client=0x7f020020;
        public static final int ic_plusone_small_off_client=0x7f020021;
        public static final int ic_plusone_standard_off_client=0x7f020022;
        public static final int ic_plusone_tall_off_client=0x7f020023;
        public static final int icon=0x7f020024;
        public static final int list_item_bg=0x7f020025;
        public static final int logo=0x7f020026;
        public static final int mood=0x7f020027;
        public static final int new_tag=0x7f020028;
        public static final int notification=0x7f020029;
        public static final int photo=0x7f02002a;
        public static final int setting=0x7f02002b;
        public static final int talk_recv=0x7f02002c;
        public static final int talk_recv_pin=0x7f02002d;
        public static final int talk_send=0x7f02002e;
        public static final int talk_send_pin=0x7f02002f;
        public static final int toast=0x7f020030;
        public static final int unread=0x7f020031;
    }
    public static final class id {
        public static final int adarea=0x7f060006;
        public static final int back=0x7f06001a;
        public static final int base_color=0x7f060026;
        public static final int bg=0x7f060005;
        public static final int change_mood=0x7f060017;
        public static final int change_name=0x7f060016;
        public static final int clickable=0x7f06000c;
        public static final int close=0x7f06001c;
        public static final int edit=0x7f06001d;
        public static final int end_tag=0x7f06000d;
        public static final int fg_sound=0x7f060014;
        public static final int fg_vibrate=0x7f060015;
        public static final int find=0x7f060008;
        public static final int header_end_tag=0x7f06001b;
        public static final int hybrid=0x7f060004;
        public static final int image=0x7f060021;
        public static final int last_date=0x7f060010;
        public static final int list=0x7f060007;
        public static final int message=0x7f060020;
        public static final int mood=0x7f06000a;
        public static final int name=0x7f060009;
        public static final int new_tag=0x7f06000e;
        public static final int none=0x7f060000;
        public static final int normal=0x7f060001;
        public static final int notification_setting=0x7f060018;
        public static final int ok=0x7f060011;
        public static final int satellite=0x7f060002;
        public static final int send=0x7f06001e;
        public static final int send_date=0x7f060022;
        public static final int sending=0x7f06001f;
        public static final int setting=0x7f06000b;
        public static final int sound=0x7f060012;
        public static final int terrain=0x7f060003;
        public static final int tos=0x7f060019;
        public static final int vibrate=0x7f060013;
        public static final int wait_group=0x7f060025;
        public static final int unread=0x7f06000f;
        public static final int tos_agree=0x7f060023;
        public static final int tos_close=0x7f060024;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f080000;
    }
    public static final class layout {
        public static final int list_header=0x7f030001;
        public static final int list=0x7f030000;
        public static final int list_item=0x7f030002;
        public static final int main=0x7f030003;
        public static final int wait=0x7f03000e;
        public static final int talk=0x7f030009;
        public static final int talk_item_send=0x7f03000b;
        public static final int toast=0x7f03000c;
        public static final int reg=0x7f030007;
        public static final int tos=0x7f03000d;
        public static final int prof=0x7f030006;
        public static final int setting=0x7f030008;
        public static final int notification=0x7f030005;
        public static final int mood=0x7f030004;
        public static final int talk_item_recv=0x7f03000a;
    }
    public static final class raw {
        public static final int notification=0x7f040000;
    }
    public static final class string {
        public static final int admob_id_banner=0x7f07001d;
        public static final int admob_id_banner_find=0x7f070025;
        public static final int admob_id_banner_list=0x7f070024;
        public static final int admob_id_banner_mood=0x7f070021;
        public static final int admob_id_banner_notification=0x7f070023;
        public static final int admob_id_banner_prof=0x7f070020;
        public static final int admob_id_banner_reg=0x7f07001f;
        public static final int admob_id_banner_setting=0x7f070022;
        public static final int admob_id_banner_talk=0x7f070026;
        public static final int admob_id_banner_tos=0x7f07001e;
        public static final int admob_id_interstitial_block=0x7f070028;
        public static final int admob_id_interstitial_close=0x7f070029;
        public static final int admob_id_interstitial_find=0x7f070027;
        public static final int app_name=0x7f07001c;
        public static final int auth_client_needs_enabling_title=0x7f070015;
        public static final int auth_client_needs_installation_title=0x7f070016;
        public static final int auth_client_needs_update_title=0x7f070017;
        public static final int auth_client_play_services_err_notification_msg=0x7f070018;
        public static final int auth_client_requested_by_msg=0x7f070019;
        public static final int auth_client_using_bad_version_title=0x7f070014;
        public static final int ga_trackingId=0x7f07001b;
        public static final int location_client_powered_by_google=0x7f07001a;
        public static final int common_google_play_services_enable_button=0x7f070006;
        public static final int common_google_play_services_enable_text=0x7f070005;
        public static final int common_google_play_services_enable_title=0x7f070004;
        public static final int common_google_play_services_install_button=0x7f070003;
        public static final int common_google_play_services_install_text_phone=0x7f070001;
        public static final int common_google_play_services_install_text_tablet=0x7f070002;
        public static final int common_google_play_services_install_title=0x7f070000;
        public static final int common_google_play_services_invalid_account_text=0x7f07000c;
        public static final int common_google_play_services_invalid_account_title=0x7f07000b;
        public static final int common_google_play_services_network_error_text=0x7f07000a;
        public static final int common_google_play_services_network_error_title=0x7f070009;
        public static final int common_google_play_services_unknown_issue=0x7f07000d;
        public static final int common_google_play_services_unsupported_date_text=0x7f070010;
        public static final int common_google_play_services_unsupported_text=0x7f07000f;
        public static final int common_google_play_services_unsupported_title=0x7f07000e;
        public static final int common_google_play_services_update_button=0x7f070011;
        public static final int common_google_play_services_update_text=0x7f070008;
        public static final int common_google_play_services_update_title=0x7f070007;
        public static final int common_signin_button_text=0x7f070012;
        public static final int common_signin_button_text_long=0x7f070013;
        public static final int background_notification=0x7f07002e;
        public static final int color=0x7f070032;
        public static final int find_new_friend=0x7f07002c;
        public static final int foreground_notification=0x7f07002f;
        public static final int friend=0x7f07002b;
        public static final int input_your_name=0x7f070037;
        public static final int me=0x7f07002a;
        public static final int enable_background_data=0x7f070038;
        public static final int save=0x7f070033;
        public static final int send=0x7f070034;
        public static final int sound=0x7f070030;
        public static final int today=0x7f070035;
        public static final int vibrate=0x7f070031;
        public static final int yesterday=0x7f070036;
        public static final int your_name=0x7f07002d;
        public static final int block=0x7f07003a;
        public static final int block_confirm=0x7f070039;
        public static final int block_only=0x7f07004b;
        public static final int back=0x7f07003c;
        public static final int cancel=0x7f07003b;
        public static final int dislike=0x7f07003e;
        public static final int like=0x7f07003d;
        public static final int notification_setting=0x7f07003f;
        public static final int ok=0x7f070041;
        public static final int change_mood=0x7f070043;
        public static final int change_name=0x7f070040;
        public static final int your_mood=0x7f070042;
        public static final int tos=0x7f070044;
        public static final int tos_text=0x7f070045;
        public static final int tos_agree=0x7f070046;
        public static final int tos_close=0x7f070047;
        public static final int warning=0x7f070048;
        public static final int warning_confirm=0x7f070049;
        public static final int warning_input=0x7f07004a;
        public static final int close=0x7f07004c;
        public static final int warning_send=0x7f07004d;
        public static final int empty_details=0x7f07004e;
        public static final int found_new_friend=0x7f07004f;
        public static final int leaving_from_talk_room=0x7f070050;
        public static final int leaving_from_talk_room_etc=0x7f070051;
    }
    public static final class styleable {
        public static final int[] AdsAttrs={
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int AdsAttrs_adSize=0;
        public static final int AdsAttrs_adSizes=1;
        public static final int AdsAttrs_adUnitId=2;
        public static final int[] MapAttrs={
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
            0x7f01000f, 0x7f010010
        };
        public static final int MapAttrs_cameraBearing=1;
        public static final int MapAttrs_cameraTargetLat=2;
        public static final int MapAttrs_cameraTargetLng=3;
        public static final int MapAttrs_cameraTilt=4;
        public static final int MapAttrs_cameraZoom=5;
        public static final int MapAttrs_mapType=0;
        public static final int MapAttrs_uiCompass=6;
        public static final int MapAttrs_uiRotateGestures=7;
        public static final int MapAttrs_uiScrollGestures=8;
        public static final int MapAttrs_uiTiltGestures=9;
        public static final int MapAttrs_uiZoomControls=10;
        public static final int MapAttrs_uiZoomGestures=11;
        public static final int MapAttrs_useViewLifecycle=12;
        public static final int MapAttrs_zOrderOnTop=13;
    }
}
