package com.drasavio.mobile;

/**
 * The resource identifiers. Keep the ids unique across the whole app.
 */
public final class R {

    private R() {
    }

    public static final class attr {
        private attr() {
        }

        // Theme colour attributes.
        public static int aryaBackground = 2130771969;
        public static int aryaSurface = 2130771974;
        public static int aryaText = 2130771975;
        public static int aryaHeading = 2130771972;
        public static int aryaAccent = 2130771968;
        public static int aryaOnAccent = 2130771973;
        public static int aryaBorder = 2130771970;
        public static int aryaGold = 2130771971;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131099648;
        public static int support_accessibility = 2131099649;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131034112;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2130968576;
        public static int activity_session = 2130968577;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int button_accent = 2130837505;
        public static int button_outline = 2130837506;
        public static int input_box = 2130837509;
        public static int focus_row = 2130837508;
        public static int card = 2130837507;
        public static int logo = 2130837510;
        public static int banner = 2130837504;
    }

    public static final class style {
        private style() {
        }

        public static int Arya = 2131165184;
        public static int Arya_Accent = 2131165185;
        public static int Arya_Button = 2131165187;
        public static int Arya_Button_Outline = 2131165188;
        public static int Arya_Input = 2131165189;
        public static int Arya_Title = 2131165191;
        public static int Arya_Subtitle = 2131165190;
        public static int Arya_Body = 2131165186;
        /** The light and dark palettes. */
        public static int Theme_Arya_Light = 2131165193;
        public static int Theme_Arya_Dark = 2131165192;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_config = 2131230720;
    }

    public static final class id {
        private id() {
        }

        public static int root = 2130903108;
        public static int shell = 2130903121;
        public static int support_card = 2130903127;
        public static int nav_host = 2130903085;
        public static int session_root = 2130903111;

        public static int logo = 2130903084;
        public static int brand = 2130903046;
        public static int online_dot = 2130903087;
        public static int online_label = 2130903088;
        public static int id_label = 2130903079;
        public static int id_caption = 2130903078;
        public static int server_label = 2130903110;
        public static int server_box = 2130903109;
        public static int apply_server_button = 2130903043;
        public static int remote_label = 2130903107;
        public static int target_box = 2130903149;
        public static int connect_button = 2130903047;
        public static int waiting = 2130903153;
        public static int keyboard_button = 2130903080;
        public static int password_label = 2130903099;
        public static int password_box = 2130903098;
        public static int password_panel = 2130903100;
        public static int end_button = 2130903063;
        public static int notice = 2130903086;

        public static int surface = 2130903148;
        public static int status_label = 2130903124;
        public static int keys = 2130903081;
        public static int copy_button = 2130903055;
        public static int files_button = 2130903069;

        public static int header = 2130903073;
        public static int body = 2130903044;
        public static int body_content = 2130903045;
        public static int pane_home = 2130903095;
        public static int pane_connect = 2130903091;
        public static int pane_devices = 2130903092;
        public static int pane_history = 2130903094;
        public static int pane_files = 2130903093;
        public static int pane_support = 2130903097;
        public static int pane_settings = 2130903096;
        public static int pane_about = 2130903090;
        public static int connect_title = 2130903054;
        public static int connect_remote_label = 2130903052;
        public static int connect_target = 2130903053;
        public static int connect_page_button = 2130903048;
        public static int connect_password_panel = 2130903051;
        public static int connect_password_label = 2130903050;
        public static int connect_password_box = 2130903049;
        public static int language_en = 2130903082;
        public static int language_fa = 2130903083;
        public static int open_support_button = 2130903089;

        public static int recent_title = 2130903106;
        public static int recent_host = 2130903105;
        public static int recent_empty = 2130903104;
        public static int devices_title = 2130903059;
        public static int devices_lead = 2130903058;
        public static int devices_host = 2130903057;
        public static int devices_empty = 2130903056;
        public static int history_title = 2130903077;
        public static int history_lead = 2130903076;
        public static int history_host = 2130903075;
        public static int history_empty = 2130903074;
        public static int files_title = 2130903072;
        public static int files_status = 2130903071;
        public static int files_progress = 2130903070;
        public static int file_send_button = 2130903068;
        public static int file_receive_button = 2130903066;
        public static int file_pause_button = 2130903065;
        public static int file_resume_button = 2130903067;
        public static int file_cancel_button = 2130903064;
        public static int support_title = 2130903147;
        public static int support_lead = 2130903135;
        public static int support_device_id = 2130903131;
        public static int support_device_caption = 2130903130;
        public static int support_state = 2130903146;
        public static int support_permissions = 2130903143;
        public static int support_access_button = 2130903125;
        public static int support_access_help = 2130903126;
        public static int support_screen_button = 2130903144;
        public static int support_screen_help = 2130903145;
        public static int support_enable_button = 2130903133;
        public static int support_open_button = 2130903136;
        public static int support_page_title = 2130903142;
        public static int support_page_lead = 2130903140;
        public static int support_page_customer_label = 2130903138;
        public static int support_page_customer_box = 2130903137;
        public static int support_page_enable = 2130903139;
        public static int support_page_state = 2130903141;
        public static int support_customer_label = 2130903129;
        public static int support_customer_box = 2130903128;
        public static int settings_title = 2130903120;
        public static int settings_theme_label = 2130903119;
        public static int theme_system = 2130903152;
        public static int theme_light = 2130903151;
        public static int theme_dark = 2130903150;
        public static int settings_language_label = 2130903116;
        public static int settings_display_label = 2130903114;
        public static int settings_display_lead = 2130903115;
        public static int display_auto = 2130903060;
        public static int display_tv = 2130903062;
        public static int display_phone = 2130903061;
        public static int startup_switch = 2130903123;
        public static int startup_lead = 2130903122;
        public static int settings_access_button = 2130903112;
        public static int settings_access_help = 2130903113;
        public static int settings_screen_button = 2130903117;
        public static int settings_screen_help = 2130903118;
        public static int permissions_title = 2130903103;
        public static int permissions_lead = 2130903101;
        public static int permissions_state = 2130903102;

        public static int about_title = 2130903041;
        public static int about_version = 2130903042;
        public static int about_lead = 2130903040;

        public static int support_later_button = 2130903134;
        public static int support_disable_button = 2130903132;
    }
}
