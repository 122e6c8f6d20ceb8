package com.garderex.viccomscan;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int vsAccent = 0x7f010000;
        public static int vsBg = 0x7f010001;
        public static int vsBtnDanger = 0x7f010002;
        public static int vsBtnPrimary = 0x7f010003;
        public static int vsBtnSecondary = 0x7f010004;
        public static int vsCardBg = 0x7f010005;
        public static int vsDivider = 0x7f010006;
        public static int vsInfoBg = 0x7f010007;
        public static int vsInputBg = 0x7f010008;
        public static int vsNegative = 0x7f010009;
        public static int vsNegativeBg = 0x7f01000a;
        public static int vsOnPrimary = 0x7f01000b;
        public static int vsPositive = 0x7f01000c;
        public static int vsPositiveBg = 0x7f01000d;
        public static int vsPrimary = 0x7f01000e;
        public static int vsProgress = 0x7f01000f;
        public static int vsSurface = 0x7f010010;
        public static int vsSurfaceAlt = 0x7f010011;
        public static int vsText = 0x7f010012;
        public static int vsText2 = 0x7f010013;
        public static int vsWarning = 0x7f010014;
        public static int vsWarningBg = 0x7f010015;
    }

    public static final class color {
        private color() {}

        public static int btn_disabled = 0x7f020000;
        public static int d_accent = 0x7f020001;
        public static int d_action_bar = 0x7f020002;
        public static int d_bg = 0x7f020003;
        public static int d_btn = 0x7f020004;
        public static int d_btn_pressed = 0x7f020005;
        public static int d_divider = 0x7f020006;
        public static int d_info_bg = 0x7f020007;
        public static int d_negative = 0x7f020008;
        public static int d_negative_bg = 0x7f020009;
        public static int d_on_primary = 0x7f02000a;
        public static int d_positive = 0x7f02000b;
        public static int d_positive_bg = 0x7f02000c;
        public static int d_primary = 0x7f02000d;
        public static int d_surface = 0x7f02000e;
        public static int d_surface_alt = 0x7f02000f;
        public static int d_text = 0x7f020010;
        public static int d_text2 = 0x7f020011;
        public static int d_warning = 0x7f020012;
        public static int d_warning_bg = 0x7f020013;
        public static int l_accent = 0x7f020014;
        public static int l_action_bar = 0x7f020015;
        public static int l_bg = 0x7f020016;
        public static int l_btn_pressed = 0x7f020017;
        public static int l_divider = 0x7f020018;
        public static int l_info_bg = 0x7f020019;
        public static int l_negative = 0x7f02001a;
        public static int l_negative_bg = 0x7f02001b;
        public static int l_on_primary = 0x7f02001c;
        public static int l_positive = 0x7f02001d;
        public static int l_positive_bg = 0x7f02001e;
        public static int l_primary = 0x7f02001f;
        public static int l_surface = 0x7f020020;
        public static int l_surface_alt = 0x7f020021;
        public static int l_text = 0x7f020022;
        public static int l_text2 = 0x7f020023;
        public static int l_warning = 0x7f020024;
        public static int l_warning_bg = 0x7f020025;
        public static int launcher_background = 0x7f020026;
    }

    public static final class drawable {
        private drawable() {}

        public static int btn_danger_dark = 0x7f030000;
        public static int btn_danger_light = 0x7f030001;
        public static int btn_primary_dark = 0x7f030002;
        public static int btn_primary_light = 0x7f030003;
        public static int btn_secondary_dark = 0x7f030004;
        public static int btn_secondary_light = 0x7f030005;
        public static int card_dark = 0x7f030006;
        public static int card_light = 0x7f030007;
        public static int input_dark = 0x7f030008;
        public static int input_light = 0x7f030009;
        public static int login_logo = 0x7f03000a;
        public static int progress_dark = 0x7f03000b;
        public static int progress_light = 0x7f03000c;
        public static int splash_background = 0x7f03000d;
        public static int splash_logo = 0x7f03000e;
    }

    public static final class id {
        private id() {}

        public static int badge = 0x7f040000;
        public static int bar = 0x7f040001;
        public static int change_phone = 0x7f040002;
        public static int chevron = 0x7f040003;
        public static int chip = 0x7f040004;
        public static int clear = 0x7f040005;
        public static int code = 0x7f040006;
        public static int content = 0x7f040007;
        public static int count_box = 0x7f040008;
        public static int discard = 0x7f040009;
        public static int empty = 0x7f04000a;
        public static int filter = 0x7f04000b;
        public static int ident_add = 0x7f04000c;
        public static int ident_box = 0x7f04000d;
        public static int ident_count = 0x7f04000e;
        public static int ident_input = 0x7f04000f;
        public static int ident_list = 0x7f040010;
        public static int ident_status = 0x7f040011;
        public static int info = 0x7f040012;
        public static int keep = 0x7f040013;
        public static int label = 0x7f040014;
        public static int list = 0x7f040015;
        public static int loading = 0x7f040016;
        public static int logo = 0x7f040017;
        public static int message = 0x7f040018;
        public static int minus = 0x7f040019;
        public static int name = 0x7f04001a;
        public static int nav = 0x7f04001b;
        public static int note = 0x7f04001c;
        public static int num_active = 0x7f04001d;
        public static int num_pending = 0x7f04001e;
        public static int num_problems = 0x7f04001f;
        public static int number = 0x7f040020;
        public static int phone = 0x7f040021;
        public static int plus = 0x7f040022;
        public static int primary = 0x7f040023;
        public static int progress = 0x7f040024;
        public static int progress_row = 0x7f040025;
        public static int qty = 0x7f040026;
        public static int reason = 0x7f040027;
        public static int reason_box = 0x7f040028;
        public static int reason_save = 0x7f040029;
        public static int recent_bar = 0x7f04002a;
        public static int recent_empty = 0x7f04002b;
        public static int recent_info = 0x7f04002c;
        public static int recent_progress = 0x7f04002d;
        public static int recent_title = 0x7f04002e;
        public static int refresh = 0x7f04002f;
        public static int refresh_icon = 0x7f040030;
        public static int resend = 0x7f040031;
        public static int resume = 0x7f040032;
        public static int save = 0x7f040033;
        public static int scan = 0x7f040034;
        public static int search = 0x7f040035;
        public static int seg_active = 0x7f040036;
        public static int seg_all = 0x7f040037;
        public static int server = 0x7f040038;
        public static int server_change = 0x7f040039;
        public static int state_box = 0x7f04003a;
        public static int state_retry = 0x7f04003b;
        public static int state_text = 0x7f04003c;
        public static int status = 0x7f04003d;
        public static int status_detail = 0x7f04003e;
        public static int status_dot = 0x7f04003f;
        public static int status_title = 0x7f040040;
        public static int sub = 0x7f040041;
        public static int summary = 0x7f040042;
        public static int sync_now = 0x7f040043;
        public static int sync_status = 0x7f040044;
        public static int tile_active = 0x7f040045;
        public static int tile_pending = 0x7f040046;
        public static int tile_problems = 0x7f040047;
        public static int title = 0x7f040048;
        public static int value = 0x7f040049;
        public static int what = 0x7f04004a;
        public static int why = 0x7f04004b;
    }

    public static final class layout {
        private layout() {}

        public static int activity_audit = 0x7f050000;
        public static int activity_item = 0x7f050001;
        public static int activity_login = 0x7f050002;
        public static int activity_main = 0x7f050003;
        public static int activity_problems = 0x7f050004;
        public static int btn_danger = 0x7f050005;
        public static int btn_secondary_small = 0x7f050006;
        public static int fragment_audits = 0x7f050007;
        public static int fragment_home = 0x7f050008;
        public static int item_audit_card = 0x7f050009;
        public static int item_position = 0x7f05000a;
        public static int item_problem = 0x7f05000b;
        public static int item_setting_row = 0x7f05000c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f060000;
        public static int ic_launcher_foreground = 0x7f060001;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 0x7f070000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f080000;
        public static int audit_card_progress = 0x7f080001;
        public static int audit_downloading = 0x7f080002;
        public static int audit_last_scan = 0x7f080003;
        public static int audit_locked = 0x7f080004;
        public static int audit_no_scan = 0x7f080005;
        public static int audit_not_loaded = 0x7f080006;
        public static int audit_summary_fmt = 0x7f080007;
        public static int audits_empty = 0x7f080008;
        public static int audits_filter_active = 0x7f080009;
        public static int audits_filter_all = 0x7f08000a;
        public static int audits_retry = 0x7f08000b;
        public static int audits_title = 0x7f08000c;
        public static int cancel = 0x7f08000d;
        public static int complete_confirm = 0x7f08000e;
        public static int complete_done = 0x7f08000f;
        public static int complete_sync_first = 0x7f080010;
        public static int demo_role = 0x7f080011;
        public static int demo_user = 0x7f080012;
        public static int diag_clear = 0x7f080013;
        public static int diag_cleared = 0x7f080014;
        public static int diag_share = 0x7f080015;
        public static int diag_title = 0x7f080016;
        public static int downloaded_mark = 0x7f080017;
        public static int err_bad_checksum = 0x7f080018;
        public static int err_bad_response = 0x7f080019;
        public static int err_forbidden = 0x7f08001a;
        public static int err_maintenance = 0x7f08001b;
        public static int err_network = 0x7f08001c;
        public static int err_no_storage = 0x7f08001d;
        public static int err_otp_attempts = 0x7f08001e;
        public static int err_otp_expired = 0x7f08001f;
        public static int err_otp_invalid = 0x7f080020;
        public static int err_otp_invalid_plain = 0x7f080021;
        public static int err_too_many = 0x7f080022;
        public static int err_too_many_plain = 0x7f080023;
        public static int err_update_unavailable = 0x7f080024;
        public static int filter_all = 0x7f080025;
        public static int filter_discrepancies = 0x7f080026;
        public static int filter_matched = 0x7f080027;
        public static int filter_unchecked = 0x7f080028;
        public static int home_active = 0x7f080029;
        public static int home_all_synced = 0x7f08002a;
        public static int home_cached = 0x7f08002b;
        public static int home_last_sync = 0x7f08002c;
        public static int home_never_synced = 0x7f08002d;
        public static int home_no_recent = 0x7f08002e;
        public static int home_offline = 0x7f08002f;
        public static int home_online = 0x7f080030;
        public static int home_pending = 0x7f080031;
        public static int home_problems = 0x7f080032;
        public static int home_recent_title = 0x7f080033;
        public static int home_resume = 0x7f080034;
        public static int home_status_pending = 0x7f080035;
        public static int home_status_problems = 0x7f080036;
        public static int home_sync_now = 0x7f080037;
        public static int item_bad_qty = 0x7f080038;
        public static int item_book_counted = 0x7f080039;
        public static int item_busy = 0x7f08003a;
        public static int item_clear = 0x7f08003b;
        public static int item_diff = 0x7f08003c;
        public static int item_ident_add = 0x7f08003d;
        public static int item_ident_add_hint = 0x7f08003e;
        public static int item_ident_count = 0x7f08003f;
        public static int item_ident_new = 0x7f080040;
        public static int item_ident_remove = 0x7f080041;
        public static int item_ident_remove_confirm = 0x7f080042;
        public static int item_ident_status = 0x7f080043;
        public static int item_ident_title = 0x7f080044;
        public static int item_info = 0x7f080045;
        public static int item_not_counted = 0x7f080046;
        public static int item_note_hint = 0x7f080047;
        public static int item_qty_hint = 0x7f080048;
        public static int item_reason = 0x7f080049;
        public static int item_reason_save = 0x7f08004a;
        public static int item_save = 0x7f08004b;
        public static int item_saved = 0x7f08004c;
        public static int item_stale = 0x7f08004d;
        public static int item_tracking = 0x7f08004e;
        public static int items_empty = 0x7f08004f;
        public static int lang_en = 0x7f080050;
        public static int lang_uk = 0x7f080051;
        public static int login_bad_code = 0x7f080052;
        public static int login_bad_phone = 0x7f080053;
        public static int login_change_phone = 0x7f080054;
        public static int login_code_hint = 0x7f080055;
        public static int login_code_sent = 0x7f080056;
        public static int login_get_code = 0x7f080057;
        public static int login_no_rights = 0x7f080058;
        public static int login_phone_hint = 0x7f080059;
        public static int login_resend = 0x7f08005a;
        public static int login_resend_wait = 0x7f08005b;
        public static int login_submit = 0x7f08005c;
        public static int login_subtitle = 0x7f08005d;
        public static int login_title = 0x7f08005e;
        public static int logout_confirm = 0x7f08005f;
        public static int logout_pending = 0x7f080060;
        public static int menu_complete = 0x7f080061;
        public static int menu_diag = 0x7f080062;
        public static int menu_language = 0x7f080063;
        public static int menu_logout = 0x7f080064;
        public static int menu_refresh = 0x7f080065;
        public static int menu_reopen = 0x7f080066;
        public static int menu_sync = 0x7f080067;
        public static int menu_update = 0x7f080068;
        public static int mode_bulk = 0x7f080069;
        public static int mode_pool = 0x7f08006a;
        public static int mode_serial = 0x7f08006b;
        public static int mode_single_key = 0x7f08006c;
        public static int nav_audits = 0x7f08006d;
        public static int nav_home = 0x7f08006e;
        public static int nav_settings = 0x7f08006f;
        public static int no = 0x7f080070;
        public static int offline_list = 0x7f080071;
        public static int op_add_identity = 0x7f080072;
        public static int op_count = 0x7f080073;
        public static int op_count_clear = 0x7f080074;
        public static int op_discrepancy = 0x7f080075;
        public static int op_remove_identity = 0x7f080076;
        public static int op_scan = 0x7f080077;
        public static int op_unit = 0x7f080078;
        public static int problem_discard = 0x7f080079;
        public static int problem_keep_mine = 0x7f08007a;
        public static int problems_empty = 0x7f08007b;
        public static int problems_title = 0x7f08007c;
        public static int reason_accounting_error = 0x7f08007d;
        public static int reason_loss_damage = 0x7f08007e;
        public static int reason_misplacement = 0x7f08007f;
        public static int reason_none = 0x7f080080;
        public static int reason_other = 0x7f080081;
        public static int reason_surplus_found = 0x7f080082;
        public static int refresh_symbol = 0x7f080083;
        public static int reopen_confirm = 0x7f080084;
        public static int reopen_done = 0x7f080085;
        public static int scan_failed = 0x7f080086;
        public static int scan_hit = 0x7f080087;
        public static int scan_not_found = 0x7f080088;
        public static int scan_queued = 0x7f080089;
        public static int scan_server_found = 0x7f08008a;
        public static int search_audits_hint = 0x7f08008b;
        public static int search_hint = 0x7f08008c;
        public static int server_cancel = 0x7f08008d;
        public static int server_change = 0x7f08008e;
        public static int server_checking = 0x7f08008f;
        public static int server_dialog_title = 0x7f080090;
        public static int server_hint = 0x7f080091;
        public static int server_label = 0x7f080092;
        public static int server_not_api = 0x7f080093;
        public static int server_ok = 0x7f080094;
        public static int server_only_https = 0x7f080095;
        public static int server_reset = 0x7f080096;
        public static int set_about = 0x7f080097;
        public static int set_account = 0x7f080098;
        public static int set_appearance = 0x7f080099;
        public static int set_device = 0x7f08009a;
        public static int set_language = 0x7f08009b;
        public static int set_server = 0x7f08009c;
        public static int set_service = 0x7f08009d;
        public static int set_theme = 0x7f08009e;
        public static int set_updates = 0x7f08009f;
        public static int set_updates_value = 0x7f0800a0;
        public static int set_version = 0x7f0800a1;
        public static int status_applied = 0x7f0800a2;
        public static int status_canceled = 0x7f0800a3;
        public static int status_completed = 0x7f0800a4;
        public static int status_draft = 0x7f0800a5;
        public static int status_in_progress = 0x7f0800a6;
        public static int sync_both = 0x7f0800a7;
        public static int sync_ok = 0x7f0800a8;
        public static int sync_pending = 0x7f0800a9;
        public static int sync_problems = 0x7f0800aa;
        public static int theme_auto = 0x7f0800ab;
        public static int theme_dark = 0x7f0800ac;
        public static int theme_light = 0x7f0800ad;
        public static int update_available = 0x7f0800ae;
        public static int update_do = 0x7f0800af;
        public static int update_downloading = 0x7f0800b0;
        public static int update_later = 0x7f0800b1;
        public static int update_latest = 0x7f0800b2;
        public static int update_required = 0x7f0800b3;
        public static int update_settings = 0x7f0800b4;
        public static int update_unknown_sources = 0x7f0800b5;
        public static int yes = 0x7f0800b6;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f090000;
        public static int AppTheme_Dark = 0x7f090001;
        public static int SplashTheme = 0x7f090002;
        public static int Vs_ActionBar_Dark = 0x7f090003;
        public static int Vs_ActionBar_Light = 0x7f090004;
        public static int Vs_Body = 0x7f090005;
        public static int Vs_Button = 0x7f090006;
        public static int Vs_Button_Danger = 0x7f090007;
        public static int Vs_Button_Primary = 0x7f090008;
        public static int Vs_Button_Secondary = 0x7f090009;
        public static int Vs_Caption = 0x7f09000a;
        public static int Vs_Input = 0x7f09000b;
        public static int Vs_Title = 0x7f09000c;
    }
}
