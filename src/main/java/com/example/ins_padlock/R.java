package com.example.ins_padlock;

/**
 * Class containing references to application resources.
 */
public final class R {
    // Private constructor to prevent instantiation
    private R() {}

    public static final class anim {
        // Animation for sliding in from the left
        public static int slide_in_left = 2130771993;

        // Animation for sliding in from the right
        public static int slide_in_right = 2130771994;

        // Animation for sliding out to the left
        public static int slide_out_left = 2130771995;

        // Animation for sliding out to the right
        public static int slide_out_right = 2130771996;

        // Private constructor to prevent instantiation
        private anim() {}
    }

    public static final class color {
        // Color value for black
        public static int black = 2131034145;

        // Color value for blue
        public static int blue = 2131034146;

        // Color value for button_ineo
        public static int button_ineo = 2131034153;

        // Color value for color_ineo_1
        public static int color_ineo_1 = 2131034158;

        // Color value for color_ineo_2
        public static int color_ineo_2 = 2131034159;

        // Color value for gray
        public static int gray = 2131034179;

        // Color value for grayText
        public static int grayText = 2131034180;

        // Color value for ineo_dark_blue
        public static int ineo_dark_blue = 2131034183;

        // Color value for ineo_dark_blue_
        public static int ineo_dark_blue_ = 2131034184;

        // Color value for ineo_dark_blue_hint
        public static int ineo_dark_blue_hint = 2131034185;

        // Color value for purple_200
        public static int purple_200 = 2131034208;

        // Color value for purple_500
        public static int purple_500 = 2131034209;

        // Color value for purple_700
        public static int purple_700 = 2131034210;

        // Color value for teal_200
        public static int teal_200 = 2131034223;

        // Color value for teal_700
        public static int teal_700 = 2131034224;

        // Color value for transparent
        public static int transparent = 2131034227;

        // Color value for white
        public static int white = 2131034230;

        // Private constructor to prevent instantiation
        private color() {}
    }

    public static final class drawable {
        // Drawable value for button_shape
        public static int button_shape = 2131165272;

        // Drawable value for check_box
        public static int check_box = 2131165273;

        // Drawable value for connexion_icon
        public static int connexion_icon = 2131165293;

        // Drawable value for edittext_background
        public static int edittext_background = 2131165294;

        // Drawable value for ic_launcher_background
        public static int ic_launcher_background = 2131165303;

        // Drawable value for ic_launcher_foreground
        public static int ic_launcher_foreground = 2131165304;

        // Drawable value for img
        public static int img = 2131165305;

        // Drawable value for img_1
        public static int img_1 = 2131165306;

        // Drawable value for important_button_background
        public static int important_button_background = 2131165307;

        // Drawable value for important_button_background_gray
        public static int important_button_background_gray = 2131165308;

        // Drawable value for info_icon
        public static int info_icon = 2131165309;

        // Drawable value for menu
        public static int menu = 2131165310;

        // Drawable value for pencil
        public static int pencil = 2131165324;

        // Drawable value for popup_background
        public static int popup_background = 2131165325;

        // Drawable value for search_background
        public static int search_background = 2131165326;

        // Drawable value for search_icon
        public static int search_icon = 2131165327;

        // Drawable value for send_button
        public static int send_button = 2131165328;

        // Drawable value for send_button_background
        public static int send_button_background = 2131165329;

        // Drawable value for send_button_background_gray
        public static int send_button_background_gray = 2131165330;

        // Drawable value for send_button_gray
        public static int send_button_gray = 2131165331;

        // Private constructor to prevent instantiation
        private drawable() {}
    }

    public static final class id {
        // Identifier for the LayoutLocation view
        public static int LayoutLocation = 2131230723;

        // Identifier for the LayoutStatus view
        public static int LayoutStatus = 2131230724;

        // Identifier for the Layoutlogation view
        public static int Layoutlogation = 2131230725;

        // Identifier for the auto_relock view
        public static int auto_relock = 2131230808;

        // Identifier for the cable_cut_log view
        public static int cable_cut_log = 2131230823;

        // Identifier for the cable_cut_lora view
        public static int cable_cut_lora = 2131230824;

        // Identifier for the cable_management_cable_id view
        public static int cable_management_cable_id = 2131230825;

        // Identifier for the cable_management_replacement view
        public static int cable_management_replacement = 2131230826;

        // Identifier for the delay view
        public static int delay = 2131230856;

        // Identifier for the info view
        public static int info = 2131230911;

        // Identifier for the info_liste view
        public static int info_liste = 2131230912;

        // Identifier for the layout_button view
        public static int layout_button = 2131230920;

        // Identifier for the main view
        public static int main = 2131230929;

        // Identifier for the main_page view
        public static int main_page = 2131230930;

        // Identifier for the menuApp view
        public static int menuApp = 2131230933;

        // Identifier for the menu_cable_management view
        public static int menu_cable_management = 2131230934;

        // Identifier for the menu_connexion view
        public static int menu_connexion = 2131230935;

        // Identifier for the menu_events_setup view
        public static int menu_events_setup = 2131230936;

        // Identifier for the menu_lock_management view
        public static int menu_lock_management = 2131230937;

        // Identifier for the menu_motion_setup view
        public static int menu_motion_setup = 2131230938;

        // Identifier for the menu_profil_management view
        public static int menu_profil_management = 2131230939;

        // Identifier for the menu_status view
        public static int menu_status = 2131230940;

        // Identifier for the menu_tap_setup view
        public static int menu_tap_setup = 2131230941;

        // Identifier for the menu_transmission_setup view
        public static int menu_transmission_setup = 2131230942;

        // Identifier for the motion_setup_high view
        public static int motion_setup_high = 2131230946;

        // Identifier for the motion_setup_low view
        public static int motion_setup_low = 2131230947;

        // Identifier for the motion_setup_med view
        public static int motion_setup_med = 2131230948;

        // Identifier for the motion_setup_motion view
        public static int motion_setup_motion = 2131230949;

        // Identifier for the motion_start view
        public static int motion_start = 2131230950;

        // Identifier for the motion_stop view
        public static int motion_stop = 2131230951;

        // Identifier for the name view
        public static int name = 2131230953;

        // Identifier for the open_case_log view
        public static int open_case_log = 2131230967;

        // Identifier for the open_case_lora view
        public static int open_case_lora = 2131230968;

        // Identifier for the overlayView view
        public static int overlayView = 2131230969;

        // Identifier for the profil_management_join view
        public static int profil_management_join = 2131230981;

        // Identifier for the profil_management_joinned_unjoinned view
        public static int profil_management_joinned_unjoinned = 2131230982;

        // Identifier for the profil_management_load_profile view
        public static int profil_management_load_profile = 2131230983;

        // Identifier for the profil_management_on view
        public static int profil_management_on = 2131230984;

        // Identifier for the profil_management_on_off view
        public static int profil_management_on_off = 2131230985;

        // Identifier for the profil_management_setup_reading view
        public static int profil_management_setup_reading = 2131230986;

        // Identifier for the profile_management_factory view
        public static int profile_management_factory = 2131230987;

        // Identifier for the selectDeviceList view
        public static int selectDeviceList = 2131231014;

        // Identifier for the selectDeviceRefresh view
        public static int selectDeviceRefresh = 2131231015;

        // Identifier for the send_conf view
        public static int send_conf = 2131231017;

        // Identifier for the send_conf_layout view
        public static int send_conf_layout = 2131231018;

        // Identifier for the sensitivity view
        public static int sensitivity = 2131231019;

        // Identifier for the shock_log view
        public static int shock_log = 2131231022;

        // Identifier for the shock_lora view
        public static int shock_lora = 2131231023;

        // Identifier for the snDevice view
        public static int snDevice = 2131231030;

        // Identifier for the snDeviceLayout view
        public static int snDeviceLayout = 2131231031;

        // Identifier for the start_log view
        public static int start_log = 2131231048;

        // Identifier for the start_lora view
        public static int start_lora = 2131231049;

        // Identifier for the status_Lock view
        public static int status_Lock = 2131231052;

        // Identifier for the status_Unlock view
        public static int status_Unlock = 2131231053;

        // Identifier for the status_battery_level view
        public static int status_battery_level = 2131231054;

        // Identifier for the status_ble_security view
        public static int status_ble_security = 2131231055;

        // Identifier for the status_cable view
        public static int status_cable = 2131231056;

        // Identifier for the status_clear view
        public static int status_clear = 2131231057;

        // Identifier for the status_disconnect view
        public static int status_disconnect = 2131231058;

        // Identifier for the status_lorawan view
        public static int status_lorawan = 2131231059;

        // Identifier for the status_pin_code view
        public static int status_pin_code = 2131231060;

        // Identifier for the status_seal view
        public static int status_seal = 2131231061;

        // Identifier for the status_sn view
        public static int status_sn = 2131231062;

        // Identifier for the status_status view
        public static int status_status = 2131231063;

        // Identifier for the status_tamper view
        public static int status_tamper = 2131231064;

        // Identifier for the status_tempo_unlock view
        public static int status_tempo_unlock = 2131231065;

        // Identifier for the status_user_id view
        public static int status_user_id = 2131231066;

        // Identifier for the stop_log view
        public static int stop_log = 2131231068;

        // Identifier for the stop_lora view
        public static int stop_lora = 2131231069;

        // Identifier for the tap_setup_daily_tap_code view
        public static int tap_setup_daily_tap_code = 2131231087;

        // Identifier for the tap_setup_init view
        public static int tap_setup_init = 2131231088;

        // Identifier for the tap_setup_pin_code view
        public static int tap_setup_pin_code = 2131231089;

        // Identifier for the tap_setup_tap view
        public static int tap_setup_tap = 2131231090;

        // Identifier for the tap_setup_tempo_pin_code view
        public static int tap_setup_tempo_pin_code = 2131231091;

        // Identifier for the text view
        public static int text = 2131231093;

        // Identifier for the textViewItem view
        public static int textViewItem = 2131231097;

        // Identifier for the textViewName view
        public static int textViewName = 2131231098;

        // Identifier for the toolbar view
        public static int toolbar = 2131231104;

        // Identifier for the transmision_setup_lorawan view
        public static int transmision_setup_lorawan = 2131231109;

        // Identifier for the transmission_keep_alive view
        public static int transmission_keep_alive = 2131231110;

        // Identifier for the transmission_technical_frame view
        public static int transmission_technical_frame = 2131231111;

        // Private constructor to prevent instantiation
        private id() {}
    }

    public static final class layout {
        // Layout for displaying transfer success messages
        public static int transfert_success = 2131427390;

        // Layout for displaying success messages related to clear operations
        public static int clear_ok = 2131427363;

        // Layout for displaying error messages related to clear operations
        public static int clear_nok = 2131427362;

        // Layout for displaying success messages related to write operations
        public static int write_ok = 2131427394;

        // Layout for displaying error messages related to write operations
        public static int write_nok = 2131427393;

        // Layout for the tap page
        public static int tap_page = 2131427389;

        // Layout for displaying the main page of the application
        public static int main_page = 2131427373;

        // Layout for displaying device status information
        public static int status_page = 2131427387;

        // Layout for starting a cable replacement
        public static int cable_replace_start = 2131427358;

        // Layout for displaying success messages during cable replacement
        public static int cable_replacement_success = 2131427360;

        // Layout for displaying error messages during cable replacement
        public static int cable_replacement_failed = 2131427359;

        // Layout for displaying messages when cable replacement is incomplete
        public static int cable_replacement_uncomplete = 2131427361;

        // Layout for displaying success messages after cable replacement
        public static int cable_replace_ok = 2131427357;

        // Layout for managing device standby mode
        public static int standby_mode = 2131427385;

        // Layout for displaying the page related to cable management
        public static int cable_management_page = 2131427356;

        // Layout for the motion setup page
        public static int motion_setup_page = 2131427374;

        // Layout for the standby mode with cable
        public static int standby_mode_cable = 2131427386;

        // Layout for the info send message
        public static int info_send = 2131427369;

        // Layout for displaying information related to file operations
        public static int file_name = 2131427366;

        // Layout for warning messages related to load operations
        public static int load_sure = 2131427371;

        // Layout for displaying warning messages related to general warnings
        public static int warning_sure = 2131427392;

        // Layout for displaying a list of devices
        public static int list_device = 2131427370;

        // Layout for managing locks
        public static int lock_management_page = 2131427372;

        // Layout for setting up events
        public static int events_setup_page = 2131427365;

        // Layout for managing user profiles
        public static int profile_management_page = 2131427381;

        // Layout for setting up transmission parameters
        public static int transmission_setup_page = 2131427391;

        // Private constructor to prevent instantiation
        private layout() {}
    }

    public static final class string {
        // Constant for the connection string
        public static int connection = 2131623999;

        // Constant for the disconnection string
        public static int disconnection = 2131624002;

        // Constant for the S/N (Serial Number) string
        public static int s_n = 2131624084;

        // Constant for the status string
        public static int status = 2131624088;

        // Constant for the Bluetooth disabled string
        public static int bluetooth_disabled = 2131623968;

        // Constant for the Bluetooth cancelled string
        public static int bluetooth_cancelled = 2131623967;

        // Constant for the Bluetooth enabled string
        public static int bluetooth_enabled = 2131623969;

        // Constant for the lock management menu string
        public static int lock_management_menu = 2131624009;

        // Constant for the lock management string
        public static int lock_management = 2131624008;

        // Constant for the back navigation string
        public static int back = 2131623966;

        // Constant for the tap setup string
        public static int tap_setup = 2131624092;

        // Constant for the cable management string
        public static int cable_management = 2131623970;

        // Constant for the cable management menu string
        public static int cable_management_menu = 2131623971;

        // Constant for the refresh list sniffing start string
        public static int refreshListsniffingStart = 2131624082;

        // Constant for the refresh list sniffing stop string
        public static int refreshListsniffingStop = 2131624083;

        // Constant for the app name string
        public static int app_name = 2131623964;

        // Constant for the app version string
        public static int app_version = 2131623965;

        // Constant for the OK string
        public static int ok = 2131624073;

        // Constant for the events setup string
        public static int events_setup = 2131624004;

        // Constant for the transmission setup string
        public static int transmission_setup = 2131624096;

        // Constant for the motion setup string
        public static int motion_setup = 2131624066;

        // Constant for the transmission setup menu string
        public static int transmission_setup_menu = 2131624097;

        // Constant for the profile management string
        public static int profile_management = 2131624077;

        // Constant for the profile management menu string
        public static int profile_management_menu = 2131624079;

        // Constant for the profile management land string
        public static int profile_management_land = 2131624078;

        // Constant for the device serial number string
        public static int snDevice = 2131624087;

        // Constant for location setup string
        public static int location_setup = 2131624007;

        // Constant for indicating non-support status
        public static int not_supported = 2131624071;

        // Constant for prompting to enable GPS string
        public static int plz_gps = 2131624076;

        // Constant for indicating GPS is required string
        public static int need_gps = 2131624069;

        // Constant for indicating Bluetooth is required string
        public static int need_bluetooth = 2131624068;

        // Constant for prompting to enable Bluetooth string
        public static int plz_bluetooth = 2131624075;

        // Private constructor to prevent instantiation
        private string() {}
    }

    public static final class style {
        // Custom style for overflow menu
        public static int CustomOverflowMenuStyle = 2131689633;

        // Custom theme for the INS Padlock app
        public static int Theme_INS_Padlock = 2131689742;

        // Private constructor to prevent instantiation
        private style() {}
    }

    public static final class xml {
        // Backup rules for XML configuration
        public static int backup_rules = 2131820544;

        // Data extraction rules for XML configuration
        public static int data_extraction_rules = 2131820545;

        // Private constructor to prevent instantiation
        private xml() {}
    }

    public static final class menu {
        // Menu resource for the app
        public static int app_menu = 2131492864;

        // Private constructor to prevent instantiation
        private menu() {}
    }

    public static final class mipmap {
        // Launcher icon
        public static int ic_launcher = 2131558400;

        // Launcher icon foreground
        public static int ic_launcher_foreground = 2131558401;

        // Round launcher icon
        public static int ic_launcher_round = 2131558402;

        // Private constructor to prevent instantiation
        private mipmap() {}
    }
}
