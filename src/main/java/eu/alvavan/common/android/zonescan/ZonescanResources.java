/*
 * Copies resource ids into final int fields, grouped by resource type into static nested holder
 * classes, so that screens can write, for example, ZonescanResources.StringIds.Leak_Score. R is
 * used without an import, so it is the R class of this package, a different class from the
 * eu.alvavan.common.android.ui.R that the upload and settings classes import. A resource that is
 * renamed or removed breaks compilation here. Beyond these ids there is no state.
 */
package eu.alvavan.common.android.zonescan;

/**
 * Resource ids of this package under the names the screens use: each field is the R id of the same
 * name (one id space, filled in by aapt).
 */
public final class ZonescanResources {

    /**
     * Array resources from R.array, the kind that Resources methods such as getStringArray or
     * getIntArray take, depending on how the array is declared.
     */
    public static final class ArrayIds {
        /**
         * The only array id here; another array needs its own field named exactly as its R.array
         * entry.
         */
        public static final int corrSignalTypes = R.array.corrSignalTypes;
    }

    /**
     * Drawable ids from R.drawable, the kind that ImageView.setImageResource or
     * Resources.getDrawable take; each field name is copied exactly from its R entry.
     */
    public static final class DrawableIds {
        /**
         * Each of the four fields reads a different drawable, so their values differ.
         */
        public static final int dot_blue_lrg = R.drawable.dot_blue_lrg;
        public static final int dot_grey_lrg = R.drawable.dot_grey_lrg;
        public static final int dot_purple_lrg = R.drawable.dot_purple_lrg;
        public static final int dot_purple_med = R.drawable.dot_purple_med;
    }

    /**
     * Ids from R.id, the one id type that Android uses both for view ids in layouts and for menu
     * item ids, so these serve findViewById as well as checks against MenuItem.getItemId(). Fields
     * are sorted by plain character order: capitals before underscore before lower case. For
     * example, addToLoggerSetLayout comes before add_editText, and tvUntil before tv_timer before
     * tvfrom. New fields fit into that order.
     */
    public static final class IdRes {
        /**
         * Under that order, the names starting with a capital come first, ahead of every
         * lower-case name.
         */
        public static final int Clear_PipeSegments_between = R.id.Clear_PipeSegments_between;
        public static final int Select = R.id.Select;
        public static final int Select_Correlation_with = R.id.Select_Correlation_with;
        public static final int addToLoggerSetCheckBox = R.id.addToLoggerSetCheckBox;
        public static final int addToLoggerSetLayout = R.id.addToLoggerSetLayout;
        public static final int add_editText = R.id.add_editText;
        public static final int add_label = R.id.add_label;
        public static final int add_untilLoggerNoCheckBox = R.id.add_untilLoggerNoCheckBox;
        public static final int add_untilLoggerNoEdit = R.id.add_untilLoggerNoEdit;
        public static final int areas = R.id.areas;
        /**
         * bScanLogger and btScanLogger, like scanBtn further down, are separate ids; each field
         * reads only the id of its exact name.
         */
        public static final int bScanLogger = R.id.bScanLogger;
        public static final int bSelectTime = R.id.bSelectTime;
        public static final int btAddLogger = R.id.btAddLogger;
        public static final int btCorrFilter = R.id.btCorrFilter;
        public static final int btDeleteLoggerSet = R.id.btDeleteLoggerSet;
        public static final int btDeployLoggers = R.id.btDeployLoggers;
        public static final int btEditLoggerSet = R.id.btEditLoggerSet;
        public static final int btManualCorr = R.id.btManualCorr;
        public static final int btNewLoggerSet = R.id.btNewLoggerSet;
        public static final int btPipeWizard = R.id.btPipeWizard;
        public static final int btReprogramLoggers = R.id.btReprogramLoggers;
        public static final int btScanLogger = R.id.btScanLogger;
        public static final int btShare = R.id.btShare;
        public static final int cancelBtn = R.id.cancelBtn;
        public static final int cbDeployments = R.id.cbDeployments;
        public static final int cbHiScan = R.id.cbHiScan;
        public static final int cbIncludeAreas = R.id.cbIncludeAreas;
        public static final int cbLeakScore = R.id.cbLeakScore;
        public static final int cbMinNoiseLevel = R.id.cbMinNoiseLevel;
        public static final int cbShareAreas = R.id.cbShareAreas;
        public static final int cbUseCamera = R.id.cbUseCamera;
        public static final int connect_link_button = R.id.connect_link_button;
        public static final int connect_link_explanation_text = R.id.connect_link_explanation_text;
        public static final int connect_link_status_text = R.id.connect_link_status_text;
        public static final int contactlogger = R.id.contactlogger;
        public static final int correlationList = R.id.correlationList;
        public static final int deleteProjectBtn = R.id.deleteProjectBtn;
        public static final int download_map = R.id.download_map;
        public static final int download_sample = R.id.download_sample;
        /**
         * editFromButton, editUntilButton, fromText and untilText match the names of the ids
         * UploadMeasurementsDialog looks up, but that dialog reads them from
         * eu.alvavan.common.android.ui.R, not from these fields.
         */
        public static final int editFromButton = R.id.editFromButton;
        public static final int editLoggerNoView = R.id.editLoggerNoView;
        public static final int editLoggerSetButton = R.id.editLoggerSetButton;
        public static final int editProjectBtn = R.id.editProjectBtn;
        public static final int editUntilButton = R.id.editUntilButton;
        public static final int emailDeployments = R.id.emailDeployments;
        public static final int emailMeasurementsCSV = R.id.emailMeasurementsCSV;
        public static final int emailScreenshot = R.id.emailScreenshot;
        public static final int firmware_update_status_text = R.id.firmware_update_status_text;
        public static final int flTimer = R.id.flTimer;
        public static final int fromText = R.id.fromText;
        public static final int help = R.id.help;
        public static final int ibFinished = R.id.ibFinished;
        public static final int ibSelectArea = R.id.ibSelectArea;
        public static final int ibSelectLoggerSet = R.id.ibSelectLoggerSet;
        public static final int icon = R.id.icon;
        /**
         * im_export is an R.id value; the menu resource with a related name is
         * MenuRes.im_export_menu, which reads R.menu.
         */
        public static final int im_export = R.id.im_export;
        public static final int ivFrom = R.id.ivFrom;
        public static final int ivMapCenter = R.id.ivMapCenter;
        public static final int ivUntil = R.id.ivUntil;
        public static final int leakScoreHeader = R.id.leakScoreHeader;
        public static final int leakScoreText = R.id.leakScoreText;
        public static final int link_info_text = R.id.link_info_text;
        public static final int loggerNoText = R.id.loggerNoText;
        public static final int loggersets = R.id.loggersets;
        public static final int lvDeviceInfo = R.id.lvDeviceInfo;
        public static final int lvLoggers = R.id.lvLoggers;
        public static final int lvSelectLoggers = R.id.lvSelectLoggers;
        public static final int mapFrame = R.id.mapFrame;
        /**
         * map_menu, recalculate_menu and upload_menu are R.id values. MenuRes holds R.menu values
         * under the same names, and the two kinds cannot stand in for each other when a menu
         * resource or a view or item id is expected.
         */
        public static final int map_menu = R.id.map_menu;
        public static final int map_selection = R.id.map_selection;
        public static final int move_device = R.id.move_device;
        public static final int nameText = R.id.nameText;
        public static final int navigate_to = R.id.navigate_to;
        public static final int newProjectBtn = R.id.newProjectBtn;
        public static final int nextBtn = R.id.nextBtn;
        public static final int okBtn = R.id.okBtn;
        public static final int operatingTypeDetails = R.id.operatingTypeDetails;
        public static final int operatingTypeSpinner = R.id.operatingTypeSpinner;
        public static final int play_sound = R.id.play_sound;
        public static final int prevBtn = R.id.prevBtn;
        public static final int projectList = R.id.projectList;
        public static final int projects = R.id.projects;
        public static final int recalculate_meas_periods = R.id.recalculate_meas_periods;
        public static final int recalculate_measurements = R.id.recalculate_measurements;
        public static final int recalculate_menu = R.id.recalculate_menu;
        public static final int scanBtn = R.id.scanBtn;
        public static final int settings = R.id.settings;
        public static final int share_devicesets = R.id.share_devicesets;
        public static final int share_measurements = R.id.share_measurements;
        public static final int show_device_numbers_map = R.id.show_device_numbers_map;
        public static final int start_button = R.id.start_button;
        public static final int summary = R.id.summary;
        public static final int switchWidget = R.id.switchWidget;
        /**
         * This field reads R.id; StringIds.There_are_multiple_correlations reads R.string. The two
         * names differ only in the case of the first letter, which Java treats as different names.
         */
        public static final int there_are_multiple_correlations = R.id.there_are_multiple_correlations;
        public static final int timeHeader = R.id.timeHeader;
        public static final int title = R.id.title;
        public static final int titleText = R.id.titleText;
        public static final int tvCalMeasurementHeadline = R.id.tvCalMeasurementHeadline;
        public static final int tvDataKey = R.id.tvDataKey;
        public static final int tvDataValue = R.id.tvDataValue;
        public static final int tvEmailMeasurementHeadline = R.id.tvEmailMeasurementHeadline;
        public static final int tvUntil = R.id.tvUntil;
        /**
         * tv_timer and tvUntil sort by character codes, not alphabetically ignoring case.
         */
        public static final int tv_timer = R.id.tv_timer;
        public static final int tvfrom = R.id.tvfrom;
        public static final int untilText = R.id.untilText;
        public static final int update_link_button = R.id.update_link_button;
        public static final int upload_menu = R.id.upload_menu;
        public static final int viewPager = R.id.viewPager;
    }

    /**
     * Layout ids from R.layout, the kind that LayoutInflater.inflate and Activity.setContentView
     * take. The upload_measurements_dialog layout inflated by UploadMeasurementsDialog comes from
     * eu.alvavan.common.android.ui.R and has no field here.
     */
    public static final class LayoutIds {
        public static final int contact_device_data_row = R.layout.contact_device_data_row;
        public static final int correlation_chooser_dialog = R.layout.correlation_chooser_dialog;
        public static final int dialog_calculate_measurements = R.layout.dialog_calculate_measurements;
        public static final int dialog_email_measurements = R.layout.dialog_email_measurements;
        public static final int fragment_add_loggers = R.layout.fragment_add_loggers;
        public static final int fragment_device_info = R.layout.fragment_device_info;
        public static final int fragment_map_controls_scan = R.layout.fragment_map_controls_scan;
        public static final int fragment_retry_communication = R.layout.fragment_retry_communication;
        public static final int fragment_select_loggers = R.layout.fragment_select_loggers;
        public static final int link_firmware_update = R.layout.link_firmware_update;
        public static final int logger_details_layout = R.layout.logger_details_layout;
        public static final int logger_nr_dialog = R.layout.logger_nr_dialog;
        public static final int logger_table_layout = R.layout.logger_table_layout;
        public static final int loggerset_chooser_layout = R.layout.loggerset_chooser_layout;
        public static final int new_loggerset_layout = R.layout.new_loggerset_layout;
        public static final int new_project_layout = R.layout.new_project_layout;
        /**
         * Sorted with the rest, so preference_header_switch_item comes after new_project_layout
         * and before project_chooser_layout.
         */
        public static final int preference_header_switch_item = R.layout.preference_header_switch_item;
        public static final int project_chooser_layout = R.layout.project_chooser_layout;
    }

    /**
     * Menu resource ids from R.menu, the kind that MenuInflater.inflate takes, in the same way as
     * MenuRes.
     */
    public static final class MenuIds {
        public static final int fragment_select_loggers_menu = R.menu.fragment_select_loggers_menu;
        /**
         * map_context_menu is also in MenuRes; both fields read R.menu.map_context_menu, so they
         * always hold the same value and either may be used.
         */
        public static final int map_context_menu = R.menu.map_context_menu;
    }

    /**
     * A second holder of R.menu ids. Its names overlap with R.id names in IdRes, while its own
     * fields always point to menu resources.
     */
    public static final class MenuRes {
        public static final int im_export_menu = R.menu.im_export_menu;
        public static final int map_context_menu = R.menu.map_context_menu;
        public static final int map_menu = R.menu.map_menu;
        public static final int recalculate_menu = R.menu.recalculate_menu;
        public static final int upload_menu = R.menu.upload_menu;
        /**
         * zs_map_context_menu is a separate menu resource from map_context_menu, so the two fields
         * need not be equal.
         */
        public static final int zs_map_context_menu = R.menu.zs_map_context_menu;
    }

    /**
     * String ids from R.string, the kind that Context.getString and Resources.getString take; the
     * detail chart pages pass them to Fragment.getString for their series titles. Sorted in the
     * same character order as IdRes, so every name starting with a capital comes before
     * add_to_Logger_Set and the other lower-case names at the end.
     */
    public static final class StringIds {
        public static final int Add = R.string.Add;
        public static final int Area_Not_Selected = R.string.Area_Not_Selected;
        public static final int Battery = R.string.Battery;
        public static final int Cancel = R.string.Cancel;
        public static final int Cannot_Add_More = R.string.Cannot_Add_More;
        public static final int Collect_Loggers = R.string.Collect_Loggers;
        public static final int Comment = R.string.Comment;
        public static final int Corr_Block_Duration = R.string.Corr_Block_Duration;
        public static final int Corr_Block_Pause = R.string.Corr_Block_Pause;
        public static final int Correlation = R.string.Correlation;
        public static final int Correlation_Settings = R.string.Correlation_Settings;
        /**
         * SpectrumFragment uses this as the title of its series.
         */
        public static final int Cross_spectrum = R.string.Cross_spectrum;
        public static final int Current_firmware = R.string.Current_firmware;
        public static final int Database_storage_quality = R.string.Database_storage_quality;
        public static final int Delete_LoggerSet = R.string.Delete_LoggerSet;
        public static final int Delete_Project = R.string.Delete_Project;
        public static final int Delete_project_measurements = R.string.Delete_project_measurements;
        public static final int Delete_sample_project = R.string.Delete_sample_project;
        public static final int Deploy_Loggers = R.string.Deploy_Loggers;
        public static final int Deployed = R.string.Deployed;
        public static final int Deployed_loggers_for_Drive_By = R.string.Deployed_loggers_for_Drive_By;
        public static final int Deployed_loggers_not_reached = R.string.Deployed_loggers_not_reached;
        public static final int Details = R.string.Details;
        public static final int Download_New_Maps = R.string.Download_New_Maps;
        public static final int Downloading_Map = R.string.Downloading_Map;
        public static final int Drive_By = R.string.Drive_By;
        public static final int Edit_Logger_Set = R.string.Edit_Logger_Set;
        public static final int Edit_Project = R.string.Edit_Project;
        public static final int Email_Measurements_CSV = R.string.Email_Measurements_CSV;
        public static final int Enter_Logger_Nr = R.string.Enter_Logger_Nr;
        public static final int Enter_Logger_Nr_Prod = R.string.Enter_Logger_Nr_Prod;
        public static final int Finish = R.string.Finish;
        public static final int Firmware = R.string.Firmware;
        public static final int Firmware_Update = R.string.Firmware_Update;
        public static final int Firmware_update_successful = R.string.Firmware_update_successful;
        public static final int Hide_device_numbers = R.string.Hide_device_numbers;
        public static final int History = R.string.History;
        public static final int Import_KML = R.string.Import_KML;
        public static final int Import_Logger_Sets = R.string.Import_Logger_Sets;
        public static final int Invalid_Logger_Nr = R.string.Invalid_Logger_Nr;
        public static final int Invalid_project_name = R.string.Invalid_project_name;
        /**
         * LeakScoreHistoryFragment uses this as the title of its series.
         */
        public static final int Leak_Score = R.string.Leak_Score;
        public static final int Lift_and_Shift = R.string.Lift_and_Shift;
        public static final int Logger_Set = R.string.Logger_Set;
        public static final int Logger_already_added = R.string.Logger_already_added;
        public static final int Logger_setname_empty = R.string.Logger_setname_empty;
        public static final int Logger_setname_exists = R.string.Logger_setname_exists;
        public static final int Loggers = R.string.Loggers;
        public static final int Measurement = R.string.Measurement;
        public static final int New_LoggerSet = R.string.New_LoggerSet;
        public static final int New_Loggers = R.string.New_Loggers;
        public static final int New_Project = R.string.New_Project;
        public static final int No_Pipe_Segments_between_loggers = R.string.No_Pipe_Segments_between_loggers;
        /**
         * NoiseHistogramFragment uses this as the title of its series.
         */
        public static final int Noise_Histogram = R.string.Noise_Histogram;
        public static final int Not_Available = R.string.Not_Available;
        public static final int OK = R.string.OK;
        public static final int Pipe_Data = R.string.Pipe_Data;
        public static final int Position = R.string.Position;
        public static final int Program_Loggers = R.string.Program_Loggers;
        public static final int Programmed = R.string.Programmed;
        public static final int Programming = R.string.Programming;
        public static final int Programming_complete = R.string.Programming_complete;
        public static final int Quality = R.string.Quality;
        public static final int Radio_Active = R.string.Radio_Active;
        public static final int Read_Loggers = R.string.Read_Loggers;
        public static final int Recalculate_Measurements_Area = R.string.Recalculate_Measurements_Area;
        public static final int Recalculate_Measurements_Project = R.string.Recalculate_Measurements_Project;
        public static final int Receive_Measurements = R.string.Receive_Measurements;
        public static final int Reduced_batt_life = R.string.Reduced_batt_life;
        public static final int Results = R.string.Results;
        public static final int Retry_loggers = R.string.Retry_loggers;
        public static final int Searching_Link = R.string.Searching_Link;
        public static final int Second_Logger_Number = R.string.Second_Logger_Number;
        public static final int Select_Add = R.string.Select_Add;
        public static final int Select_Correlation = R.string.Select_Correlation;
        public static final int Select_Logger = R.string.Select_Logger;
        public static final int Select_loggers_to_sync = R.string.Select_loggers_to_sync;
        public static final int Settings = R.string.Settings;
        public static final int Should_be_same = R.string.Should_be_same;
        public static final int Show_correlations_quality_red = R.string.Show_correlations_quality_red;
        public static final int Show_correlations_quality_yellow = R.string.Show_correlations_quality_yellow;
        public static final int Show_device_numbers = R.string.Show_device_numbers;
        /**
         * NoiseSpectrumFragment uses this as the title of its series; it reads a different
         * R.string entry from Cross_spectrum.
         */
        public static final int Spectrum = R.string.Spectrum;
        public static final int Start_at = R.string.Start_at;
        public static final int Start_in = R.string.Start_in;
        public static final int Status = R.string.Status;
        public static final int Switched_off = R.string.Switched_off;
        public static final int Sync_Settings = R.string.Sync_Settings;
        public static final int Tap_on_other_location = R.string.Tap_on_other_location;
        public static final int Tap_on_second_logger = R.string.Tap_on_second_logger;
        public static final int Temperature = R.string.Temperature;
        /**
         * Reads R.string, while IdRes.there_are_multiple_correlations reads R.id; the names differ
         * only in the case of the first letter.
         */
        public static final int There_are_multiple_correlations = R.string.There_are_multiple_correlations;
        public static final int Tutorial_DriveBy_Project = R.string.Tutorial_DriveBy_Project;
        public static final int Tutorial_Lift_Shift_Project = R.string.Tutorial_Lift_Shift_Project;
        public static final int Unreached = R.string.Unreached;
        public static final int Update_file = R.string.Update_file;
        public static final int Waking_up = R.string.Waking_up;
        public static final int add_to_Logger_Set = R.string.add_to_Logger_Set;
        public static final int block = R.string.block;
        public static final int blocks = R.string.blocks;
        /**
         * for_ keeps the trailing underscore of its R name; a plain for is a Java keyword and
         * could not be a field name.
         */
        public static final int for_ = R.string.for_;
        public static final int found = R.string.found;
        /**
         * from and until match the names UploadMeasurementsDialog reads as R.string.from and
         * R.string.until, but that dialog takes them from eu.alvavan.common.android.ui.R.
         */
        public static final int from = R.string.from;
        public static final int min = R.string.min;
        public static final int not_found = R.string.not_found;
        public static final int until = R.string.until;
    }

    /**
     * Xml resource ids from R.xml, the type of value that BaseSettingsFragment.getPreferencesRes
     * returns for addPreferencesFromResource. AccountSettingsActivity loads its
     * account_settings_pref from eu.alvavan.common.android.ui.R, not from here.
     */
    public static final class XmlIds {
        public static final int app_preferences = R.xml.app_preferences;
        public static final int app_settings_header = R.xml.app_settings_header;
        public static final int calc_correlation_pref = R.xml.calc_correlation_pref;
        public static final int calc_leak_score_pref = R.xml.calc_leak_score_pref;
        public static final int hs_sync_correlation_pref = R.xml.hs_sync_correlation_pref;
        public static final int sync_correlation_pref = R.xml.sync_correlation_pref;
        public static final int sync_noise_measurements_pref = R.xml.sync_noise_measurements_pref;
        public static final int sync_radioactive_pref = R.xml.sync_radioactive_pref;
        public static final int zs_general_pref = R.xml.zs_general_pref;
    }

    /**
     * Private and empty, so no ZonescanResources instance can be made outside this class;
     * everything else here lives in the static nested holders.
     */
    private ZonescanResources() {
    }
}
