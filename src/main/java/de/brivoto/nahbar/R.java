package de.brivoto.nahbar;

public final class R {
    public static final class xml {
        public static final int network_security_config=0x7f090000;
        public static final int widget_nearby=0x7f090001;
        public static final int widget_term=0x7f090002;
    }

    public static final class style {
        public static final int Nahbar_Dialog=0x7f080000;

        public static final int Nahbar_Dialog_Amoled=0x7f080001;

        public static final int Nahbar_Dialog_Berry=0x7f080002;

        public static final int Nahbar_Dialog_Forest=0x7f080003;

        public static final int Nahbar_Dialog_Light=0x7f080004;

        public static final int Nahbar_Dialog_Night=0x7f080005;

        public static final int Nahbar_Dialog_Pride=0x7f080006;

        public static final int Nahbar_Dialog_Rose=0x7f080007;

        public static final int Nahbar_Dialog_Sunset=0x7f080008;

        public static final int Nahbar_Dialog_Violet=0x7f080009;

        public static final int Theme_Nahbar=0x7f08000a;

        public static final int Theme_Nahbar_Amoled=0x7f08000b;

        public static final int Theme_Nahbar_Berry=0x7f08000c;

        public static final int Theme_Nahbar_Forest=0x7f08000d;

        public static final int Theme_Nahbar_Light=0x7f08000e;

        public static final int Theme_Nahbar_Night=0x7f08000f;

        public static final int Theme_Nahbar_Pride=0x7f080010;

        public static final int Theme_Nahbar_Rose=0x7f080011;

        public static final int Theme_Nahbar_Sunset=0x7f080012;

        public static final int Theme_Nahbar_Violet=0x7f080013;
    }

    public static final class string {
        public static final int widget_desc=0x7f070000;

        public static final int widget_term_desc=0x7f070001;
    }

    public static final class raw {
        public static final int addons_katalog=0x7f060000;

        public static final int l_bg=0x7f060001;

        public static final int l_cs=0x7f060002;

        public static final int l_da=0x7f060003;

        public static final int l_el=0x7f060004;

        public static final int l_en=0x7f060005;

        public static final int l_es=0x7f060006;

        public static final int l_et=0x7f060007;

        public static final int l_fi=0x7f060008;

        public static final int l_fr=0x7f060009;

        public static final int l_ga=0x7f06000a;

        public static final int l_hr=0x7f06000b;

        public static final int l_hu=0x7f06000c;

        public static final int l_is=0x7f06000d;

        public static final int l_it=0x7f06000e;

        public static final int l_lt=0x7f06000f;

        public static final int l_lv=0x7f060010;

        public static final int l_mt=0x7f060011;

        public static final int l_nb=0x7f060012;

        public static final int l_nl=0x7f060013;

        public static final int l_pl=0x7f060014;

        public static final int l_pt=0x7f060015;

        public static final int l_ro=0x7f060016;

        public static final int l_ru=0x7f060017;

        public static final int l_sk=0x7f060018;

        public static final int l_sl=0x7f060019;

        public static final int l_sq=0x7f06001a;

        public static final int l_sr=0x7f06001b;

        public static final int l_sv=0x7f06001c;

        public static final int l_tr=0x7f06001d;

        public static final int l_uk=0x7f06001e;

        public static final int land=0x7f06001f;

        public static final int prides=0x7f060020;

        public static final int st_baer_coffee=0x7f060021;

        public static final int st_baer_hey=0x7f060022;

        public static final int st_baer_hug=0x7f060023;

        public static final int st_baer_kiss=0x7f060024;

        public static final int st_baer_lol=0x7f060025;

        public static final int st_baer_love=0x7f060026;

        public static final int st_baer_miss=0x7f060027;

        public static final int st_baer_morning=0x7f060028;

        public static final int st_baer_night=0x7f060029;

        public static final int st_baer_sorry=0x7f06002a;

        public static final int st_baer_thanks=0x7f06002b;

        public static final int st_baer_yes=0x7f06002c;

        public static final int st_blubb_cool=0x7f06002d;

        public static final int st_blubb_cute=0x7f06002e;

        public static final int st_blubb_date=0x7f06002f;

        public static final int st_blubb_drink=0x7f060030;

        public static final int st_blubb_gym=0x7f060031;

        public static final int st_blubb_hot=0x7f060032;

        public static final int st_blubb_hungry=0x7f060033;

        public static final int st_blubb_no=0x7f060034;

        public static final int st_blubb_party=0x7f060035;

        public static final int st_blubb_think=0x7f060036;

        public static final int st_blubb_wink=0x7f060037;

        public static final int st_blubb_wow=0x7f060038;

        public static final int st_finn_cool=0x7f060039;

        public static final int st_finn_here=0x7f06003a;

        public static final int st_finn_hey=0x7f06003b;

        public static final int st_finn_late=0x7f06003c;

        public static final int st_finn_meet=0x7f06003d;

        public static final int st_finn_movie=0x7f06003e;

        public static final int st_finn_nearby=0x7f06003f;

        public static final int st_finn_night=0x7f060040;

        public static final int st_finn_pic=0x7f060041;

        public static final int st_finn_smirk=0x7f060042;

        public static final int st_finn_way=0x7f060043;

        public static final int st_finn_where=0x7f060044;

        public static final int st_fl_alarm_clock=0x7f060045;

        public static final int st_fl_automobile=0x7f060046;

        public static final int st_fl_beating_heart=0x7f060047;

        public static final int st_fl_birthday_cake=0x7f060048;

        public static final int st_fl_bottle_with_popping_cork=0x7f060049;

        public static final int st_fl_broken_heart=0x7f06004a;

        public static final int st_fl_camera_with_flash=0x7f06004b;

        public static final int st_fl_clapping_hands=0x7f06004c;

        public static final int st_fl_clinking_beer_mugs=0x7f06004d;

        public static final int st_fl_eyes=0x7f06004e;

        public static final int st_fl_face_blowing_a_kiss=0x7f06004f;

        public static final int st_fl_face_with_tears_of_joy=0x7f060050;

        public static final int st_fl_fire=0x7f060051;

        public static final int st_fl_flexed_biceps=0x7f060052;

        public static final int st_fl_folded_hands=0x7f060053;

        public static final int st_fl_grinning_face_with_sweat=0x7f060054;

        public static final int st_fl_heart_hands=0x7f060055;

        public static final int st_fl_heart_on_fire=0x7f060056;

        public static final int st_fl_heart_with_arrow=0x7f060057;

        public static final int st_fl_hot_beverage=0x7f060058;

        public static final int st_fl_hot_face=0x7f060059;

        public static final int st_fl_hugging_face=0x7f06005a;

        public static final int st_fl_kissing_face_with_closed_eyes=0x7f06005b;

        public static final int st_fl_loudly_crying_face=0x7f06005c;

        public static final int st_fl_party_popper=0x7f06005d;

        public static final int st_fl_partying_face=0x7f06005e;

        public static final int st_fl_pleading_face=0x7f06005f;

        public static final int st_fl_rainbow=0x7f060060;

        public static final int st_fl_rainbow_flag=0x7f060061;

        public static final int st_fl_raising_hands=0x7f060062;

        public static final int st_fl_red_heart=0x7f060063;

        public static final int st_fl_revolving_hearts=0x7f060064;

        public static final int st_fl_rolling_on_the_floor_laughing=0x7f060065;

        public static final int st_fl_sleeping_face=0x7f060066;

        public static final int st_fl_smiling_face_with_heart_eyes=0x7f060067;

        public static final int st_fl_smiling_face_with_hearts=0x7f060068;

        public static final int st_fl_smiling_face_with_sunglasses=0x7f060069;

        public static final int st_fl_smirking_face=0x7f06006a;

        public static final int st_fl_sparkling_heart=0x7f06006b;

        public static final int st_fl_star_struck=0x7f06006c;

        public static final int st_fl_teddy_bear=0x7f06006d;

        public static final int st_fl_thinking_face=0x7f06006e;

        public static final int st_fl_thumbs_up=0x7f06006f;

        public static final int st_fl_transgender_flag=0x7f060070;

        public static final int st_fl_two_hearts=0x7f060071;

        public static final int st_fl_waving_hand=0x7f060072;

        public static final int st_fl_winking_face=0x7f060073;

        public static final int st_fl_zzz=0x7f060074;

        public static final int st_nt_1f308=0x7f060075;

        public static final int st_nt_1f32e=0x7f060076;

        public static final int st_nt_1f339=0x7f060077;

        public static final int st_nt_1f353=0x7f060078;

        public static final int st_nt_1f354=0x7f060079;

        public static final int st_nt_1f355=0x7f06007a;

        public static final int st_nt_1f35d=0x7f06007b;

        public static final int st_nt_1f366=0x7f06007c;

        public static final int st_nt_1f369=0x7f06007d;

        public static final int st_nt_1f36a=0x7f06007e;

        public static final int st_nt_1f377=0x7f06007f;

        public static final int st_nt_1f379=0x7f060080;

        public static final int st_nt_1f37b=0x7f060081;

        public static final int st_nt_1f37e=0x7f060082;

        public static final int st_nt_1f37f=0x7f060083;

        public static final int st_nt_1f3d5_fe0f=0x7f060084;

        public static final int st_nt_1f415=0x7f060085;

        public static final int st_nt_1f427=0x7f060086;

        public static final int st_nt_1f42c=0x7f060087;

        public static final int st_nt_1f43b=0x7f060088;

        public static final int st_nt_1f490=0x7f060089;

        public static final int st_nt_1f680=0x7f06008a;

        public static final int st_nt_1f697=0x7f06008b;

        public static final int st_nt_1f6b2=0x7f06008c;

        public static final int st_nt_1f942=0x7f06008d;

        public static final int st_nt_1f984=0x7f06008e;

        public static final int st_nt_1f98a=0x7f06008f;

        public static final int st_nt_1f98b=0x7f060090;

        public static final int st_nt_1f996=0x7f060091;

        public static final int st_nt_1f9cb=0x7f060092;

        public static final int st_nt_2615=0x7f060093;

        public static final int st_nt_2708_fe0f=0x7f060094;

        public static final int st_rex_hey=0x7f060095;

        public static final int st_rex_hug=0x7f060096;

        public static final int st_rex_hungry=0x7f060097;

        public static final int st_rex_kiss=0x7f060098;

        public static final int st_rex_lol=0x7f060099;

        public static final int st_rex_love=0x7f06009a;

        public static final int st_rex_miss=0x7f06009b;

        public static final int st_rex_morning=0x7f06009c;

        public static final int st_rex_party=0x7f06009d;

        public static final int st_rex_rainbow=0x7f06009e;

        public static final int st_rex_wow=0x7f06009f;

        public static final int st_rex_yes=0x7f0600a0;

        public static final int strangr_events=0x7f0600a1;

        public static final int venues=0x7f0600a2;
    }

    public static final class mipmap {
        public static final int ic_launcher=0x7f050000;
    }

    public static final class layout {
        public static final int widget_nearby=0x7f040000;

        public static final int widget_term=0x7f040001;
    }

    public static final class id {
        public static final int w_count=0x7f030000;

        public static final int w_root=0x7f030001;

        public static final int w_sub=0x7f030002;

        public static final int wt_1=0x7f030003;

        public static final int wt_2=0x7f030004;

        public static final int wt_3=0x7f030005;

        public static final int wt_root=0x7f030006;

        public static final int wt_title=0x7f030007;
    }

    public static final class drawable {
        public static final int ic_add_photo=0x7f020002;

        public static final int ic_back=0x7f020003;

        public static final int ic_backspace=0x7f020004;

        public static final int ic_backup=0x7f020005;

        public static final int ic_block=0x7f020006;

        public static final int ic_bluetooth=0x7f020007;

        public static final int ic_camera=0x7f020008;

        public static final int ic_chat=0x7f020009;

        public static final int ic_delete=0x7f02000a;

        public static final int ic_eye=0x7f02000b;

        public static final int ic_fingerprint=0x7f02000c;

        public static final int ic_grid=0x7f02000d;

        public static final int ic_image=0x7f02000e;

        public static final int ic_keyboard=0x7f02000f;

        public static final int ic_launcher_bg=0x7f020010;

        public static final int ic_launcher_fg=0x7f020011;

        public static final int ic_launcher_mono=0x7f020012;

        public static final int ic_launcher_round_preview=0x7f020013;

        public static final int ic_lock=0x7f020014;

        public static final int ic_logo=0x7f020015;

        public static final int ic_logo_rainbow=0x7f020016;

        public static final int ic_mic=0x7f020017;

        public static final int ic_more=0x7f020018;

        public static final int ic_nav_chat=0x7f020019;

        public static final int ic_nav_eye=0x7f02001a;

        public static final int ic_nav_me=0x7f02001b;

        public static final int ic_nav_meet=0x7f02001c;

        public static final int ic_nav_near=0x7f02001d;

        public static final int ic_nav_rooms=0x7f02001e;

        public static final int ic_person=0x7f02001f;

        public static final int ic_pin=0x7f020020;

        public static final int ic_search=0x7f020021;

        public static final int ic_send=0x7f020022;

        public static final int ic_smile=0x7f020023;

        public static final int ic_star=0x7f020024;

        public static final int ic_sticker=0x7f020025;

        public static final int ic_vault=0x7f020026;

        public static final int widget_bg=0x7f020027;
    }

    public static final class color {
        public static final int bg=0x7f010000;

        public static final int petrol=0x7f010001;

        public static final int petrol_dark=0x7f010002;

        public static final int petrol_light=0x7f010003;

        public static final int surface=0x7f010004;

        public static final int text=0x7f010005;

        public static final int text2=0x7f010006;
    }
}
