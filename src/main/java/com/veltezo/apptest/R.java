package com.veltezo.apptest;

public final class R {
    private R() {}

    public static final class drawable {
        public static int btn_secondary = 2131165313;
        public static int camera_shade = 2131165314;
        public static int camera_stage_card = 2131165315;
        public static int face_guide_oval = 2131165321;
        public static int pill_chip = 2131165413;
        public static int pill_prompt = 2131165414;
        public static int pill_start = 2131165415;
        public static int pill_start_blue = 2131165416;
        public static int pill_stop_red = 2131165417;
        public static int progress_track = 2131165418;
        public static int stage_bg_gradient = 2131165419;

        private drawable() {}
    }

    public static final class id {
        public static int activeLightEnabled = 2131230786;
        public static int blurDetectEnabled = 2131230807;
        public static int blurThrLabel = 2131230808;
        public static int blurThrSeek = 2131230809;
        public static int cameraStage = 2131230813;
        public static int countdownText = 2131230840;
        public static int debugOverlay = 2131230847;
        public static int debugOverlayEnabled = 2131230848;
        public static int detEdgeLabel = 2131230859;
        public static int detEdgeSeek = 2131230860;
        public static int detIntLabel = 2131230861;
        public static int detIntSeek = 2131230862;
        public static int faceGuide = 2131230893;
        public static int flashOverlay = 2131230908;
        public static int hintText = 2131230924;
        public static int labelDefault = 2131230942;
        public static int landmarkOverlay = 2131230944;
        public static int landmarksShowEnabled = 2131230945;
        public static int leftArrow = 2131230948;
        public static int lightBadge = 2131230951;
        public static int lockExposureEnabled = 2131230957;
        public static int minFaceLabel = 2131230985;
        public static int minFaceSeek = 2131230986;
        public static int mirrorEnabled = 2131230988;
        public static int optionsButton = 2131231050;
        public static int poseShowEnabled = 2131231066;
        public static int poseThrLabel = 2131231067;
        public static int poseThrSeek = 2131231068;
        public static int previewView = 2131231072;
        public static int progressBar = 2131231073;
        public static int progressPercent = 2131231074;
        public static int rawDngEnabled = 2131231079;
        public static int recordVideoEnabled = 2131231080;
        public static int rightArrow = 2131231085;
        public static int saveButton = 2131231091;
        public static int securityShowEnabled = 2131231112;
        public static int serverUrl = 2131231116;
        public static int startButton = 2131231140;
        public static int statusText = 2131231146;
        public static int torchAssistEnabled = 2131231188;
        public static int uploadBar = 2131231205;
        public static int uploadEnabled = 2131231206;
        public static int uploadPanel = 2131231207;
        public static int uploadText = 2131231208;
        public static int webView = 2131231217;

        private id() {}
    }

    public static final class layout {
        public static int activity_capture = 2131427356;
        public static int activity_settings = 2131427357;
        public static int activity_web = 2131427358;

        private layout() {}
    }

    public static final class string {
        public static int active_light_enabled = 2131623963;
        public static int app_name = 2131623965;
        public static int blur_detect = 2131623967;
        public static int blur_threshold = 2131623968;
        public static int debug_overlay = 2131623987;
        public static int detect_interval = 2131623988;
        public static int detect_max_edge = 2131623989;
        public static int label_default = 2131623998;
        public static int landmarks_show = 2131623999;
        public static int lock_exposure = 2131624000;
        public static int min_face_size = 2131624039;
        public static int mirror = 2131624040;
        public static int pose_show = 2131624108;
        public static int pose_threshold = 2131624109;
        public static int raw_dng = 2131624110;
        public static int record_video = 2131624111;
        public static int save = 2131624112;
        public static int security_show = 2131624117;
        public static int server_url = 2131624118;
        public static int settings_title = 2131624119;
        public static int torch_assist = 2131624123;
        public static int upload_enabled = 2131624124;

        private string() {}
    }

    public static final class style {
        public static int Theme_AppTest = 2131690017;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }
}
