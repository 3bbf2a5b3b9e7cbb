package com.selvilia.selvilia;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int perforation_maximum_values=0x7f060004;
        public static final int perforation_minimum_values=0x7f060003;
        public static final int rotation_size_values=0x7f060001;
        public static final int text_size_values=0x7f060002;
        public static final int tilt_size_values=0x7f060000;
    }

    public static final class attr {
    }

    public static final class dimen {
        public static final int menu_width=0x7f040000;
    }

    public static final class drawable {
        public static final int camera=0x7f020000;
        public static final int capture=0x7f020001;
        public static final int close=0x7f020002;
        public static final int flash=0x7f020003;
        public static final int gauge=0x7f020004;
        public static final int grid=0x7f020005;
        public static final int help=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int icon_error=0x7f020008;
        public static final int icon_information=0x7f020009;
        public static final int icon_question=0x7f02000a;
        public static final int info=0x7f02000b;
        public static final int match=0x7f02000c;
        public static final int maybe=0x7f02000d;
        public static final int menu=0x7f02000e;
        public static final int mismatch=0x7f02000f;
        public static final int perforation_gauge=0x7f020010;
        public static final int popup_full_dark=0x7f020011;
        public static final int preferences=0x7f020012;
        public static final int revert=0x7f020013;
        public static final int rotate_left=0x7f020014;
        public static final int rotate_right=0x7f020015;
        public static final int sample_close=0x7f020016;
        public static final int sample_open=0x7f020017;
        public static final int samples=0x7f020018;
        public static final int share=0x7f020019;
        public static final int tilt_bottom=0x7f02001a;
        public static final int tilt_left=0x7f02001b;
        public static final int tilt_lower_left=0x7f02001c;
        public static final int tilt_lower_right=0x7f02001d;
        public static final int tilt_right=0x7f02001e;
        public static final int tilt_top=0x7f02001f;
        public static final int tilt_upper_left=0x7f020020;
        public static final int tilt_upper_right=0x7f020021;
        public static final int varieties=0x7f020022;
        public static final int variety=0x7f020023;
        public static final int zoom_in=0x7f020024;
        public static final int zoom_in_rotated=0x7f020025;
        public static final int zoom_out=0x7f020026;
        public static final int zoom_out_rotated=0x7f020027;
    }

    public static final class id {
        public static final int background=0x7f080002;
        public static final int black_reference=0x7f080018;
        public static final int board_layout=0x7f080000;
        public static final int buy=0x7f08001e;
        public static final int capture=0x7f080007;
        public static final int category=0x7f080032;
        public static final int close=0x7f080003;
        public static final int description=0x7f08003f;
        public static final int flash=0x7f080006;
        public static final int grid=0x7f080015;
        public static final int image=0x7f08003e;
        public static final int light_intensity=0x7f080024;
        public static final int light_intensity_help=0x7f080023;
        public static final int list=0x7f080030;
        public static final int menu=0x7f080009;
        public static final int name=0x7f08001d;
        public static final int perforation_approximation=0x7f080025;
        public static final int perforation_approximation_help=0x7f080026;
        public static final int perforation_maximum=0x7f08002f;
        public static final int perforation_minimum=0x7f08002e;
        public static final int perforation_range_help=0x7f08002d;
        public static final int progress=0x7f08001c;
        public static final int reference_height=0x7f080022;
        public static final int reference_size_help=0x7f080020;
        public static final int reference_width=0x7f080021;
        public static final int result=0x7f080008;
        public static final int revert=0x7f08000a;
        public static final int rotate_left=0x7f08000b;
        public static final int rotate_right=0x7f08000c;
        public static final int rotation_size=0x7f080029;
        public static final int rotation_size_help=0x7f08002a;
        public static final int scroll_view=0x7f08001f;
        public static final int share=0x7f080016;
        public static final int stamp_perforation=0x7f08001a;
        public static final int stamp_reference=0x7f080019;
        public static final int surface_preview=0x7f080001;
        public static final int text_matches=0x7f08001b;
        public static final int text_size=0x7f08002b;
        public static final int text_size_help=0x7f08002c;
        public static final int tilt_bottom=0x7f08000e;
        public static final int tilt_left=0x7f08000f;
        public static final int tilt_lower_left=0x7f080013;
        public static final int tilt_lower_right=0x7f080014;
        public static final int tilt_right=0x7f080010;
        public static final int tilt_size=0x7f080027;
        public static final int tilt_size_help=0x7f080028;
        public static final int tilt_top=0x7f08000d;
        public static final int tilt_upper_left=0x7f080011;
        public static final int tilt_upper_right=0x7f080012;
        public static final int varieties=0x7f080017;
        public static final int varieties_fragment=0x7f080031;
        public static final int variety0=0x7f080034;
        public static final int variety1=0x7f080035;
        public static final int variety2=0x7f080036;
        public static final int variety3=0x7f080037;
        public static final int variety4=0x7f080038;
        public static final int variety5=0x7f080039;
        public static final int variety6=0x7f08003a;
        public static final int variety7=0x7f08003b;
        public static final int variety8=0x7f08003c;
        public static final int variety9=0x7f08003d;
        public static final int year=0x7f080033;
        public static final int zoom_in=0x7f080005;
        public static final int zoom_out=0x7f080004;
    }

    public static final class layout {
        public static final int activity_camera=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int country_item=0x7f030002;
        public static final int fragment_preferences=0x7f030003;
        public static final int fragment_samples=0x7f030004;
        public static final int fragment_varieties=0x7f030005;
        public static final int issue_item=0x7f030006;
        public static final int sample_item=0x7f030007;
    }

    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int autofocus_text=0x7f050034;
        public static final int autofocus_title=0x7f050033;
        public static final int button_accept=0x7f050008;
        public static final int button_back=0x7f05000a;
        public static final int button_cancel=0x7f050007;
        public static final int button_close=0x7f050006;
        public static final int button_email=0x7f05000b;
        public static final int button_no=0x7f050005;
        public static final int button_ok=0x7f050003;
        public static final int button_reject=0x7f050009;
        public static final int button_yes=0x7f050004;
        public static final int category_1=0x7f050069;
        public static final int category_2=0x7f05006a;
        public static final int category_3=0x7f05006b;
        public static final int category_4=0x7f05006c;
        public static final int category_5=0x7f05006d;
        public static final int category_6=0x7f05006e;
        public static final int category_7=0x7f05006f;
        public static final int category_8=0x7f050070;
        public static final int close_message=0x7f050002;
        public static final int close_title=0x7f050001;
        public static final int country_1000=0x7f050059;
        public static final int country_1100=0x7f05005a;
        public static final int country_1500=0x7f05005b;
        public static final int country_2000=0x7f05005c;
        public static final int country_3000=0x7f05005d;
        public static final int country_3500=0x7f05005e;
        public static final int country_4000=0x7f05005f;
        public static final int country_8000=0x7f050060;
        public static final int disclaimer_text=0x7f050032;
        public static final int disclaimer_title=0x7f050031;
        public static final int error_isolating_reference=0x7f050029;
        public static final int error_isolating_stamp=0x7f05002b;
        public static final int error_missing_reference=0x7f05002c;
        public static final int error_not_enough_memory=0x7f05002d;
        public static final int error_on_camera=0x7f05002f;
        public static final int error_on_computation=0x7f05002e;
        public static final int error_picture_edges_not_white=0x7f050027;
        public static final int error_reference_not_found=0x7f050028;
        public static final int error_stamp_not_found=0x7f05002a;
        public static final int hint_black_white=0x7f050030;
        public static final int imperfect=0x7f050075;
        public static final int imperforate=0x7f050074;
        public static final int info_help=0x7f050036;
        public static final int info_title=0x7f050035;
        public static final int large_holes=0x7f050078;
        public static final int light_intensity=0x7f050016;
        public static final int light_intensity_bright=0x7f050019;
        public static final int light_intensity_dimmed=0x7f050018;
        public static final int light_intensity_help=0x7f050017;
        public static final int menu_close=0x7f050010;
        public static final int menu_info=0x7f05000d;
        public static final int menu_preferences=0x7f05000c;
        public static final int menu_samples=0x7f05000f;
        public static final int menu_whatsnew=0x7f05000e;
        public static final int open_error_picture=0x7f050026;
        public static final int perforation=0x7f050071;
        public static final int perforation_approximation=0x7f050020;
        public static final int perforation_approximation_help=0x7f050021;
        public static final int perforation_range=0x7f050022;
        public static final int perforation_range_help=0x7f050023;
        public static final int perforation_range_maximum=0x7f050025;
        public static final int perforation_range_minimum=0x7f050024;
        public static final int price_1000=0x7f050061;
        public static final int price_1100=0x7f050062;
        public static final int price_1500=0x7f050063;
        public static final int price_2000=0x7f050064;
        public static final int price_3000=0x7f050065;
        public static final int price_3500=0x7f050066;
        public static final int price_4000=0x7f050067;
        public static final int price_8000=0x7f050068;
        public static final int reference=0x7f050072;
        public static final int reference_size=0x7f050011;
        public static final int reference_size_height=0x7f050015;
        public static final int reference_size_help=0x7f050012;
        public static final int reference_size_values=0x7f050013;
        public static final int reference_size_width=0x7f050014;
        public static final int rotation_size=0x7f05001c;
        public static final int rotation_size_help=0x7f05001d;
        public static final int sample_1001=0x7f050054;
        public static final int sample_1002=0x7f050055;
        public static final int sample_1003=0x7f050056;
        public static final int sample_1004=0x7f050040;
        public static final int sample_1005=0x7f050041;
        public static final int sample_1006=0x7f050042;
        public static final int sample_19c=0x7f05004a;
        public static final int sample_19d=0x7f05004b;
        public static final int sample_19e=0x7f05004c;
        public static final int sample_19g=0x7f05004d;
        public static final int sample_19h=0x7f05004e;
        public static final int sample_19j=0x7f05004f;
        public static final int sample_19k=0x7f050050;
        public static final int sample_19l=0x7f050051;
        public static final int sample_19v=0x7f050052;
        public static final int sample_30=0x7f05003b;
        public static final int sample_31=0x7f05003c;
        public static final int sample_32=0x7f05003d;
        public static final int sample_33=0x7f05003e;
        public static final int sample_7a=0x7f050044;
        public static final int sample_7b=0x7f050045;
        public static final int sample_7c=0x7f050046;
        public static final int sample_7d=0x7f050047;
        public static final int sample_7e=0x7f050048;
        public static final int samples_19=0x7f050049;
        public static final int samples_7=0x7f050043;
        public static final int samples_fail=0x7f050053;
        public static final int samples_improper=0x7f05003f;
        public static final int samples_proper=0x7f05003a;
        public static final int samples_title=0x7f050039;
        public static final int small_holes=0x7f050077;
        public static final int stamp=0x7f050073;
        public static final int text_size=0x7f05001e;
        public static final int text_size_help=0x7f05001f;
        public static final int tilt_size=0x7f05001a;
        public static final int tilt_size_help=0x7f05001b;
        public static final int unrealistic=0x7f050076;
        public static final int varieties_buy=0x7f050058;
        public static final int varieties_title=0x7f050057;
        public static final int whatsnew_help=0x7f050038;
        public static final int whatsnew_title=0x7f050037;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int DialogContainer=0x7f070002;
    }
}
