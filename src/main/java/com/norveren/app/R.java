package com.norveren.app;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int cardLogin = 2131230848;
        public static int imgLogo = 2131230977;
        public static int tvTitle = 2131231316;
        public static int tvSubtitle = 2131231315;
        public static int etServerUrl = 2131230935;
        public static int etUsername = 2131230936;
        public static int etPassword = 2131230934;
        public static int btnLogin = 2131230822;
        public static int progressBar = 2131231132;
        public static int tvError = 2131231263;
        public static int topBar = 2131231250;

        public static int cardStatus = 2131230851;
        public static int viewStatusDot = 2131231324;
        public static int tvStatusTitle = 2131231314;
        public static int tvStatusSub = 2131231313;
        public static int btnLogout = 2131230823;

        public static int tvBadge = 2131231261;
        public static int rvNotifications = 2131231149;
        public static int emptyView = 2131230929;
        public static int tvItemTitle = 2131231295;
        public static int tvItemMessage = 2131231293;
        public static int tvItemTime = 2131231294;

        public static int pbCameraLoading = 2131231123;
        public static int btnCameraReload = 2131230818;

        public static int layoutTelemetryHud = 2131230999;
        public static int tvHudTime = 2131231291;
        public static int tvHudBattery = 2131231279;
        public static int tvHudSrv147 = 2131231286;
        public static int tvHudSrv165 = 2131231287;
        public static int tvHudSrv72 = 2131231288;
        public static int tvHudSrv79 = 2131231289;
        public static int tvHudNet72 = 2131231283;
        public static int tvHudNetBe230 = 2131231284;
        public static int tvHudPv = 2131231285;
        public static int tvHudInverter = 2131231282;
        public static int tvHudEv = 2131231281;
        public static int tvHudClimate = 2131231280;
        public static int tvHudTemp = 2131231290;
        public static int tvHudWifi = 2131231292;

        // Multi-Camera Floating System Ids
        public static int rootFloatingView = 2131231144;
        public static int layoutFloatingHeader = 2131230993;
        public static int tvFloatingCamName = 2131231265;
        public static int btnFloatingSettings = 2131230821;
        public static int btnFloatingMove = 2131230820;
        public static int btnFloatingClose = 2131230819;
        public static int btnPosTopLeft = 2131230831;
        public static int btnPosTopRight = 2131230832;
        public static int btnPosBottomLeft = 2131230829;
        public static int btnPosBottomRight = 2131230830;
        public static int switchShowVideo = 2131231213;
        public static int layoutCameraContainer = 2131230992;
        public static int wvFloatingCamera = 2131231344;
        public static int pbFloatingLoading = 2131231124;
        public static int layoutFloatingHud = 2131230994;
        
        // Picker Ids
        public static int rootPickerView = 2131231146;
        public static int btnPickerClose = 2131230828;
        public static int tvPickerTitle = 2131231312;
        public static int tvPickerSubtitle = 2131231311;
        public static int layoutPickerItems = 2131230998;
        public static int switchMultiSensorOverlay = 2131231212;
        public static int switchLiveCamera = 2131231211;

        // Ids for 2x2 Multi-Stream Grid & Telemetry Overlays
        public static int layoutMultiCamerasList = 2131230995;
        public static int containerCam1 = 2131230875;
        public static int pbCamera1 = 2131231119;
        public static int overlayCam1 = 2131231105;
        public static int containerCam2 = 2131230876;
        public static int pbCamera2 = 2131231120;
        public static int overlayCam2 = 2131231106;
        public static int containerCam3 = 2131230877;
        public static int pbCamera3 = 2131231121;
        public static int overlayCam3 = 2131231107;
        public static int containerCam4 = 2131230878;
        public static int pbCamera4 = 2131231122;
        public static int overlayCam4 = 2131231108;
        public static int layoutMultiSensorsList = 2131230997;


        // Multi-Camera Floating Preset Ids
        public static int cardMultiCameraSetup = 2131230849;
        public static int cardMultiSensors = 2131230850;
        public static int btnSelectMultiCam1 = 2131230837;
        public static int btnSelectMultiCam2 = 2131230838;
        public static int btnSelectMultiCam3 = 2131230839;
        public static int btnSelectMultiCam4 = 2131230840;
        public static int btnToggleMultiFloating = 2131230842;
        public static int rootMultiFloatingView = 2131231145;
        public static int layoutMultiHeader = 2131230996;
        public static int tvMultiHeaderTitle = 2131231300;
        public static int btnMultiExitFullscreen = 2131230825;
        public static int btnMultiMove = 2131230826;
        public static int btnMultiSettings = 2131230827;
        public static int btnMultiClose = 2131230824;

        // Multi-camera telemetry views
        public static int tvMultiSrv147 = 2131231305;
        public static int tvMultiSrv165 = 2131231306;
        public static int tvMultiSrv72 = 2131231307;
        public static int tvMultiSrv79 = 2131231308;
        public static int tvMultiNet72 = 2131231302;
        public static int tvMultiNetBe230 = 2131231303;
        public static int tvMultiPv = 2131231304;
        public static int tvMultiInverter = 2131231301;
        public static int tvMultiEv = 2131231299;
        public static int tvMultiClimate = 2131231298;
        public static int tvMultiTemp = 2131231309;
        public static int tvMultiWifi = 2131231310;
        public static int tvMultiBattery = 2131231297;
        
        public static int cardLiveCamera = 2131230847;
        public static int dotLiveStream = 2131230911;
        public static int tvLiveLabel = 2131231296;
        public static int wvLiveCamera = 2131231345;

        // Floating Overlay Telemetry
        public static int tvFloatingNet72 = 2131231269;
        public static int tvFloatingNetBe230 = 2131231270;
        public static int tvFloatingSrv147 = 2131231272;
        public static int tvFloatingSrv165 = 2131231273;
        public static int tvFloatingSrv72 = 2131231274;
        public static int tvFloatingSrv79 = 2131231275;
        public static int tvFloatingPv = 2131231271;
        public static int tvFloatingBattery = 2131231264;
        public static int tvFloatingEv = 2131231267;
        public static int tvFloatingClimate = 2131231266;
        public static int tvFloatingInverter = 2131231268;
        public static int tvFloatingTemp = 2131231276;
        public static int tvFloatingWifi = 2131231277;

        public static int btnSelectCamera = 2131230835;
        public static int btnSelectMetrics = 2131230836;
        public static int tvCategoryBadge = 2131231262;
        public static int btnRefresh = 2131230833;

        public static int wvCamera1 = 2131231340;
        public static int wvCamera2 = 2131231341;
        public static int wvCamera3 = 2131231342;
        public static int wvCamera4 = 2131231343;

        public static int btnSaveConfigToCloud = 2131230834;
        public static int tvUserHeader = 2131231317;
        public static int tvHistoryHeader = 2131231278;
        public static int btnSendTest = 2131230841;
        
        public static int ivIcon = 2131230987;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 2131427356;

        public static int activity_main = 2131427357;
        public static int item_notification = 2131427374;
        public static int layout_floating_camera = 2131427375;
        public static int layout_floating_camera_picker = 2131427376;
        public static int layout_floating_multi_camera = 2131427377;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165326;
        
        // Floating Preset Backgrounds and Icons
        public static int bg_floating_window = 2131165306;
        public static int ic_move = 2131165330;

        public static int ic_settings = 2131165337;
        public static int ic_notification = 2131165335;

        public static int bg_card = 2131165305;
        public static int bg_input = 2131165308;

        public static int bg_hud = 2131165307;
    }

    public static final class color {
        private color() {}

        public static int primary = 2131034864;
        public static int primary_dark = 2131034865;
        public static int text_white = 2131034887;
        public static int text_muted = 2131034886;
        public static int warning = 2131034890;
        public static int danger = 2131034162;
        public static int accent_blue = 2131034137;
        public static int accent_purple = 2131034140;

        public static int card_bg = 2131034156;
        public static int card_border = 2131034157;
        public static int bg_dark = 2131034147;
    }

    public static final class string {
        private string() {}

        public static int accessibility_desc = 2131623963;
        public static int btn_login = 2131623973;
        public static int app_name = 2131623965;
        public static int login_subtitle = 2131623988;
        public static int btn_logout = 2131623974;
        public static int username = 2131624106;
        public static int btn_test = 2131623975;
        public static int server_url = 2131624100;
        public static int service_desc = 2131624101;
        public static int login_title = 2131623989;
        public static int password = 2131624090;
        public static int service_running = 2131624102;
    }

    public static final class style {
        private style() {}

        public static int Theme_NorveRen = 2131690017;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
