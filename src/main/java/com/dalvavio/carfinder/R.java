package com.dalvavio.carfinder;

public final class R {
    public static final class anim {
        public static final int activityfadein=0x7f040000;
        public static final int splashfadeout=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int base=0x7f020001;
        public static final int baseparked=0x7f020002;
        public static final int deletepin=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int infobg=0x7f020005;
        public static final int pin=0x7f020006;
        public static final int savepin=0x7f020007;
        public static final int splashscreen=0x7f020008;
        public static final int whereismycar=0x7f020009;
    }
    public static final class id {
        public static final int aboutList=0x7f080000;
        public static final int about_app=0x7f08001a;
        public static final int accuracyText=0x7f080002;
        public static final int blankspace=0x7f080001;
        public static final int browserId=0x7f080018;
        public static final int button_buyheadunit=0x7f08000c;
        public static final int connected_device=0x7f080007;
        public static final int distanceText=0x7f080011;
        public static final int distanceTimeText=0x7f080010;
        public static final int dragDropLayout=0x7f080014;
        public static final int drawView=0x7f080015;
        public static final int hintText=0x7f080012;
        public static final int image=0x7f080005;
        public static final int layout_root=0x7f080003;
        public static final int mainLayout=0x7f08000f;
        public static final int new_devices=0x7f08000a;
        public static final int no_devices=0x7f08000b;
        public static final int paired_devices=0x7f080008;
        public static final int rowText=0x7f08000d;
        public static final int select_car=0x7f080019;
        public static final int skip=0x7f080004;
        public static final int splash=0x7f080016;
        public static final int splashlogo=0x7f080017;
        public static final int text=0x7f08000e;
        public static final int title_new_devices=0x7f080009;
        public static final int title_paired_devices=0x7f080006;
        public static final int whereButton=0x7f080013;
    }
    public static final class layout {
        public static final int about_list=0x7f030000;
        public static final int checkbox=0x7f030001;
        public static final int custom_dialog=0x7f030002;
        public static final int device_list=0x7f030003;
        public static final int device_name=0x7f030004;
        public static final int list_item_icon_text=0x7f030005;
        public static final int main=0x7f030006;
        public static final int pin_base=0x7f030007;
        public static final int splashscreen=0x7f030008;
        public static final int webview=0x7f030009;
    }
    public static final class menu {
        public static final int menuitems=0x7f070000;
    }
    public static final class raw {
        public static final int mykeystore=0x7f050000;
    }
    public static final class string {
        public static final int about=0x7f06000c;
        public static final int accuracy_details=0x7f06000b;
        public static final int acquiring_gps=0x7f06001a;
        public static final int app_name=0x7f060000;
        public static final int app_version=0x7f060001;
        public static final int bt_not_enabled=0x7f060019;
        public static final int buyString=0x7f06002e;
        public static final int cancel=0x7f06001e;
        public static final int capture_image=0x7f060015;
        public static final int connected_device=0x7f060031;
        public static final int delete=0x7f06001d;
        public static final int delete_image=0x7f060020;
        public static final int delete_location=0x7f06001f;
        public static final int dont_remind=0x7f060004;
        public static final int drag_pin_down=0x7f060005;
        public static final int feet_location=0x7f060029;
        public static final int feet_location_first=0x7f060027;
        public static final int first_time_use=0x7f060003;
        public static final int found_devices=0x7f06002f;
        public static final int gps_failure_park_manually=0x7f060023;
        public static final int gps_tryagain=0x7f060024;
        public static final int gps_unavailable=0x7f060022;
        public static final int ignoreBtn=0x7f060009;
        public static final int instance_id=0x7f06000e;
        public static final int km_location=0x7f06002b;
        public static final int language=0x7f060002;
        public static final int look_arond=0x7f060011;
        public static final int metre_location=0x7f06002c;
        public static final int miles_location=0x7f06002a;
        public static final int miles_location_first=0x7f060028;
        public static final int no=0x7f060018;
        public static final int no_devices=0x7f060032;
        public static final int no_gps=0x7f060025;
        public static final int no_gps_location=0x7f060014;
        public static final int no_navigation_app=0x7f060033;
        public static final int ok=0x7f060016;
        public static final int paired_devices=0x7f060030;
        public static final int privacy=0x7f060010;
        public static final int rateBtn=0x7f060007;
        public static final int rateTitle=0x7f060008;
        public static final int rateme=0x7f060006;
        public static final int refreshing=0x7f06002d;
        public static final int save_manually=0x7f060026;
        public static final int saved_at=0x7f060021;
        public static final int saved_location=0x7f06001c;
        public static final int saving_location=0x7f06001b;
        public static final int select_your_car=0x7f06000a;
        public static final int terms_and_conditions=0x7f06000f;
        public static final int version=0x7f06000d;
        public static final int very_close_dialog1=0x7f060012;
        public static final int very_close_dialog2=0x7f060013;
        public static final int yes=0x7f060017;
    }
}
