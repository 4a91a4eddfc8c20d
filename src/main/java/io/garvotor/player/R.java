package io.garvotor.player;

/**
 * Resource identifiers for the app's packaged resources.
 */
public final class R {
    private R() {}

    /* ---- R.layout ---- */
    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0e0022;
        public static int activity_home = 0x7f0e0020;
        public static int activity_guide = 0x7f0e001f;
        public static int activity_player = 0x7f0e0024;
        public static int player_controls = 0x7f0e0086;
        public static int activity_movies = 0x7f0e0023;
        public static int activity_settings = 0x7f0e0027;
        public static int activity_epg = 0x7f0e001e;
        public static int cell_movie = 0x7f0e002c;
        public static int cell_episode = 0x7f0e002b;
        public static int activity_series_detail = 0x7f0e0026;
        public static int activity_detail = 0x7f0e001d;
        public static int activity_profiles = 0x7f0e0025;
        public static int activity_vpn = 0x7f0e002a;
        public static int activity_sports = 0x7f0e0029;
        public static int activity_splash = 0x7f0e0028;
        public static int activity_billing = 0x7f0e001c;
        public static int dialog_resume = 0x7f0e002f;
        public static int activity_licenses = 0x7f0e0021;
        public static int dialog_alerts = 0x7f0e002e;
        // rows
        public static int row_category = 0x7f0e0087;
        public static int row_channel = 0x7f0e0088;
        public static int row_item = 0x7f0e008a;
        public static int row_playlist = 0x7f0e008b;
        public static int row_epg = 0x7f0e0089;
        public static int row_playlist_manage = 0x7f0e008c;
        public static int row_season = 0x7f0e008d;
    }

    /* ---- R.drawable ---- */
    public static final class drawable {
        private drawable() {}
        public static int btn_primary = 0x7f08005c;
        public static int btn_white = 0x7f080061;
        public static int focus_ring_accent = 0x7f0800c3;
        public static int tile_bg = 0x7f08013a;
        public static int badge_bg = 0x7f080053;
        public static int field_bg = 0x7f0800c1;
        public static int poster_bg = 0x7f08012c;
        public static int logo_bg = 0x7f080118;
        public static int hero_bg = 0x7f0800c5;
        public static int scrim_bottom = 0x7f080134;
        public static int backdrop_scrim = 0x7f080052;
        public static int focus_ring_surface = 0x7f0800c4;
        public static int rail_card = 0x7f080132;
        public static int mv_cell_bg = 0x7f080119;
        public static int nav_tab = 0x7f08011b;
        public static int nav_focus = 0x7f08011a;
        public static int count_pill = 0x7f080065;
        public static int star_badge = 0x7f080136;
        public static int poster_cell = 0x7f08012d;
        public static int launcher_logo = 0x7f0800e5;
        public static int scrim_detail = 0x7f080135;
        public static int epg_rail_item = 0x7f08006f;
        public static int epg_block = 0x7f08006c;
        public static int tab_selected = 0x7f080137;
        public static int tab_unselected = 0x7f080138;
        public static int play_btn = 0x7f080129;
        public static int player_bar_next = 0x7f08012a;
        public static int profile_btn_current = 0x7f08012f;
        public static int profile_btn_next = 0x7f080130;
        public static int chip_next = 0x7f080064;
        public static int catchup_btn_bg = 0x7f080062;
        public static int catchup_live_bg = 0x7f080063;
        public static int field_bg_dark = 0x7f0800c2;
        public static int profile_btn = 0x7f08012e;
        public static int tile_live = 0x7f08013b;
        public static int tile_movies = 0x7f08013c;
        public static int tile_series = 0x7f08013d;
        public static int tile_sports = 0x7f08013f;
        public static int detail_btn = 0x7f080066;
        public static int detail_scrim = 0x7f080067;
        public static int alerts_dot = 0x7f08004f;
        public static int appbar_logo = 0x7f080050;
        public static int avatar_circle = 0x7f080051;
        public static int badge_quality = 0x7f080054;
        public static int bill_card_bg = 0x7f080055;
        public static int brand_logo = 0x7f080056;
        public static int brand_logo_light = 0x7f080057;
        public static int dialog_alerts_bg = 0x7f080068;
        public static int dialog_bg = 0x7f080069;
        public static int dialog_choice = 0x7f08006a;
        public static int dialog_panel = 0x7f08006b;
        public static int epg_block_now = 0x7f08006d;
        public static int epg_chcell = 0x7f08006e;
        public static int exo_styled_controls_pause = 0x7f0800b1;
        public static int exo_styled_controls_play = 0x7f0800b2;
        public static int ic_alerts = 0x7f0800c6;
        public static int ic_catchup = 0x7f0800cd;
        public static int ic_collapse = 0x7f0800ce;
        public static int ic_expand = 0x7f0800cf;
        public static int ic_ffwd = 0x7f0800d0;
        public static int ic_grid = 0x7f0800d1;
        public static int ic_launcher = 0x7f0800d2;
        public static int ic_logout = 0x7f0800d3;
        public static int ic_mic = 0x7f0800d4;
        public static int ic_mosaic = 0x7f0800d5;
        public static int ic_profiles = 0x7f0800d6;
        public static int ic_restart = 0x7f0800d7;
        public static int ic_rew = 0x7f0800d8;
        public static int ic_search = 0x7f0800d9;
        public static int ic_settings = 0x7f0800da;
        public static int ic_skip_next = 0x7f0800db;
        public static int ic_skip_prev = 0x7f0800dc;
        public static int ic_tile_live = 0x7f0800dd;
        public static int ic_tile_movies = 0x7f0800de;
        public static int ic_tile_series = 0x7f0800df;
        public static int ic_tile_settings = 0x7f0800e0;
        public static int ic_tile_sports = 0x7f0800e1;
        public static int ic_tile_vpn = 0x7f0800e2;
        public static int ic_trash = 0x7f0800e3;
        public static int ic_tv_guide = 0x7f0800e4;
        public static int player_playpause_next = 0x7f08012b;
        public static int qr_card = 0x7f080131;
        public static int row_focus = 0x7f080133;
        public static int tile_settings = 0x7f08013e;
        public static int toggle_pill_off = 0x7f080140;
        public static int toggle_pill_on = 0x7f080141;
        public static int tv_banner = 0x7f080144;
        public static int vpn_dot_on = 0x7f080145;
    }

    /* ---- R.id ---- */
    public static final class id {
        private id() {}
        public static int forceClose = 0x7f0b0126;
        public static int devBadge = 0x7f0b00c6;
        public static int status = 0x7f0b023b;
        public static int categories = 0x7f0b0080;
        public static int epgCatStrip = 0x7f0b00d3;
        public static int timeStrip = 0x7f0b025d;
        public static int timeHeader = 0x7f0b025c;
        public static int channels = 0x7f0b008e;
        public static int epgChCell = 0x7f0b00d5;
        public static int epgChNum = 0x7f0b00d8;
        public static int epgChLogo = 0x7f0b00d6;
        public static int epgChName = 0x7f0b00d7;
        public static int epgChCatchup = 0x7f0b00d4;
        public static int progRow = 0x7f0b01f5;
        public static int epTitle = 0x7f0b00d1;
        public static int epThumb = 0x7f0b00d0;
        public static int heroInfo = 0x7f0b0147;
        public static int brand = 0x7f0b0064;
        public static int deviceIdLabel = 0x7f0b00c7;
        public static int deviceIdLogin = 0x7f0b00c8;
        public static int serverLabel = 0x7f0b0220;
        public static int serverSpinner = 0x7f0b0221;
        public static int username = 0x7f0b0271;
        public static int password = 0x7f0b01da;
        public static int showPass = 0x7f0b0227;
        public static int saveSettings = 0x7f0b0208;
        public static int clearOnExit = 0x7f0b0094;
        public static int clearOnExitRow = 0x7f0b0095;
        public static int clearOnExitState = 0x7f0b0096;
        public static int bufferLabel = 0x7f0b0070;
        public static int buffer = 0x7f0b006f;
        public static int startbufLabel = 0x7f0b023a;
        public static int startbuf = 0x7f0b0239;
        public static int timeoutLabel = 0x7f0b025f;
        public static int timeout = 0x7f0b025e;
        public static int clearFavs = 0x7f0b0093;
        public static int notice = 0x7f0b01bf;
        public static int barTitle = 0x7f0b005b;
        public static int profileChip = 0x7f0b01f2;
        public static int chCatchup = 0x7f0b0085;
        public static int optCC = 0x7f0b01d0;
        public static int optAudio = 0x7f0b01cf;
        public static int optAspect = 0x7f0b01ce;
        public static int optSettings = 0x7f0b01d1;
        public static int optToggle = 0x7f0b01d2;
        public static int clockBox = 0x7f0b0099;
        public static int clockTime = 0x7f0b009b;
        public static int clockDate = 0x7f0b009a;
        public static int zapArrowsRow = 0x7f0b0285;
        public static int zapArrowsState = 0x7f0b0286;
        public static int chNum = 0x7f0b008b;
        public static int chName = 0x7f0b0088;
        public static int chLogo = 0x7f0b0087;
        public static int chFav = 0x7f0b0086;
        public static int chNow = 0x7f0b008a;
        public static int chBar = 0x7f0b0084;
        public static int catchHistory = 0x7f0b007b;
        public static int catchBar = 0x7f0b0078;
        public static int catchLive = 0x7f0b007c;
        public static int catchPos = 0x7f0b007d;
        public static int catchDur = 0x7f0b007a;
        public static int catchBtns = 0x7f0b0079;
        public static int catchRestart = 0x7f0b007e;
        public static int nextInfo = 0x7f0b01bc;
        public static int nowBox = 0x7f0b01c3;
        public static int playerView = 0x7f0b01eb;
        public static int nowPoster = 0x7f0b01c5;
        public static int nowName = 0x7f0b01c4;
        public static int nowProg = 0x7f0b01c6;
        public static int accountHeader = 0x7f0b002c;
        public static int addPlaylist = 0x7f0b0047;
        public static int addProfile = 0x7f0b0048;
        public static int alertsBody = 0x7f0b004a;
        public static int alertsClose = 0x7f0b004b;
        public static int alertsDot = 0x7f0b004c;
        public static int appVerLabel = 0x7f0b004f;
        public static int bannerHint = 0x7f0b0055;
        public static int bannerName = 0x7f0b0056;
        public static int bannerNum = 0x7f0b0057;
        public static int billCredit = 0x7f0b005d;
        public static int billList = 0x7f0b005e;
        public static int billStatus = 0x7f0b005f;
        public static int billingBtn = 0x7f0b0060;
        public static int brandLogo = 0x7f0b0065;
        public static int catCount = 0x7f0b0075;
        public static int catName = 0x7f0b0076;
        public static int catalogStatus = 0x7f0b0077;
        public static int catchRow = 0x7f0b007f;
        public static int chNext = 0x7f0b0089;
        public static int chanBanner = 0x7f0b008c;
        public static int changePin = 0x7f0b008d;
        public static int clearCache = 0x7f0b0092;
        public static int dBackdrop = 0x7f0b00ae;
        public static int dCast = 0x7f0b00af;
        public static int dExternal = 0x7f0b00b0;
        public static int dFav = 0x7f0b00b1;
        public static int dMeta = 0x7f0b00b2;
        public static int dPlay = 0x7f0b00b3;
        public static int dPlot = 0x7f0b00b4;
        public static int dTitle = 0x7f0b00b5;
        public static int dTrailer = 0x7f0b00b6;
        public static int epgCatScroll = 0x7f0b00d2;
        public static int epgClockDate = 0x7f0b00d9;
        public static int epgClockTime = 0x7f0b00da;
        public static int epgEmpty = 0x7f0b00db;
        public static int epgLabel = 0x7f0b00dc;
        public static int epgMic = 0x7f0b00dd;
        public static int epgNowBtn = 0x7f0b00de;
        public static int epgNowLine = 0x7f0b00df;
        public static int epgPlaylistBtn = 0x7f0b00e0;
        public static int epgRows = 0x7f0b00e1;
        public static int epgScroller = 0x7f0b00e2;
        public static int epgSearch = 0x7f0b00e3;
        public static int epgStrip = 0x7f0b00e4;
        public static int epgTitle = 0x7f0b00e5;
        public static int episodeStrip = 0x7f0b00e6;
        public static int error = 0x7f0b00e7;
        public static int gridBtn = 0x7f0b012a;
        public static int heroBanner = 0x7f0b0146;
        public static int heroKicker = 0x7f0b0148;
        public static int heroTags = 0x7f0b0149;
        public static int heroTitle = 0x7f0b014a;
        public static int heroWatch = 0x7f0b014b;
        public static int licHeader = 0x7f0b017f;
        public static int licList = 0x7f0b0180;
        public static int licScroll = 0x7f0b0181;
        public static int licTexts = 0x7f0b0182;
        public static int licensesBtn = 0x7f0b0183;
        public static int liveHls = 0x7f0b0188;
        public static int liveHlsRow = 0x7f0b0189;
        public static int liveHlsState = 0x7f0b018a;
        public static int liveMic = 0x7f0b018b;
        public static int liveSearch = 0x7f0b018c;
        public static int logoutBtn = 0x7f0b018e;
        public static int manageProfiles = 0x7f0b0193;
        public static int modeHint = 0x7f0b01a2;
        public static int movieCats = 0x7f0b01a4;
        public static int movieGrid = 0x7f0b01a5;
        public static int movieMic = 0x7f0b01a6;
        public static int movieSearch = 0x7f0b01a7;
        public static int movieSort = 0x7f0b01a8;
        public static int movieStatus = 0x7f0b01a9;
        public static int movieToolbar = 0x7f0b01aa;
        public static int multiviewBtn = 0x7f0b01ac;
        public static int multiviewChip = 0x7f0b01ad;
        public static int navAlerts = 0x7f0b01ae;
        public static int navAvatar = 0x7f0b01af;
        public static int navHome = 0x7f0b01b0;
        public static int navLiveTv = 0x7f0b01b1;
        public static int navMovies = 0x7f0b01b2;
        public static int navPanel = 0x7f0b01b3;
        public static int navSearch = 0x7f0b01b4;
        public static int navSeries = 0x7f0b01b5;
        public static int navSettings = 0x7f0b01b6;
        public static int navSports = 0x7f0b01b7;
        public static int navVpn = 0x7f0b01b8;
        public static int navVpnIcon = 0x7f0b01b9;
        public static int openLast = 0x7f0b01cb;
        public static int openLastRow = 0x7f0b01cc;
        public static int openLastState = 0x7f0b01cd;
        public static int parental = 0x7f0b01d6;
        public static int parentalNote = 0x7f0b01d7;
        public static int parentalRow = 0x7f0b01d8;
        public static int parentalState = 0x7f0b01d9;
        public static int plChevron = 0x7f0b01dd;
        public static int plCount = 0x7f0b01de;
        public static int plExp = 0x7f0b01df;
        public static int plName = 0x7f0b01e0;
        public static int plRemove = 0x7f0b01e1;
        public static int plState = 0x7f0b01e2;
        public static int plSub = 0x7f0b01e3;
        public static int plToggle = 0x7f0b01e4;
        public static int plToggleArea = 0x7f0b01e5;
        public static int playerOptions = 0x7f0b01ea;
        public static int playlists = 0x7f0b01ed;
        public static int poster = 0x7f0b01ef;
        public static int posterFav = 0x7f0b01f0;
        public static int posterTitle = 0x7f0b01f1;
        public static int profileList = 0x7f0b01f3;
        public static int profileName = 0x7f0b01f4;
        public static int progress = 0x7f0b01f6;
        public static int quality = 0x7f0b01f9;
        public static int rResume = 0x7f0b01fa;
        public static int rStart = 0x7f0b01fb;
        public static int rTitle = 0x7f0b01fc;
        public static int railBox = 0x7f0b01fe;
        public static int railTitle = 0x7f0b01ff;
        public static int railsBox = 0x7f0b0200;
        public static int seasonLabel = 0x7f0b0219;
        public static int seasonList = 0x7f0b021a;
        public static int settingsBtn = 0x7f0b0222;
        public static int showInfo = 0x7f0b0226;
        public static int signIn = 0x7f0b0229;
        public static int sportsBox = 0x7f0b022e;
        public static int sportsChips = 0x7f0b022f;
        public static int sportsGrid = 0x7f0b0230;
        public static int sportsHeader = 0x7f0b0231;
        public static int sportsList = 0x7f0b0232;
        public static int sportsSettings = 0x7f0b0233;
        public static int sportsSrc = 0x7f0b0234;
        public static int tabAccount = 0x7f0b0240;
        public static int tabPlaylist = 0x7f0b0242;
        public static int tileLive = 0x7f0b0256;
        public static int tileMovies = 0x7f0b0257;
        public static int tileSeries = 0x7f0b0258;
        public static int tileSettings = 0x7f0b0259;
        public static int tileSports = 0x7f0b025a;
        public static int updateApp = 0x7f0b026e;
        public static int updateEpg = 0x7f0b026f;
        public static int versionLabel = 0x7f0b0272;
        public static int vpnChip = 0x7f0b027b;
        public static int vpnConnect = 0x7f0b027c;
        public static int vpnDot = 0x7f0b027d;
        public static int vpnServer = 0x7f0b027e;
        public static int vpnStatus = 0x7f0b027f;
        public static int wanStatus = 0x7f0b0280;
        public static int zapArrows = 0x7f0b0284;
    }

    /* ---- R.animator ---- */
    public static final class animator {
        private animator() {}
        public static int focus_lift = 0x7f020000;
        public static int focus_lift_row = 0x7f020001;
        public static int poster_focus = 0x7f02001d;
    }

    /* ---- R.color ---- */
    public static final class color {
        private color() {}
        public static int accent = 0x7f060019;
        public static int accent_deep = 0x7f06001a;
        public static int accent_glow = 0x7f06001b;
        public static int bg = 0x7f060024;
        public static int brand_ground = 0x7f060025;
        public static int chip_next_text = 0x7f060030;
        public static int danger = 0x7f060031;
        public static int dialog_choice_text = 0x7f060032;
        public static int field = 0x7f060040;
        public static int field_text = 0x7f060041;
        public static int muted = 0x7f060087;
        public static int nav_tab_text = 0x7f060088;
        public static int surface = 0x7f06009a;
        public static int text = 0x7f0600a1;
        public static int toggle_thumb = 0x7f0600a2;
        public static int toggle_track = 0x7f0600a3;
    }

    /* ---- R.raw ---- */
    public static final class raw {
        private raw() {}
        public static int license_apache2 = 0x7f100004;
        public static int license_lgpl21 = 0x7f100005;
        public static int license_mit_wireguard_go = 0x7f100006;
    }

    /* ---- R.string ---- */
    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
    }

    /* ---- R.style ---- */
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f120005;
        public static int DetailBtn = 0x7f1200a2;
        public static int DetailBtnPrimary = 0x7f1200a3;
        public static int HomeTile = 0x7f1200c4;
        public static int HomeTileLabel = 0x7f1200c5;
        public static int PbChip = 0x7f1200c6;
        public static int PbCtl = 0x7f1200c7;
        public static int TogglePill = 0x7f120162;
    }

    /* ---- R.xml ---- */
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f150000;
    }
}
