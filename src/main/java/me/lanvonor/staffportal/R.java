package me.lanvonor.staffportal;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131689500;
        public static int cannot_open_link = 2131689515;
        public static int cbse_school_logo = 2131689516;
        public static int dashboard = 2131689521;
        public static int download_failed = 2131689522;
        public static int download_saved = 2131689523;
        public static int download_started = 2131689524;
        public static int login_title = 2131689533;
        public static int logout = 2131689534;
        public static int modules = 2131689573;
        public static int no_records = 2131689636;
        public static int offline_message = 2131689637;
        public static int offline_symbol = 2131689638;
        public static int offline_title = 2131689639;
        public static int password = 2131689640;
        public static int portal_subtitle = 2131689646;
        public static int print_job_name = 2131689647;
        public static int pseb_school_logo = 2131689648;
        public static int refresh = 2131689649;
        public static int retry = 2131689650;
        public static int search_modules = 2131689652;
        public static int search_records = 2131689653;
        public static int server_setup_required = 2131689657;
        public static int session_expired = 2131689658;
        public static int sign_in = 2131689661;
        public static int signing_in = 2131689662;
        public static int upload_not_available = 2131689664;
        public static int username = 2131689665;

        private string() {}
    }
    public static final class color {
        public static int ssm_blue = 2131034877;
        public static int ssm_blue_light = 2131034878;
        public static int ssm_cream = 2131034879;
        public static int ssm_error = 2131034880;
        public static int ssm_gold = 2131034881;
        public static int ssm_gold_light = 2131034882;
        public static int ssm_green = 2131034883;
        public static int ssm_green_dark = 2131034884;
        public static int ssm_green_light = 2131034885;
        public static int ssm_muted = 2131034886;
        public static int ssm_red_light = 2131034887;
        public static int ssm_surface = 2131034888;
        public static int ssm_surface_variant = 2131034889;
        public static int ssm_text = 2131034890;
        public static int white = 2131034899;

        private color() {}
    }
    public static final class drawable {
        public static int bg_dashboard_hero = 2131165305;
        public static int bg_login_gradient = 2131165306;
        public static int bg_staff_initials = 2131165307;
        public static int ic_arrow_back = 2131165321;
        public static int ic_image_placeholder = 2131165331;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_launcher_monochrome = 2131165335;
        public static int ic_person_placeholder = 2131165343;
        public static int ic_search = 2131165344;
        public static int ssm_cbse_logo = 2131165419;
        public static int ssm_crest = 2131165420;
        public static int ssm_pseb_logo = 2131165421;

        private drawable() {}
    }
    public static final class id {
        public static int action_chips = 2131230775;
        public static int change_password_button = 2131230818;
        public static int change_password_error = 2131230819;
        public static int change_password_progress = 2131230820;
        public static int confirm_password = 2131230832;
        public static int confirm_password_layout = 2131230833;
        public static int current_password = 2131230842;
        public static int current_password_layout = 2131230843;
        public static int dashboard_date = 2131230847;
        public static int detail_content = 2131230859;
        public static int detail_progress = 2131230860;
        public static int detail_toolbar = 2131230861;
        public static int fee_balance = 2131230893;
        public static int fee_heads_container = 2131230894;
        public static int fee_payment_content = 2131230895;
        public static int fee_payment_progress = 2131230896;
        public static int fee_payment_scroll = 2131230897;
        public static int fee_payment_toolbar = 2131230898;
        public static int fee_payment_total = 2131230899;
        public static int fee_student_meta = 2131230900;
        public static int fee_student_name = 2131230901;
        public static int form_error = 2131230915;
        public static int form_fields = 2131230916;
        public static int form_progress = 2131230917;
        public static int form_submit = 2131230918;
        public static int form_toolbar = 2131230919;
        public static int gate_authorized_person = 2131230922;
        public static int gate_destination = 2131230923;
        public static int gate_expected_return = 2131230924;
        public static int gate_issue_chip = 2131230925;
        public static int gate_issue_content = 2131230926;
        public static int gate_issue_error = 2131230927;
        public static int gate_issue_scroll = 2131230928;
        public static int gate_mode_chips = 2131230929;
        public static int gate_phone = 2131230930;
        public static int gate_phone_layout = 2131230931;
        public static int gate_photo_info = 2131230932;
        public static int gate_photo_preview = 2131230933;
        public static int gate_progress = 2131230934;
        public static int gate_purpose = 2131230935;
        public static int gate_purpose_layout = 2131230936;
        public static int gate_refresh_register = 2131230937;
        public static int gate_register_chip = 2131230938;
        public static int gate_register_content = 2131230939;
        public static int gate_register_date = 2131230940;
        public static int gate_register_results = 2131230941;
        public static int gate_register_scroll = 2131230942;
        public static int gate_register_search = 2131230943;
        public static int gate_remarks = 2131230944;
        public static int gate_search_button = 2131230945;
        public static int gate_search_results = 2131230946;
        public static int gate_selected_section = 2131230947;
        public static int gate_selected_student = 2131230948;
        public static int gate_status_all = 2131230949;
        public static int gate_status_chips = 2131230950;
        public static int gate_student_search = 2131230951;
        public static int gate_submit = 2131230952;
        public static int gate_summary = 2131230953;
        public static int gate_take_photo = 2131230954;
        public static int gate_toolbar = 2131230955;
        public static int login_account_type = 2131230994;
        public static int login_button = 2131230995;
        public static int login_demo_mode = 2131230996;
        public static int login_error = 2131230997;
        public static int login_progress = 2131230998;
        public static int main_progress = 2131231000;
        public static int main_refresh = 2131231001;
        public static int main_toolbar = 2131231002;
        public static int metrics_grid = 2131231028;
        public static int module_content = 2131231031;
        public static int module_progress = 2131231032;
        public static int module_refresh = 2131231033;
        public static int module_search = 2131231034;
        public static int module_toolbar = 2131231035;
        public static int modules_container = 2131231036;
        public static int new_password = 2131231076;
        public static int new_password_layout = 2131231077;
        public static int password_input = 2131231108;
        public static int password_layout = 2131231109;
        public static int payment_bank = 2131231113;
        public static int payment_bank_layout = 2131231114;
        public static int payment_cash_amount = 2131231115;
        public static int payment_cheque_date = 2131231116;
        public static int payment_cheque_date_layout = 2131231117;
        public static int payment_date = 2131231118;
        public static int payment_date_layout = 2131231119;
        public static int payment_external_receipt = 2131231120;
        public static int payment_mode = 2131231121;
        public static int payment_mode_layout = 2131231122;
        public static int payment_online_amount = 2131231123;
        public static int payment_reference = 2131231124;
        public static int payment_reference_layout = 2131231125;
        public static int payment_remarks = 2131231126;
        public static int payment_submit = 2131231127;
        public static int privacy_button = 2131231135;
        public static int record_search = 2131231140;
        public static int record_search_layout = 2131231141;
        public static int remark_category = 2131231143;
        public static int remark_category_layout = 2131231144;
        public static int remark_choose_image = 2131231145;
        public static int remark_content = 2131231146;
        public static int remark_error = 2131231147;
        public static int remark_image_info = 2131231148;
        public static int remark_image_preview = 2131231149;
        public static int remark_progress = 2131231150;
        public static int remark_remove_image = 2131231151;
        public static int remark_student_name = 2131231152;
        public static int remark_submit = 2131231153;
        public static int remark_take_photo = 2131231154;
        public static int remark_text = 2131231155;
        public static int remark_text_layout = 2131231156;
        public static int remark_toolbar = 2131231157;
        public static int session_text = 2131231189;
        public static int show_password = 2131231194;
        public static int split_fields = 2131231206;
        public static int split_hint = 2131231207;
        public static int staff_att_area = 2131231214;
        public static int staff_att_cleanup = 2131231215;
        public static int staff_att_code = 2131231216;
        public static int staff_att_daily_all = 2131231217;
        public static int staff_att_daily_list = 2131231218;
        public static int staff_att_daily_panel = 2131231219;
        public static int staff_att_daily_summary = 2131231220;
        public static int staff_att_daily_tab = 2131231221;
        public static int staff_att_daily_types = 2131231222;
        public static int staff_att_date = 2131231223;
        public static int staff_att_designation = 2131231224;
        public static int staff_att_directory_all = 2131231225;
        public static int staff_att_directory_list = 2131231226;
        public static int staff_att_directory_panel = 2131231227;
        public static int staff_att_directory_tab = 2131231228;
        public static int staff_att_directory_types = 2131231229;
        public static int staff_att_form_card = 2131231230;
        public static int staff_att_form_cleaning = 2131231231;
        public static int staff_att_form_clear = 2131231232;
        public static int staff_att_form_title = 2131231233;
        public static int staff_att_form_types = 2131231234;
        public static int staff_att_history_all = 2131231235;
        public static int staff_att_history_list = 2131231236;
        public static int staff_att_history_month = 2131231237;
        public static int staff_att_history_panel = 2131231238;
        public static int staff_att_history_staff = 2131231239;
        public static int staff_att_history_summary = 2131231240;
        public static int staff_att_history_tab = 2131231241;
        public static int staff_att_history_types = 2131231242;
        public static int staff_att_load_history = 2131231243;
        public static int staff_att_name = 2131231244;
        public static int staff_att_name_layout = 2131231245;
        public static int staff_att_phone = 2131231246;
        public static int staff_att_profile_camera = 2131231247;
        public static int staff_att_profile_gallery = 2131231248;
        public static int staff_att_profile_info = 2131231249;
        public static int staff_att_profile_preview = 2131231250;
        public static int staff_att_progress = 2131231251;
        public static int staff_att_retention_note = 2131231252;
        public static int staff_att_save_staff = 2131231253;
        public static int staff_att_tabs = 2131231254;
        public static int staff_att_toolbar = 2131231255;
        public static int staff_initials = 2131231256;
        public static int username_input = 2131231322;
        public static int username_layout = 2131231323;
        public static int welcome_text = 2131231331;

        private id() {}
    }
    public static final class layout {
        public static int activity_change_password = 2131427356;
        public static int activity_detail = 2131427357;
        public static int activity_fee_payment = 2131427358;
        public static int activity_form = 2131427359;
        public static int activity_gate_pass = 2131427360;
        public static int activity_login = 2131427361;
        public static int activity_main_native = 2131427362;
        public static int activity_module = 2131427363;
        public static int activity_staff_attendance = 2131427364;
        public static int activity_student_remark = 2131427365;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }
    public static final class style {
        public static int ShapeAppearanceOverlay_SSM_Rounded = 2131755411;
        public static int Theme_SSMStaffPortal = 2131755637;
        public static int ThemeOverlay_SSM_AlertDialog = 2131755752;
        public static int Widget_SSM_Card = 2131756136;

        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886083;

        private xml() {}
    }
}
