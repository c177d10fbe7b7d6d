/*
 * Holds Android resource ids as int constants, grouped into three nested classes for strings,
 * drawables and colors, for use wherever an API takes a resource id. Each value is a literal copy
 * of an id the Android resource compiler assigned, so it is only right while it matches the
 * resource table of the app that reads it. Adding, removing or renaming a resource can renumber
 * others. Every field is static final with a literal initializer, so javac copies the value into
 * each class that reads it, and a changed value takes effect there only after that class is
 * recompiled.
 */
package eu.alvavan.common.android.resources;

/**
 * A static class that provides id references to resources defined in xml files.
 */

public final class ResourceIds {

    /**
     * R.string ids
     */
    public final static class StringIds {

        /**
         * Each value here must equal the matching R.string field of the app package that looks it
         * up. Passing an id that is absent from that table to a lookup such as
         * Resources.getString(int) throws Resources.NotFoundException. An id that belongs to a
         * different existing string returns that other text without any error, so a stale number
         * can show up as wrong wording rather than as a crash.
         */
        public final static int Please_Wait = 2131755439;
        public final static int Loading_Data = 2131755338;
        /**
         * The four Searching_ ids run in name order, not in the order they are listed here:
         * Searching_alpha 2131755522, Searching_device 2131755523, Searching_logger 2131755524,
         * Searching_repeater 2131755525. A new resource whose name sorts among them can move every
         * later id, so after any xml change these values should be compared with the generated R
         * class.
         */
        public final static int Searching_logger = 2131755524;
        public final static int Share_via = 2131755563;
        public final static int Day = 2131755156;
        public final static int Send_Measurements_Progress_Message = 2131755545;
        public final static int Disconnected = 2131755191;
        public final static int Synchronize = 2131755608;
        public final static int Read_Loggers = 2131755476;
        public final static int Transfer_To_Commlink = 2131755624;
        public final static int Program = 2131755447;
        public final static int Searching_alpha = 2131755522;
        public final static int Searching_repeater = 2131755525;
        public final static int Connected = 2131755104;
        public final static int Online = 2131755416;
        public final static int Import_Successful = 2131755297;
        public final static int Share_Measurements = 2131755560;
        public final static int Commlink_not_found = 2131755097;
        public final static int Initializing = 2131755299;
        public final static int Received_Result = 2131755487;
        public final static int Repeaters = 2131755502;
        public final static int Searching_device = 2131755523;
        public final static int Share_LoggerSets = 2131755558;
        public final static int Alphas = 2131755038;
        /**
         * Read (2131755475) and the lower-case read further down (2131755832) are separate fields
         * with separate ids, because Java names are case-sensitive. Pick the field by its value,
         * not by its spelling, when matching it to an xml entry.
         */
        public final static int Read = 2131755475;
        public final static int Loggers = 2131755352;
        public final static int Commlink_not_paired = 2131755098;
        public final static int Ready = 2131755482;
        public final static int Import_Project = 2131755296;
        public final static int Bluetooth_off = 2131755064;
        public final static int Busy = 2131755065;
        public final static int Start_Sync_Button = 2131755597;
        public final static int Connecting = 2131755105;
        public final static int Restart_Synchronize = 2131755505;
        public final static int Export_Project = 2131755250;
        public final static int New_Meas = 2131755390;

        // leak detection and leak installations
        public final static int completing_correlations = 2131755726;
        /**
         * Each completing_ and starting_ pair differs by one: completing_correlations 2131755726
         * and completing_leak_scores 2131755727, starting_correlations 2131755850 and
         * starting_leak_scores 2131755851. A resource added between the names of a pair can break
         * that spacing, so recheck both values whenever one changes.
         */
        public final static int completing_leak_scores = 2131755727;
        public final static int correlations_count = 2131755743;
        public final static int found = 2131755788;
        public final static int not_found = 2131755811;
        /**
         * These are distinct from Read and Loggers-style capitalised fields above. Here read is
         * 2131755832 and not_read is 2131755812; found and not_found differ in the same way from
         * Commlink_not_found.
         */
        public final static int read = 2131755832;
        public final static int not_read = 2131755812;
        public final static int starting_correlations = 2131755850;
        public final static int starting_leak_scores = 2131755851;

        // custom dialogs
        public final static int dialog_ok = 2131755754;
        /**
         * dialog_cancel (2131755753) sits one below dialog_ok (2131755754), matching the names'
         * character order. Swapping the two values would label the buttons the wrong way round and
         * raise no error.
         */
        public final static int dialog_cancel = 2131755753;

        // Loggers and units installation
        public final static int Logger_was_not_deployed = 2131755350;
        public final static int Updating_Meas_Periods = 2131755642;
        public final static int Synchronize_Equipment = 2131755609;
        public final static int Read_at = 2131755478;
        public final static int Data_Available_Logger = 2131755150;
        public final static int Test_Connection = 2131755616;

        public final static int Upload_Project = 2131755650;
        public final static int Contact_at = 2131755113;
        public final static int Contacting_mail_server = 2131755114;
        public final static int Error_contacting_mail_server = 2131755244;
        public final static int Transfer_To_Device = 2131755625;
        public final static int Connection_Failed = 2131755107;
        public final static int Could_not_connect = 2131755139;
        public final static int Waking_up = 2131755659;
        public final static int Could_not_send = 2131755140;
        public final static int Could_not_upload = 2131755141;
        public final static int Invalid_Credentials = 2131755306;
        public final static int Use_Vector_Maps = 2131755652;
        public final static int Use_Vector_Maps_Info = 2131755653;
        public final static int Use_Vector_Maps_Warning = 2131755654;
        public final static int ZS_net_Upload_Success = 2131755667;
        public final static int Downloading_project_metadata = 2131755210;
        public final static int Downloading_project_metadata_finished = 2131755211;

        // GPS
        public final static int GPS_Tracking_Not_Available = 2131755264;
        public final static int Enable_Location_Service = 2131755230;
        public final static int Open_Setting = 2131755418;
        public final static int Start_Gps = 2131755592;
        public final static int Continue_Without_GPS = 2131755117;
        public final static int Enable_GPS_Location = 2131755229;

        // many measurements to send
        public final static int Email_Measurements_AttachmentSize = 2131755222;

        // Maps
        public final static int Position_Visible = 2131755441;
        public final static int Track_On = 2131755623;
        public final static int Track_Off = 2131755622;

        // Leak settings
        public final static int Correlation_Calculation = 2131755126;
        public final static int Calculation = 2131755072;
        public final static int Data_Base_is_too_big = 2131755151;
        public final static int Calculate_Correlations_LeakScores = 2131755070;

        public final static int Create_Deployments = 2131755143;
        public final static int Cannot_Delete_Online_Map = 2131755081;
        public final static int Measurement_skipped = 2131755373;
        public final static int Downloading_project = 2131755208;
        public final static int Downloading_project_finished = 2131755209;
        public final static int Preparing_Share = 2131755442;
        public final static int Preparing_Sync = 2131755443;
        public final static int Preparing_Upload = 2131755444;
        /**
         * These four cloud-upload values (2131755272 to 2131755275) lie between
         * GPS_Tracking_Not_Available (2131755264) and Import_Project (2131755296), not beside
         * Alphas (2131755038). So compare values rather than field names when finding their
         * matching R.string entries.
         */
        public final static int Alvavan_cloud_upload = 2131755272;
        public final static int Alvavan_cloud_upload_success = 2131755273;
        public final static int Alvavan_cloud_upload_warning = 2131755274;
        public final static int Alvavan_cloud_warnings = 2131755275;
        public final static int Collect_loggers_for = 2131755091;
        public final static int Programming_loggers_finished = 2131755454;
        public final static int Reading_loggers_finished = 2131755481;
        public final static int Reading_Histogram = 2131755480;
        /**
         * Worked order for the Read family: Read 2131755475, Read_Loggers 2131755476, Read_at
         * 2131755478, Reading_Correlation 2131755479, Reading_Histogram 2131755480,
         * Reading_loggers_finished 2131755481, Ready 2131755482. Upper-case letters sort before
         * lower-case ones and '_' before 'i', so neighbouring ids follow character codes, not how
         * the words look.
         */
        public final static int Reading_Correlation = 2131755479;
        public final static int Programmed = 2131755451;
        public final static int Logger = 2131755341;
        public final static int Waiting_For_Result = 2131755657;
        public final static int Location_Data_Available = 2131755339;

        // search view
        public final static int search_menu_title = 2131755839;

        // enable gps related popup
        public final static int enable_gps = 2131755768;
        public final static int enable_gps_dialog = 2131755769;
        public final static int enable_tracking_btnlabel = 2131755774;
        public final static int enable_tracking_btnlabel_2 = 2131755775;
        public final static int enable_tracking_headline = 2131755776;
        public final static int enable_location_btnlabel = 2131755770;
        public final static int enable_location_btnlabel_2 = 2131755771;
        public final static int enable_location_headline = 2131755772;
        public final static int enable_location_text = 2131755773;

        // action bar pro stuff
        public final static int abc_action_bar_home_description = 2131755669;
        /**
         * The two action-bar groups together cover every id from 2131755669 to 2131755707 with no
         * gap, 39 fields in all. abc_font_family_title_material (2131755688) is followed directly
         * by abc_menu_alt_shortcut_label (2131755689), which is listed in the next group. A change
         * to any of these library strings therefore shifts the whole run.
         */
        public final static int abc_action_bar_up_description = 2131755670;
        public final static int abc_action_menu_overflow_description = 2131755671;
        public final static int abc_action_mode_done = 2131755672;
        public final static int abc_activity_chooser_view_see_all = 2131755673;
        public final static int abc_activitychooserview_choose_application = 2131755674;
        public final static int abc_capital_off = 2131755675;
        public final static int abc_capital_on = 2131755676;
        public final static int abc_font_family_body_1_material = 2131755677;
        public final static int abc_font_family_body_2_material = 2131755678;
        public final static int abc_font_family_button_material = 2131755679;
        public final static int abc_font_family_caption_material = 2131755680;
        public final static int abc_font_family_display_1_material = 2131755681;
        public final static int abc_font_family_display_2_material = 2131755682;
        public final static int abc_font_family_display_3_material = 2131755683;
        public final static int abc_font_family_display_4_material = 2131755684;
        public final static int abc_font_family_headline_material = 2131755685;
        public final static int abc_font_family_menu_material = 2131755686;
        public final static int abc_font_family_subhead_material = 2131755687;
        public final static int abc_font_family_title_material = 2131755688;
        public final static int abc_search_hint = 2131755699;
        public final static int abc_searchview_description_clear = 2131755700;
        public final static int abc_searchview_description_query = 2131755701;
        public final static int abc_searchview_description_search = 2131755702;
        public final static int abc_searchview_description_submit = 2131755703;
        public final static int abc_searchview_description_voice = 2131755704;
        public final static int abc_shareactionprovider_share_with = 2131755705;
        public final static int abc_shareactionprovider_share_with_application = 2131755706;
        public final static int abc_toolbar_collapse_description = 2131755707;

        // action mode
        public final static int abc_menu_space_shortcut_label = 2131755696;
        /**
         * Listing order here does not follow value order. The ten shortcut labels span 2131755689
         * (alt) to 2131755698 (prepend), and each position follows the name's sort order, not the
         * sequence written below.
         */
        public final static int abc_menu_meta_shortcut_label = 2131755694;
        public final static int abc_menu_enter_shortcut_label = 2131755692;
        public final static int abc_menu_ctrl_shortcut_label = 2131755690;
        public final static int abc_menu_delete_shortcut_label = 2131755691;
        public final static int abc_menu_alt_shortcut_label = 2131755689;
        public final static int abc_menu_sym_shortcut_label = 2131755697;
        public final static int abc_menu_function_shortcut_label = 2131755693;
        public final static int abc_menu_shift_shortcut_label = 2131755695;
        public final static int abc_prepend_shortcut_label = 2131755698;

        // status bar
        public final static int status_bar_notification_info_overflow = 2131755852;
    }


    /**
     * R.drawable ids
     */
    public final static class DrawableIds {
        /**
         * Same rule as for strings: each value must equal the matching R.drawable field. Looking
         * up an id that is missing from the table through getDrawable(int) throws
         * Resources.NotFoundException, while an id that exists but belongs to another image
         * silently draws that image. Note that status_error is 2131231100 and status_wait
         * 2131231103, so the ids between them belong to resources not listed here.
         */
        public final static int status_wait = 2131231103;
        public final static int status_warning = 2131231104;
        public final static int status_error = 2131231100;
        public final static int track_location_off = 2131231126;
        public final static int track_location_on = 2131231127;
        public final static int marker_pos = 2131231016;
        public final static int marker_node = 2131231014;
        public final static int marker_node_faded = 2131231015;
        public final static int gps = 2131230936;
        public final static int gps_active = 2131230937;
        public final static int map_pin = 2131230989;
        public final static int app_icon = 2131230819;
        public final static int marker_red = 2131231017;
        public final static int marker_blue = 2131230991;
        /**
         * The dot ids form one run from 2131230897 to 2131230914, sorted by colour name (blue,
         * green, grey, purple, red, yellow) and then by size suffix. Size sorts as lrg, med, sml,
         * so for red: lrg 2131230909, med 2131230910, sml 2131230911. Eighteen fields fill all
         * eighteen values.
         */
        public final static int dot_blue_lrg = 2131230897;
        public final static int dot_blue_med = 2131230898;
        public final static int dot_blue_sml = 2131230899;
        public final static int dot_purple_lrg = 2131230906;
        public final static int dot_purple_med = 2131230907;
        public final static int dot_purple_sml = 2131230908;
        public final static int dot_red_lrg = 2131230909;
        public final static int dot_red_med = 2131230910;
        public final static int dot_red_sml = 2131230911;
        public final static int dot_yellow_lrg = 2131230912;
        public final static int dot_yellow_med = 2131230913;
        public final static int dot_yellow_sml = 2131230914;
        public final static int dot_green_lrg = 2131230900;
        public final static int dot_green_med = 2131230901;
        public final static int dot_green_sml = 2131230902;
        public final static int dot_grey_lrg = 2131230903;
        public final static int dot_grey_med = 2131230904;
        public final static int dot_grey_sml = 2131230905;
        public final static int enable_location_icon = 2131230921;
        public final static int marker_event_leak = 2131230993;
        public final static int marker_event_no_leak = 2131230994;
        public final static int marker_event_investigation = 2131230992;

        /**
         * marker_leak (2131231010), marker_leak_red (2131231011), marker_leak_region (2131231012)
         * and marker_leak_yellow (2131231013) are consecutive. Region sits between red and yellow
         * because of name order, so it is not a colour variant.
         */
        public final static int marker_leak = 2131231010;
        public final static int marker_leak_yellow = 2131231013;
        public final static int marker_leak_red = 2131231011;

        public final static int marker_leak_region = 2131231012;
        public final static int correlation = 2131230872;
        /**
         * The fifteen marker_install fields here and below take every id from 2131230995 to
         * 2131231009. Within each device the bare name comes first, then _green, then _yellow, and
         * the _1 forms follow their base name (nbiot 2131231001, nbiot_1 2131231002). Renaming one
         * drawable in this family can renumber the rest.
         */
        public final static int marker_install_alpha = 2131230995;
        public final static int marker_install_alpha_yellow = 2131230997;
        public final static int marker_install_alpha_green = 2131230996;
        public final static int marker_install_logger = 2131230998;
        public final static int marker_install_logger_yellow = 2131231000;
        public final static int marker_install_logger_green = 2131230999;
        public final static int marker_install_repeater = 2131231007;
        public final static int marker_install_repeater_yellow = 2131231009;
        public final static int marker_install_repeater_green = 2131231008;

        public final static int marker_install_nbiot = 2131231001;
        public final static int marker_install_nbiot_1 = 2131231002;
        public final static int marker_install_nbiot_yellow = 2131231005;
        public final static int marker_install_nbiot_yellow_1 = 2131231006;
        public final static int marker_install_nbiot_green = 2131231003;
        public final static int marker_install_nbiot_green_1 = 2131231004;
        /**
         * marker_shadow (2131231018) closes a run of marker ids that starts at marker_blue
         * (2131230991), apart from marker_install and marker_leak, which fall inside it as listed
         * above.
         */
        public final static int marker_shadow = 2131231018;

        // action bar pro stuff
        public final static int abc_ab_share_pack_mtrl_alpha = 2131230726;
        /**
         * The 84 action-bar drawable fields, from abc_ab_share_pack_mtrl_alpha to abc_vector_test,
         * fill every id from 2131230726 to 2131230809. Any added or dropped resource in that range
         * moves the following values.
         */
        public final static int abc_action_bar_item_background_material = 2131230727;
        public final static int abc_btn_borderless_material = 2131230728;
        public final static int abc_btn_check_material = 2131230729;
        public final static int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public final static int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public final static int abc_btn_colored_material = 2131230732;
        public final static int abc_btn_default_mtrl_shape = 2131230733;
        public final static int abc_btn_radio_material = 2131230734;
        public final static int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public final static int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public final static int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public final static int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public final static int abc_cab_background_internal_bg = 2131230739;
        public final static int abc_cab_background_top_material = 2131230740;
        public final static int abc_cab_background_top_mtrl_alpha = 2131230741;
        public final static int abc_control_background_material = 2131230742;
        public final static int abc_dialog_material_background = 2131230743;
        public final static int abc_edit_text_material = 2131230744;
        public final static int abc_ic_ab_back_material = 2131230745;
        public final static int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public final static int abc_ic_clear_material = 2131230747;
        public final static int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public final static int abc_ic_go_search_api_material = 2131230749;
        public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public final static int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public final static int abc_ic_menu_overflow_material = 2131230752;
        public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public final static int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public final static int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public final static int abc_ic_search_api_material = 2131230756;
        public final static int abc_ic_star_black_16dp = 2131230757;
        public final static int abc_ic_star_black_36dp = 2131230758;
        public final static int abc_ic_star_black_48dp = 2131230759;
        public final static int abc_ic_star_half_black_16dp = 2131230760;
        public final static int abc_ic_star_half_black_36dp = 2131230761;
        public final static int abc_ic_star_half_black_48dp = 2131230762;
        public final static int abc_ic_voice_search_api_material = 2131230763;
        public final static int abc_item_background_holo_dark = 2131230764;
        public final static int abc_item_background_holo_light = 2131230765;
        public final static int abc_list_divider_material = 2131230766;
        public final static int abc_list_divider_mtrl_alpha = 2131230767;
        public final static int abc_list_focused_holo = 2131230768;
        public final static int abc_list_longpressed_holo = 2131230769;
        public final static int abc_list_pressed_holo_dark = 2131230770;
        public final static int abc_list_pressed_holo_light = 2131230771;
        public final static int abc_list_selector_background_transition_holo_dark = 2131230772;
        public final static int abc_list_selector_background_transition_holo_light = 2131230773;
        public final static int abc_list_selector_disabled_holo_dark = 2131230774;
        public final static int abc_list_selector_disabled_holo_light = 2131230775;
        public final static int abc_list_selector_holo_dark = 2131230776;
        public final static int abc_list_selector_holo_light = 2131230777;
        public final static int abc_menu_hardkey_panel_mtrl_mult = 2131230778;
        public final static int abc_popup_background_mtrl_mult = 2131230779;
        public final static int abc_ratingbar_indicator_material = 2131230780;
        public final static int abc_ratingbar_material = 2131230781;
        public final static int abc_ratingbar_small_material = 2131230782;
        public final static int abc_scrubber_control_off_mtrl_alpha = 2131230783;
        public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;
        public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;
        public final static int abc_scrubber_primary_mtrl_alpha = 2131230786;
        public final static int abc_scrubber_track_mtrl_alpha = 2131230787;
        public final static int abc_seekbar_thumb_material = 2131230788;
        public final static int abc_seekbar_tick_mark_material = 2131230789;
        public final static int abc_seekbar_track_material = 2131230790;
        public final static int abc_spinner_mtrl_am_alpha = 2131230791;
        public final static int abc_spinner_textfield_background_material = 2131230792;
        public final static int abc_switch_thumb_material = 2131230793;
        public final static int abc_switch_track_mtrl_alpha = 2131230794;
        public final static int abc_tab_indicator_material = 2131230795;
        public final static int abc_tab_indicator_mtrl_alpha = 2131230796;
        public final static int abc_text_cursor_material = 2131230797;
        public final static int abc_text_select_handle_left_mtrl_dark = 2131230798;
        public final static int abc_text_select_handle_left_mtrl_light = 2131230799;
        public final static int abc_text_select_handle_middle_mtrl_dark = 2131230800;
        public final static int abc_text_select_handle_middle_mtrl_light = 2131230801;
        public final static int abc_text_select_handle_right_mtrl_dark = 2131230802;
        public final static int abc_text_select_handle_right_mtrl_light = 2131230803;
        public final static int abc_textfield_activated_mtrl_alpha = 2131230804;
        public final static int abc_textfield_default_mtrl_alpha = 2131230805;
        public final static int abc_textfield_search_activated_mtrl_alpha = 2131230806;
        public final static int abc_textfield_search_default_mtrl_alpha = 2131230807;
        public final static int abc_textfield_search_material = 2131230808;
        public final static int abc_vector_test = 2131230809;
        /**
         * The twelve notification fields fill 2131231053 to 2131231064 in name order, ending with
         * notify_panel_notification_icon_bg. ic_notify and the last field below sit elsewhere
         * (2131230965 and 2131230949).
         */
        public final static int notification_action_background = 2131231053;
        public final static int notification_bg = 2131231054;
        public final static int notification_bg_low = 2131231055;
        public final static int notification_bg_low_normal = 2131231056;
        public final static int notification_bg_low_pressed = 2131231057;
        public final static int notification_bg_normal = 2131231058;
        public final static int notification_bg_normal_pressed = 2131231059;
        public final static int notification_icon_background = 2131231060;
        public final static int notification_template_icon_bg = 2131231061;
        public final static int notification_template_icon_low_bg = 2131231062;
        public final static int notification_tile_bg = 2131231063;
        public final static int notify_panel_notification_icon_bg = 2131231064;
        public final static int tooltip_frame_dark = 2131231121;
        public final static int tooltip_frame_light = 2131231122;
        public final static int ic_notify = 2131230965;
        public final static int alvavan_notify = 2131230949;
    }


    /**
     * R.color ids
     */
    public final static class ColorIds {
        /**
         * Each value must equal the matching R.color field; getColor(int) with an id missing from
         * the table throws Resources.NotFoundException. The 24 abc_ color fields fill 2131099664
         * to 2131099687 with no gap.
         */
        public final static int abc_background_cache_hint_selector_material_dark = 2131099664;
        public final static int abc_background_cache_hint_selector_material_light = 2131099665;
        public final static int abc_btn_colored_borderless_text_material = 2131099666;
        public final static int abc_btn_colored_text_material = 2131099667;
        public final static int abc_color_highlight_material = 2131099668;
        public final static int abc_hint_foreground_material_dark = 2131099669;
        public final static int abc_hint_foreground_material_light = 2131099670;
        public final static int abc_input_method_navigation_guard = 2131099671;
        public final static int abc_primary_text_disable_only_material_dark = 2131099672;
        public final static int abc_primary_text_disable_only_material_light = 2131099673;
        public final static int abc_primary_text_material_dark = 2131099674;
        public final static int abc_primary_text_material_light = 2131099675;
        public final static int abc_search_url_text = 2131099676;
        public final static int abc_search_url_text_normal = 2131099677;
        public final static int abc_search_url_text_pressed = 2131099678;
        public final static int abc_search_url_text_selected = 2131099679;
        public final static int abc_secondary_text_material_dark = 2131099680;
        public final static int abc_secondary_text_material_light = 2131099681;
        public final static int abc_tint_btn_checkable = 2131099682;
        public final static int abc_tint_default = 2131099683;
        public final static int abc_tint_edittext = 2131099684;
        public final static int abc_tint_seek_thumb = 2131099685;
        public final static int abc_tint_spinner = 2131099686;
        public final static int abc_tint_switch_track = 2131099687;
        /**
         * Each _dark field is one below its _light partner (accent_material_dark 2131099688,
         * accent_material_light 2131099689), because "dark" sorts before "light". The pairs must
         * stay matched, or a theme would take the other variant's color.
         */
        public final static int accent_material_dark = 2131099688;
        public final static int accent_material_light = 2131099689;
        public final static int background_floating_material_dark = 2131099693;
        public final static int background_floating_material_light = 2131099694;
        public final static int background_material_dark = 2131099695;
        public final static int background_material_light = 2131099696;
        public final static int bright_foreground_disabled_material_dark = 2131099703;
        public final static int bright_foreground_disabled_material_light = 2131099704;
        public final static int bright_foreground_inverse_material_dark = 2131099705;
        public final static int bright_foreground_inverse_material_light = 2131099706;
        public final static int bright_foreground_material_dark = 2131099707;
        public final static int bright_foreground_material_light = 2131099708;
        public final static int button_material_dark = 2131099718;
        public final static int button_material_light = 2131099719;
        /**
         * correlation_color_red (2131099729) and correlation_color_yellow (2131099730) are
         * adjacent. The names that lie between them alphabetically have no resource in this table.
         */
        public final static int correlation_color_red = 2131099729;
        public final static int correlation_color_yellow = 2131099730;
        public final static int dim_foreground_disabled_material_dark = 2131099747;
        public final static int dim_foreground_disabled_material_light = 2131099748;
        public final static int dim_foreground_material_dark = 2131099749;
        public final static int dim_foreground_material_light = 2131099750;
        public final static int error_color_material_dark = 2131099751;
        public final static int error_color_material_light = 2131099752;
        public final static int foreground_material_dark = 2131099756;
        public final static int foreground_material_light = 2131099757;
        public final static int highlighted_text_material_dark = 2131099766;
        public final static int highlighted_text_material_light = 2131099767;
        public final static int material_blue_grey_800 = 2131099774;
        public final static int material_blue_grey_900 = 2131099775;
        public final static int material_blue_grey_950 = 2131099776;
        public final static int material_deep_teal_200 = 2131099777;
        public final static int material_deep_teal_500 = 2131099778;
        public final static int material_grey_100 = 2131099779;
        public final static int material_grey_300 = 2131099780;
        /**
         * The grey shades sort as text, not as numbers: material_grey_100 2131099779, _300
         * 2131099780, _50 2131099781, _600 2131099782. So _50 falls after _300, and its value is
         * in the right place even though it looks out of order.
         */
        public final static int material_grey_50 = 2131099781;
        public final static int material_grey_600 = 2131099782;
        public final static int material_grey_800 = 2131099783;
        public final static int material_grey_850 = 2131099784;
        public final static int material_grey_900 = 2131099785;
        public final static int notification_action_color_filter = 2131099813;
        public final static int notification_icon_bg_color = 2131099814;
        /**
         * pipe_color (2131099817) and pipe_color_selected (2131099818) are consecutive, since the
         * shorter name sorts first. Both must be updated together if either resource is renamed.
         */
        public final static int pipe_color = 2131099817;
        public final static int pipe_color_selected = 2131099818;
        public final static int primary_dark_material_dark = 2131099820;
        public final static int primary_dark_material_light = 2131099821;
        public final static int primary_material_dark = 2131099822;
        public final static int primary_material_light = 2131099823;
        public final static int primary_text_default_material_dark = 2131099824;
        public final static int primary_text_default_material_light = 2131099825;
        public final static int primary_text_disabled_material_dark = 2131099826;
        public final static int primary_text_disabled_material_light = 2131099827;
        public final static int ripple_material_dark = 2131099830;
        public final static int ripple_material_light = 2131099831;
        public final static int secondary_text_default_material_dark = 2131099832;
        public final static int secondary_text_default_material_light = 2131099833;
        public final static int secondary_text_disabled_material_dark = 2131099834;
        public final static int secondary_text_disabled_material_light = 2131099835;
        public final static int switch_thumb_disabled_material_dark = 2131099836;
        public final static int switch_thumb_disabled_material_light = 2131099837;
        public final static int switch_thumb_material_dark = 2131099838;
        public final static int switch_thumb_material_light = 2131099839;
        public final static int switch_thumb_normal_material_dark = 2131099840;
        public final static int switch_thumb_normal_material_light = 2131099841;
        /**
         * tooltip_background_dark (2131099843) and tooltip_background_light (2131099844) end the
         * listed colors. switch_thumb_normal_material_light is 2131099841, so id 2131099842
         * belongs to a color not mirrored here.
         */
        public final static int tooltip_background_dark = 2131099843;
        public final static int tooltip_background_light = 2131099844;
    }

}
