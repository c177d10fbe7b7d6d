/*
 * Holds integer resource identifiers, grouped by kind into nested classes for drawables, integers
 * and strings, with each field naming one resource by its int value. Every field is final, so
 * other code can only read them. Some fields get their value in the declaration and are
 * compile-time constants. Others are blank finals assigned once in their class's static
 * initializer, so they are ordinary static reads at run time. Within each nested class the values
 * rise in declaration order, and the three classes use ranges that do not overlap.
 */
package eu.alvavan.common.android.io;

/**
 * Serves only as a namespace for the nested classes, read as R2.String.Share_via and the like. The
 * nested classes named Integer and String shadow java.lang.Integer and java.lang.String everywhere
 * inside R2, so any code added in this file that needs the standard types must write
 * java.lang.String or java.lang.Integer in full.
 */
public final class R2 {
    /**
     * Values here run from 2131230726 to 2131231122 and rise with each declaration, including the
     * fields assigned in the static block below.
     */
    public static final class Drawable2 {
        /**
         * The abc_ fields from here through abc_vector_test take consecutive values from
         * 2131230726 to 2131230809, each one above the one before.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        public static final int abc_ic_voice_search_api_material = 2131230763;
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_material = 2131230766;
        public static final int abc_list_divider_mtrl_alpha = 2131230767;
        public static final int abc_list_focused_holo = 2131230768;
        public static final int abc_list_longpressed_holo = 2131230769;
        public static final int abc_list_pressed_holo_dark = 2131230770;
        public static final int abc_list_pressed_holo_light = 2131230771;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230772;
        public static final int abc_list_selector_background_transition_holo_light = 2131230773;
        public static final int abc_list_selector_disabled_holo_dark = 2131230774;
        public static final int abc_list_selector_disabled_holo_light = 2131230775;
        public static final int abc_list_selector_holo_dark = 2131230776;
        public static final int abc_list_selector_holo_light = 2131230777;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;
        public static final int abc_popup_background_mtrl_mult = 2131230779;
        public static final int abc_ratingbar_indicator_material = 2131230780;
        public static final int abc_ratingbar_material = 2131230781;
        public static final int abc_ratingbar_small_material = 2131230782;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230787;
        public static final int abc_seekbar_thumb_material = 2131230788;
        public static final int abc_seekbar_tick_mark_material = 2131230789;
        public static final int abc_seekbar_track_material = 2131230790;
        public static final int abc_spinner_mtrl_am_alpha = 2131230791;
        public static final int abc_spinner_textfield_background_material = 2131230792;
        public static final int abc_switch_thumb_material = 2131230793;
        public static final int abc_switch_track_mtrl_alpha = 2131230794;
        public static final int abc_tab_indicator_material = 2131230795;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
        public static final int abc_text_cursor_material = 2131230797;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230798;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230800;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230802;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230803;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230804;
        public static final int abc_textfield_default_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;
        public static final int abc_textfield_search_material = 2131230808;
        public static final int abc_vector_test = 2131230809;
        /**
         * app_icon is ten above abc_vector_test (2131230819 against 2131230809), so values are not
         * contiguous across groups and an id cannot be worked out from a neighbour's.
         */
        public static final int app_icon = 2131230819;
        /**
         * Blank final, set in the static block. Because it is not a constant expression, it cannot
         * be a case label in a switch or an annotation element value, and reading it causes
         * Drawable2 to be initialized, which reading an inline constant does not.
         */
        public static final int alvavan_notify;
        public static final int ic_notify;
        /**
         * The notification fields through notify_panel_notification_icon_bg take twelve
         * consecutive values, 2131231053 to 2131231064.
         */
        public static final int notification_action_background = 2131231053;
        public static final int notification_bg = 2131231054;
        public static final int notification_bg_low = 2131231055;
        public static final int notification_bg_low_normal = 2131231056;
        public static final int notification_bg_low_pressed = 2131231057;
        public static final int notification_bg_normal = 2131231058;
        public static final int notification_bg_normal_pressed = 2131231059;
        public static final int notification_icon_background = 2131231060;
        public static final int notification_template_icon_bg = 2131231061;
        public static final int notification_template_icon_low_bg = 2131231062;
        public static final int notification_tile_bg = 2131231063;
        public static final int notify_panel_notification_icon_bg = 2131231064;
        /**
         * Of the three status fields, only status_wait is initialized inline, so a switch over
         * them can use status_wait as a case label but not status_error or status_warning. Their
         * values are 2131231100, 2131231103 and 2131231104 in declaration order.
         */
        public static final int status_error;
        public static final int status_wait = 2131231103;
        public static final int status_warning;
        /**
         * The two tooltip fields hold the highest values in Drawable2, 2131231121 and 2131231122.
         */
        public static final int tooltip_frame_dark = 2131231121;
        public static final int tooltip_frame_light = 2131231122;

        static {
            // Each blank final declared above must be definitely assigned exactly once here, so
            // dropping a line or assigning a field twice is a compile error. The values keep the
            // same rising order as the declarations.
            alvavan_notify = 2131230949;
            ic_notify = 2131230965;
            status_error = 2131231100;
            status_warning = 2131231104;
        }
    }

    /**
     * Every field here is a blank final, so none is a compile-time constant, and none can serve as
     * a case label. The four values are consecutive, 2131689472 to 2131689475, in declaration
     * order. This class shadows java.lang.Integer inside R2.
     */
    public static final class Integer {
        public static final int logger_found;
        public static final int logger_not_found;
        public static final int sync_completed;
        public static final int sync_failed;

        static {
            // Assigns the four values in declaration order, each one above the last.
            logger_found = 2131689472;
            logger_not_found = 2131689473;
            sync_completed = 2131689474;
            sync_failed = 2131689475;
        }
    }

    /**
     * Values run from 2131755038 to 2131755852 and rise with each declaration. Inline constants
     * and blank finals are mixed, so whether a given field can be a switch case label depends on
     * whether it has an initializer on its own line. This class shadows java.lang.String inside
     * R2.
     */
    public static final class String {
        public static final int Alphas = 2131755038;
        /**
         * Blank final, like every field here without an initializer. Its value is supplied in the
         * static block at the end of this class.
         */
        public static final int Bluetooth_off;
        public static final int Busy;
        public static final int Calculate_Correlations_LeakScores = 2131755070;
        public static final int Calculation = 2131755072;
        public static final int Collect_loggers_for = 2131755091;
        public static final int Commlink_not_found;
        public static final int Commlink_not_paired;
        public static final int Connected;
        public static final int Connecting;
        public static final int Connection_Failed = 2131755107;
        public static final int Contact_at = 2131755113;
        public static final int Contacting_mail_server = 2131755114;
        public static final int Correlation_Calculation = 2131755126;
        public static final int Could_not_connect = 2131755139;
        public static final int Could_not_send;
        public static final int Could_not_upload;
        public static final int Create_Deployments = 2131755143;
        public static final int Data_Available_Logger = 2131755150;
        public static final int Data_Base_is_too_big = 2131755151;
        public static final int Day = 2131755156;
        public static final int Disconnected;
        public static final int Downloading_project = 2131755208;
        public static final int Downloading_project_finished = 2131755209;
        public static final int Downloading_project_metadata = 2131755210;
        public static final int Downloading_project_metadata_finished = 2131755211;
        public static final int Email_Measurements_AttachmentSize;
        public static final int Error_contacting_mail_server = 2131755244;
        public static final int Export_Project;
        /**
         * These three fields and Alvavan_cloud_warnings sit between Export_Project and
         * Import_Project, which follows their values, 2131755272 to 2131755275, rather than the
         * order of their names. Placing them elsewhere would break the rising order of the list.
         */
        public static final int Alvavan_cloud_upload;
        public static final int Alvavan_cloud_upload_success;
        public static final int Alvavan_cloud_upload_warning;
        public static final int Alvavan_cloud_warnings = 2131755275;
        public static final int Import_Project = 2131755296;
        public static final int Import_Successful;
        public static final int Initializing;
        public static final int Invalid_Credentials = 2131755306;
        public static final int Loading_Data = 2131755338;
        /**
         * Blank final holding 2131755341, just below Logger_was_not_deployed at 2131755350.
         */
        public static final int Logger;
        public static final int Logger_was_not_deployed = 2131755350;
        public static final int Loggers = 2131755352;
        public static final int Measurement_skipped = 2131755373;
        public static final int New_Meas = 2131755390;
        public static final int Please_Wait = 2131755439;
        public static final int Preparing_Share;
        public static final int Preparing_Sync;
        public static final int Preparing_Upload;
        public static final int Program = 2131755447;
        public static final int Programmed = 2131755451;
        public static final int Programming_loggers_finished;
        /**
         * Field names are case-sensitive, so Read (2131755475) and read (2131755832) are separate
         * fields with different values. The same applies to Synchronize versus other names that
         * differ only in case.
         */
        public static final int Read = 2131755475;
        public static final int Read_Loggers = 2131755476;
        public static final int Read_at = 2131755478;
        public static final int Reading_Correlation;
        public static final int Reading_Histogram;
        public static final int Reading_loggers_finished;
        public static final int Ready;
        public static final int Received_Result = 2131755487;
        public static final int Repeaters = 2131755502;
        public static final int Restart_Synchronize = 2131755505;
        public static final int Searching_alpha = 2131755522;
        public static final int Searching_device = 2131755523;
        public static final int Searching_logger;
        public static final int Searching_repeater = 2131755525;
        public static final int Send_Measurements_Progress_Message = 2131755545;
        public static final int Share_LoggerSets = 2131755558;
        public static final int Share_Measurements;
        public static final int Share_via = 2131755563;
        public static final int Start_Sync_Button = 2131755597;
        public static final int Synchronize = 2131755608;
        public static final int Synchronize_Equipment = 2131755609;
        public static final int Test_Connection = 2131755616;
        public static final int Transfer_To_Commlink = 2131755624;
        public static final int Transfer_To_Device = 2131755625;
        public static final int Updating_Meas_Periods = 2131755642;
        public static final int Upload_Project;
        public static final int Waiting_For_Result = 2131755657;
        public static final int Waking_up = 2131755659;
        public static final int ZS_net_Upload_Success = 2131755667;
        /**
         * The abc_ fields from here through abc_toolbar_collapse_description are 39 fields with
         * consecutive values, 2131755669 to 2131755707.
         */
        public static final int abc_action_bar_home_description = 2131755669;
        public static final int abc_action_bar_up_description = 2131755670;
        public static final int abc_action_menu_overflow_description = 2131755671;
        public static final int abc_action_mode_done = 2131755672;
        public static final int abc_activity_chooser_view_see_all = 2131755673;
        public static final int abc_activitychooserview_choose_application = 2131755674;
        public static final int abc_capital_off = 2131755675;
        public static final int abc_capital_on = 2131755676;
        public static final int abc_font_family_body_1_material = 2131755677;
        public static final int abc_font_family_body_2_material = 2131755678;
        public static final int abc_font_family_button_material = 2131755679;
        public static final int abc_font_family_caption_material = 2131755680;
        public static final int abc_font_family_display_1_material = 2131755681;
        public static final int abc_font_family_display_2_material = 2131755682;
        public static final int abc_font_family_display_3_material = 2131755683;
        public static final int abc_font_family_display_4_material = 2131755684;
        public static final int abc_font_family_headline_material = 2131755685;
        public static final int abc_font_family_menu_material = 2131755686;
        public static final int abc_font_family_subhead_material = 2131755687;
        public static final int abc_font_family_title_material = 2131755688;
        public static final int abc_menu_alt_shortcut_label = 2131755689;
        public static final int abc_menu_ctrl_shortcut_label = 2131755690;
        public static final int abc_menu_delete_shortcut_label = 2131755691;
        public static final int abc_menu_enter_shortcut_label = 2131755692;
        public static final int abc_menu_function_shortcut_label = 2131755693;
        public static final int abc_menu_meta_shortcut_label = 2131755694;
        public static final int abc_menu_shift_shortcut_label = 2131755695;
        public static final int abc_menu_space_shortcut_label = 2131755696;
        public static final int abc_menu_sym_shortcut_label = 2131755697;
        public static final int abc_prepend_shortcut_label = 2131755698;
        public static final int abc_search_hint = 2131755699;
        public static final int abc_searchview_description_clear = 2131755700;
        public static final int abc_searchview_description_query = 2131755701;
        public static final int abc_searchview_description_search = 2131755702;
        public static final int abc_searchview_description_submit = 2131755703;
        public static final int abc_searchview_description_voice = 2131755704;
        public static final int abc_shareactionprovider_share_with = 2131755705;
        public static final int abc_shareactionprovider_share_with_application = 2131755706;
        public static final int abc_toolbar_collapse_description = 2131755707;
        public static final int completing_correlations = 2131755726;
        public static final int completing_leak_scores = 2131755727;
        public static final int correlations_count = 2131755743;
        public static final int dialog_cancel = 2131755753;
        public static final int dialog_ok = 2131755754;
        public static final int enable_gps = 2131755768;
        public static final int enable_gps_dialog = 2131755769;
        /**
         * found, not_found, not_read and read are all blank finals. They get 2131755788,
         * 2131755811, 2131755812 and 2131755832 in the static block.
         */
        public static final int found;
        public static final int not_found;
        public static final int not_read;
        public static final int read;
        public static final int search_menu_title = 2131755839;
        public static final int starting_correlations = 2131755850;
        public static final int starting_leak_scores = 2131755851;
        public static final int status_bar_notification_info_overflow = 2131755852;

        static {
            // Assigns all 32 blank finals of this class once each, in the same order as their
            // declarations, so the values also rise down this block.
            Bluetooth_off = 2131755064;
            Busy = 2131755065;
            Commlink_not_found = 2131755097;
            Commlink_not_paired = 2131755098;
            Connected = 2131755104;
            Connecting = 2131755105;
            Could_not_send = 2131755140;
            Could_not_upload = 2131755141;
            Disconnected = 2131755191;
            Email_Measurements_AttachmentSize = 2131755222;
            Export_Project = 2131755250;
            Alvavan_cloud_upload = 2131755272;
            Alvavan_cloud_upload_success = 2131755273;
            Alvavan_cloud_upload_warning = 2131755274;
            Import_Successful = 2131755297;
            Initializing = 2131755299;
            Logger = 2131755341;
            Preparing_Share = 2131755442;
            Preparing_Sync = 2131755443;
            Preparing_Upload = 2131755444;
            Programming_loggers_finished = 2131755454;
            Reading_Correlation = 2131755479;
            Reading_Histogram = 2131755480;
            Reading_loggers_finished = 2131755481;
            Ready = 2131755482;
            Searching_logger = 2131755524;
            Share_Measurements = 2131755560;
            Upload_Project = 2131755650;
            found = 2131755788;
            not_found = 2131755811;
            not_read = 2131755812;
            read = 2131755832;
        }
    }
}
