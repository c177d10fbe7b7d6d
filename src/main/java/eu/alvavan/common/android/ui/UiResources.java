/*
 * Groups this package's R resource ids into nested classes by resource type. Every field copies
 * the R field of the same name and type, so renaming or removing a resource breaks the build at
 * this class. The class holds only static fields and cannot be instantiated.
 */
package eu.alvavan.common.android.ui;

/**
 * Resource ids of this package under the names the screens use: each field is the R id of the same
 * name (one id space, filled in by aapt).
 */
public final class UiResources {

    /**
     * Holds R.anim ids; a new animation is reachable through this class only after a matching
     * field is added here.
     */
    public static final class AnimIds {
        public static final int marker_blink = R.anim.marker_blink;
    }

    /**
     * These are ids, not colors: a color value needs a lookup such as ContextCompat.getColor or
     * Resources.getColor.
     */
    public static final class ColorIds {
        public static final int colorAccent = R.color.colorAccent;
        public static final int colorPrimary = R.color.colorPrimary;
        public static final int dark_headline = R.color.dark_headline;
        public static final int gray_dark = R.color.gray_dark;
        public static final int white = R.color.white;
    }

    /**
     * Dimension ids; Resources.getDimensionPixelSize or getDimension turns one into pixels for the
     * current screen density.
     */
    public static final class DimenIds {
        public static final int map_list_child_margin = R.dimen.map_list_child_margin;
        public static final int map_list_grand_child_margin = R.dimen.map_list_grand_child_margin;
        public static final int pipe_drawing_controls_height = R.dimen.pipe_drawing_controls_height;
    }

    /**
     * R.drawable ids; each image or selector resource has its own field, so adding one needs a new
     * line here too.
     */
    public static final class DrawableIds {
        public static final int action_backward = R.drawable.action_backward;
        public static final int action_forward = R.drawable.action_forward;
        public static final int app_icon = R.drawable.app_icon;
        public static final int arrow_back = R.drawable.arrow_back;
        public static final int folder_close = R.drawable.folder_close;
        public static final int folder_open = R.drawable.folder_open;
        public static final int gps = R.drawable.gps;
        public static final int gps_active = R.drawable.gps_active;
        public static final int map = R.drawable.map;
        public static final int marker_red = R.drawable.marker_red;
        public static final int measurement_period = R.drawable.measurement_period;
        public static final int text_select_handle_left = R.drawable.text_select_handle_left;
        public static final int text_select_handle_right = R.drawable.text_select_handle_right;
        public static final int timer = R.drawable.timer;
        public static final int timer_minus_selector = R.drawable.timer_minus_selector;
        public static final int timer_plus_selector = R.drawable.timer_plus_selector;
        public static final int track_backward = R.drawable.track_backward;
        public static final int track_forward = R.drawable.track_forward;
    }

    /**
     * Shares its simple name with the androidx.annotation.IdRes annotation, so code that imports
     * both must qualify one of them.
     */
    public static final class IdRes {
        public static final int fl_details_content = R.id.fl_details_content;
    }

    /**
     * Also holds R.id values, like IdRes and UiIds; all three draw from the single R.id space, and
     * the split only groups names.
     */
    public static final class Ids {
        public static final int fl_measurement = R.id.fl_measurement;
    }

    /**
     * R.layout ids, passed to setContentView or a LayoutInflater.
     */
    public static final class LayoutIds {
        public static final int actionbar_meas_navi_layout = R.layout.actionbar_meas_navi_layout;
        public static final int activity_initialize_gear = R.layout.activity_initialize_gear;
        public static final int activity_measurement = R.layout.activity_measurement;
        public static final int activity_navigation_drawer = R.layout.activity_navigation_drawer;
        public static final int activity_pipe_wizard = R.layout.activity_pipe_wizard;
        public static final int activity_splashscreen = R.layout.activity_splashscreen;
        public static final int area_chooser_layout = R.layout.area_chooser_layout;
        public static final int contact_device_data_row = R.layout.contact_device_data_row;
        public static final int custom_layout_dialog = R.layout.custom_layout_dialog;
        public static final int dialog_about = R.layout.dialog_about;
        public static final int dialog_app_support = R.layout.dialog_app_support;
        public static final int dialog_licenses = R.layout.dialog_licenses;
        public static final int dialog_preference_container = R.layout.dialog_preference_container;
        public static final int dialog_share_device_set = R.layout.dialog_share_device_set;
        public static final int edit_dialog = R.layout.edit_dialog;
        public static final int exception_handler_activity = R.layout.exception_handler_activity;
        public static final int fragment_com_link_serial = R.layout.fragment_com_link_serial;
        public static final int fragment_com_link_setup = R.layout.fragment_com_link_setup;
        public static final int fragment_contact_device = R.layout.fragment_contact_device;
        public static final int fragment_correlation_filter = R.layout.fragment_correlation_filter;
        public static final int fragment_deployment_finished = R.layout.fragment_deployment_finished;
        public static final int fragment_expandablelist_download_mapfiles = R.layout.fragment_expandablelist_download_mapfiles;
        public static final int fragment_licence_agreement = R.layout.fragment_licence_agreement;
        public static final int fragment_map_container = R.layout.fragment_map_container;
        public static final int fragment_map_controls_gps = R.layout.fragment_map_controls_gps;
        public static final int fragment_new_measurement = R.layout.fragment_new_measurement;
        public static final int fragment_overnight_correlation = R.layout.fragment_overnight_correlation;
        public static final int fragment_quick_correlation = R.layout.fragment_quick_correlation;
        public static final int fragment_result_info = R.layout.fragment_result_info;
        public static final int fragment_status = R.layout.fragment_status;
        public static final int fragment_synchronization_info = R.layout.fragment_synchronization_info;
        public static final int list_download_file_element_layout = R.layout.list_download_file_element_layout;
        public static final int list_measurementperiod = R.layout.list_measurementperiod;
        public static final int listview_with_checkbox = R.layout.listview_with_checkbox;
        public static final int map_chooser_layout = R.layout.map_chooser_layout;
        public static final int minute_picker_pref_layout = R.layout.minute_picker_pref_layout;
        public static final int new_area_layout = R.layout.new_area_layout;
        public static final int new_pipedia_layout = R.layout.new_pipedia_layout;
        public static final int pipe_data_chooser = R.layout.pipe_data_chooser;
        public static final int share_dep_or_meas_dialog = R.layout.share_dep_or_meas_dialog;
        /**
         * These resolve to this package's R, not android.R.layout, despite the platform-like
         * names.
         */
        public static final int simple_spinner_dropdown_item = R.layout.simple_spinner_dropdown_item;
        public static final int simple_spinner_item = R.layout.simple_spinner_item;
        public static final int spinner_dropdown_item = R.layout.spinner_dropdown_item;
        public static final int time_picker_pref_layout = R.layout.time_picker_pref_layout;
    }

    /**
     * R.menu ids, inflated with a MenuInflater.
     */
    public static final class MenuIds {
        public static final int correlation_filter_menu = R.menu.correlation_filter_menu;
        public static final int fragment_new_measurement_menu = R.menu.fragment_new_measurement_menu;
    }

    /**
     * R.string ids; Context.getString resolves one to text in the current locale.
     */
    public static final class StringIds {
        public static final int AC = R.string.AC;
        public static final int Accept_Licence_Agreement = R.string.Accept_Licence_Agreement;
        public static final int Agreement_0 = R.string.Agreement_0;
        public static final int Agreement_1 = R.string.Agreement_1;
        public static final int Agreement_2 = R.string.Agreement_2;
        public static final int Agreement_2a = R.string.Agreement_2a;
        public static final int Agreement_2b = R.string.Agreement_2b;
        public static final int Agreement_2c = R.string.Agreement_2c;
        public static final int Agreement_3 = R.string.Agreement_3;
        public static final int Agreement_3a = R.string.Agreement_3a;
        public static final int Agreement_3b = R.string.Agreement_3b;
        public static final int Antenna = R.string.Antenna;
        public static final int App_Problem = R.string.App_Problem;
        public static final int Area_Name_Empty = R.string.Area_Name_Empty;
        public static final int Back_To_Menu = R.string.Back_To_Menu;
        public static final int Battery = R.string.Battery;
        public static final int Blue_Sensor = R.string.Blue_Sensor;
        public static final int CAST_IRON = R.string.CAST_IRON;
        public static final int CLOSED = R.string.CLOSED;
        public static final int COPPER = R.string.COPPER;
        public static final int Calculating_Result = R.string.Calculating_Result;
        public static final int Calculation_Failed_Due_To = R.string.Calculation_Failed_Due_To;
        public static final int Calculation_Finished = R.string.Calculation_Finished;
        public static final int Cancel = R.string.Cancel;
        public static final int Cannot_Delete_Online_Map = R.string.Cannot_Delete_Online_Map;
        public static final int Contact_Alpha = R.string.Contact_Alpha;
        public static final int Contact_Device = R.string.Contact_Device;
        public static final int Contact_Logger = R.string.Contact_Logger;
        public static final int Contact_Repeater = R.string.Contact_Repeater;
        public static final int Correlation_Filter = R.string.Correlation_Filter;
        public static final int Correlation_at = R.string.Correlation_at;
        public static final int Correlation_recording_stored = R.string.Correlation_recording_stored;
        public static final int DUCTILE_IRON = R.string.DUCTILE_IRON;
        public static final int DUCTILE_IRON_CL = R.string.DUCTILE_IRON_CL;
        public static final int Delete_Area = R.string.Delete_Area;
        public static final int Delete_Project = R.string.Delete_Project;
        public static final int Delete_area_measurements = R.string.Delete_area_measurements;
        public static final int Device = R.string.Device;
        public static final int Download_New_Maps = R.string.Download_New_Maps;
        public static final int Downloaded = R.string.Downloaded;
        public static final int Downloading_Map = R.string.Downloading_Map;
        public static final int Edit_Area = R.string.Edit_Area;
        public static final int Enable = R.string.Enable;
        public static final int Enable_Account_Settings = R.string.Enable_Account_Settings;
        public static final int Enter_diameter = R.string.Enter_diameter;
        public static final int Firmware = R.string.Firmware;
        public static final int GPS_Tracking_Not_Available = R.string.GPS_Tracking_Not_Available;
        public static final int GRP = R.string.GRP;
        public static final int HDPE = R.string.HDPE;
        public static final int Histograms_stored = R.string.Histograms_stored;
        public static final int Invalid_Device_Nr = R.string.Invalid_Device_Nr;
        public static final int Invalid_Pipe_Diameter = R.string.Invalid_Pipe_Diameter;
        public static final int Invalid_Pipe_Segment_Length = R.string.Invalid_Pipe_Segment_Length;
        public static final int Invalid_area_name = R.string.Invalid_area_name;
        public static final int Invalid_project_name = R.string.Invalid_project_name;
        public static final int Invalid_until_date = R.string.Invalid_until_date;
        public static final int LEAD = R.string.LEAD;
        public static final int MDPE = R.string.MDPE;
        public static final int Measurement_Completes_In = R.string.Measurement_Completes_In;
        public static final int Measurement_Finished = R.string.Measurement_Finished;
        public static final int Measurements = R.string.Measurements;
        public static final int New_Area = R.string.New_Area;
        public static final int Next = R.string.Next;
        public static final int No = R.string.No;
        public static final int No_measurements_to_calculate = R.string.No_measurements_to_calculate;
        public static final int Noise_Level_Meas = R.string.Noise_Level_Meas;
        public static final int Not_Available = R.string.Not_Available;
        public static final int OK = R.string.OK;
        public static final int OPEN = R.string.OPEN;
        public static final int Online = R.string.Online;
        public static final int Other = R.string.Other;
        public static final int Overnight = R.string.Overnight;
        public static final int PCCP = R.string.PCCP;
        public static final int PE_AL_PE = R.string.PE_AL_PE;
        public static final int Pipe_Wizard = R.string.Pipe_Wizard;
        public static final int Problem_Report_Path = R.string.Problem_Report_Path;
        public static final int Program_Loggers = R.string.Program_Loggers;
        public static final int Project_Name_Empty = R.string.Project_Name_Empty;
        public static final int Quick = R.string.Quick;
        public static final int Radio_Active = R.string.Radio_Active;
        public static final int Radio_signal = R.string.Radio_signal;
        public static final int Red_Sensor = R.string.Red_Sensor;
        public static final int STEEL = R.string.STEEL;
        public static final int STEEL_CL = R.string.STEEL_CL;
        public static final int Searching_alpha = R.string.Searching_alpha;
        public static final int Searching_logger = R.string.Searching_logger;
        public static final int Searching_repeater = R.string.Searching_repeater;
        public static final int Share_Measurements_Area = R.string.Share_Measurements_Area;
        public static final int Share_Measurements_Project = R.string.Share_Measurements_Project;
        public static final int Start_Measurement = R.string.Start_Measurement;
        public static final int Start_at = R.string.Start_at;
        public static final int Start_in = R.string.Start_in;
        public static final int Tap_Again_Exit = R.string.Tap_Again_Exit;
        public static final int Temperature = R.string.Temperature;
        public static final int Time = R.string.Time;
        public static final int UPVC = R.string.UPVC;
        public static final int Yes = R.string.Yes;
        public static final int days = R.string.days;
        public static final int from = R.string.from;
        public static final int logger_positions = R.string.logger_positions;
        public static final int measurement_period = R.string.measurement_period;
        public static final int measurement_periods = R.string.measurement_periods;
        public static final int middle_between = R.string.middle_between;
        public static final int not_found = R.string.not_found;
        public static final int outside_radio_window = R.string.outside_radio_window;
        public static final int selected = R.string.selected;
        public static final int show_result = R.string.show_result;
        public static final int until = R.string.until;
    }

    public static final class StyleIds {
        /**
         * The R.style field of this AppCompat theme name exists only because the style is defined
         * in, or merged into, this package's resources.
         */
        public static final int Theme_AppCompat_Light_Dialog_Alert = R.style.Theme_AppCompat_Light_Dialog_Alert;
        public static final int widget_nr_text = R.style.widget_nr_text;
    }

    /**
     * View ids from R.id, looked up with findViewById after the layout that declares them has been
     * inflated.
     */
    public static final class UiIds {
        public static final int about_headline = R.id.about_headline;
        public static final int about_ok = R.id.about_ok;
        public static final int about_third_party = R.id.about_third_party;
        public static final int areaList = R.id.areaList;
        public static final int bAbout = R.id.bAbout;
        public static final int bAdditionalHelp = R.id.bAdditionalHelp;
        public static final int bCalcFinished = R.id.bCalcFinished;
        public static final int bCheckAgreement = R.id.bCheckAgreement;
        public static final int bContactDevice = R.id.bContactDevice;
        public static final int bEnableGpsTracking = R.id.bEnableGpsTracking;
        public static final int bImportDb = R.id.bImportDb;
        public static final int bOpenBluetoothSettings = R.id.bOpenBluetoothSettings;
        public static final int bOpenBluetoothSettings2 = R.id.bOpenBluetoothSettings2;
        public static final int bProgramLoggers = R.id.bProgramLoggers;
        public static final int bSaveComLinkData = R.id.bSaveComLinkData;
        public static final int bSaveDb = R.id.bSaveDb;
        public static final int bSearchComLink = R.id.bSearchComLink;
        public static final int bSendDb = R.id.bSendDb;
        public static final int bSendProblemReport = R.id.bSendProblemReport;
        public static final int bShareDS = R.id.bShareDS;
        public static final int bStartSync = R.id.bStartSync;
        public static final int btMapDelete = R.id.btMapDelete;
        public static final int btMapSelect = R.id.btMapSelect;
        public static final int btOk = R.id.btOk;
        public static final int bt_dialog_cancel = R.id.bt_dialog_cancel;
        public static final int bt_dialog_ok = R.id.bt_dialog_ok;
        public static final int btn_ok = R.id.btn_ok;
        public static final int cancelBtn = R.id.cancelBtn;
        public static final int cbAgreementAccepted = R.id.cbAgreementAccepted;
        public static final int cbSelectItem = R.id.cbSelectItem;
        public static final int cbShareAreas = R.id.cbShareAreas;
        public static final int chart_container = R.id.chart_container;
        public static final int collection_process = R.id.collection_process;
        public static final int customBody = R.id.customBody;
        public static final int deleteAreaBtn = R.id.deleteAreaBtn;
        public static final int drawerLayout = R.id.drawerLayout;
        public static final int editAreaBtn = R.id.editAreaBtn;
        public static final int editAreaName = R.id.editAreaName;
        public static final int editFromButton = R.id.editFromButton;
        public static final int editUntilButton = R.id.editUntilButton;
        public static final int etComLinkSerial = R.id.etComLinkSerial;
        public static final int etCompanyName = R.id.etCompanyName;
        public static final int etContactDevice = R.id.etContactDevice;
        public static final int etNewDia = R.id.etNewDia;
        public static final int etPipeLength = R.id.etPipeLength;
        public static final int etVelocity = R.id.etVelocity;
        public static final int filterdata_container = R.id.filterdata_container;
        public static final int flContent = R.id.flContent;
        public static final int fromText = R.id.fromText;
        public static final int headerImage = R.id.headerImage;
        public static final int ibCorrelationSettings = R.id.ibCorrelationSettings;
        public static final int ibZoomIn = R.id.ibZoomIn;
        public static final int ibZoomOut = R.id.ibZoomOut;
        public static final int initialize_gear_container = R.id.initialize_gear_container;
        public static final int ivCalcFailed = R.id.ivCalcFailed;
        public static final int ivCalcSuccess = R.id.ivCalcSuccess;
        public static final int ivCustomBody_1 = R.id.ivCustomBody_1;
        public static final int ivCustomBody_2 = R.id.ivCustomBody_2;
        public static final int ivCustomBody_3 = R.id.ivCustomBody_3;
        public static final int ivCustomBody_4 = R.id.ivCustomBody_4;
        public static final int ivDeploymentFinished = R.id.ivDeploymentFinished;
        public static final int ivDownloadFileImage = R.id.ivDownloadFileImage;
        public static final int ivMapCenterGps = R.id.ivMapCenterGps;
        public static final int ivNavigationBackward = R.id.ivNavigationBackward;
        public static final int ivNavigationForward = R.id.ivNavigationForward;
        public static final int ivSplash = R.id.ivSplash;
        public static final int ivTutorial = R.id.ivTutorial;
        public static final int llVelocity = R.id.llVelocity;
        public static final int lvContactDevice = R.id.lvContactDevice;
        public static final int lvDeviceSets = R.id.lvDeviceSets;
        public static final int lvExpandableMapfiles = R.id.lvExpandableMapfiles;
        public static final int lv_meas_navi_id = R.id.lv_meas_navi_id;
        public static final int mapList = R.id.mapList;
        public static final int mapview_container = R.id.mapview_container;
        public static final int measPeriodImage = R.id.measPeriodImage;
        public static final int nameText = R.id.nameText;
        public static final int navigationView = R.id.navigationView;
        public static final int newAreaBtn = R.id.newAreaBtn;
        public static final int okBtn = R.id.okBtn;
        public static final int pbCalcProgress = R.id.pbCalcProgress;
        public static final int pbRecordingProgress = R.id.pbRecordingProgress;
        public static final int pipewizard_fragment_container = R.id.pipewizard_fragment_container;
        public static final int pipewizard_map_container = R.id.pipewizard_map_container;
        public static final int rlCalcFinished = R.id.rlCalcFinished;
        public static final int rlPairCommlink = R.id.rlPairCommlink;
        public static final int rlPairingFailed = R.id.rlPairingFailed;
        public static final int rlPairingSuccess = R.id.rlPairingSuccess;
        public static final int rlTryPairing = R.id.rlTryPairing;
        public static final int save_menu_item = R.id.save_menu_item;
        public static final int save_menu_item2 = R.id.save_menu_item2;
        public static final int share_button = R.id.share_button;
        public static final int spPipeDiameterMixed = R.id.spPipeDiameterMixed;
        public static final int spPipeMaterialMixed = R.id.spPipeMaterialMixed;
        public static final int spectrum_container = R.id.spectrum_container;
        public static final int statusTextView = R.id.statusTextView;
        public static final int tabLayout = R.id.tabLayout;
        public static final int timerSettingOvernight = R.id.timerSettingOvernight;
        public static final int timerSettingQuick = R.id.timerSettingQuick;
        public static final int toolbar = R.id.toolbar;
        public static final int tour_btn_main = R.id.tour_btn_main;
        public static final int tour_btn_secondary = R.id.tour_btn_secondary;
        public static final int tutorial_content_icon = R.id.tutorial_content_icon;
        public static final int tutorial_content_progress = R.id.tutorial_content_progress;
        public static final int tutorial_content_text = R.id.tutorial_content_text;
        public static final int tutorial_headline = R.id.tutorial_headline;
        public static final int tvAreaItem = R.id.tvAreaItem;
        public static final int tvCalcStatus = R.id.tvCalcStatus;
        public static final int tvComLinkSerialNo = R.id.tvComLinkSerialNo;
        public static final int tvCustomBody_1 = R.id.tvCustomBody_1;
        public static final int tvCustomBody_2 = R.id.tvCustomBody_2;
        public static final int tvDataKey = R.id.tvDataKey;
        public static final int tvDataValue = R.id.tvDataValue;
        public static final int tvDateItem = R.id.tvDateItem;
        public static final int tvDeploymentFinishedHeadline = R.id.tvDeploymentFinishedHeadline;
        public static final int tvDiamUnit = R.id.tvDiamUnit;
        public static final int tvDownloadFileInfo = R.id.tvDownloadFileInfo;
        public static final int tvDownloadFileLabel = R.id.tvDownloadFileLabel;
        public static final int tvDownloadFileServerInfo = R.id.tvDownloadFileServerInfo;
        public static final int tvDownloadFileSizeInfo = R.id.tvDownloadFileSizeInfo;
        public static final int tvLicenseContent = R.id.tvLicenseContent;
        public static final int tvMeasPeriodBottomLeft = R.id.tvMeasPeriodBottomLeft;
        public static final int tvMeasPeriodBottomRight = R.id.tvMeasPeriodBottomRight;
        public static final int tvMeasPeriodTopLeft = R.id.tvMeasPeriodTopLeft;
        public static final int tvMeasPeriodTopRight = R.id.tvMeasPeriodTopRight;
        public static final int tvNewDia = R.id.tvNewDia;
        public static final int tvPCalcProgress = R.id.tvPCalcProgress;
        public static final int tvSelectItem = R.id.tvSelectItem;
        public static final int tvShareMeasurementHeadline = R.id.tvShareMeasurementHeadline;
        public static final int tvSpinner = R.id.tvSpinner;
        public static final int tvSyncInfoTitle = R.id.tvSyncInfoTitle;
        public static final int tvUnit = R.id.tvUnit;
        public static final int tvVelocityUnit = R.id.tvVelocityUnit;
        public static final int tv_problem = R.id.tv_problem;
        public static final int tv_timer2 = R.id.tv_timer2;
        public static final int tv_timer2_status = R.id.tv_timer2_status;
        public static final int untilText = R.id.untilText;
        public static final int viewpager = R.id.viewpager;
    }

    private UiResources() {
    }
}
