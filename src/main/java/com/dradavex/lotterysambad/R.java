package com.dradavex.lotterysambad;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 2131034145;

    public static final int ic_launcher_background = 2131034223;

    public static final int purple_200 = 2131034888;

    public static final int purple_500 = 2131034889;

    public static final int purple_700 = 2131034890;

    public static final int teal_200 = 2131034903;

    public static final int teal_700 = 2131034904;

    public static final int white = 2131034907;

    private color() {}
  }

  public static final class drawable {
    public static final int border = 2131165309;

    public static final int buttonborder = 2131165318;

    public static final int ic_baseline_more_vert_24 = 2131165346;

    public static final int ic_launcher_foreground = 2131165356;

    public static final int logo = 2131165366;

    private drawable() {}
  }

  public static final class id {
    public static final int button1 = 2131230815;

    public static final int button1pm = 2131230816;

    public static final int button2 = 2131230817;

    public static final int button3 = 2131230818;

    public static final int button4 = 2131230819;

    public static final int button6pm = 2131230820;

    public static final int button8pm = 2131230821;

    public static final int buttonContainer = 2131230822;

    public static final int date = 2131230856;

    public static final int oldresultstext = 2131231034;

    public static final int pdfImageView = 2131231061;

    public static final int pleaseWaitTextView = 2131231065;

    public static final int progressBar = 2131231069;

    public static final int progressBarLayout = 2131231070;

    public static final int splash_image = 2131231121;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 2131427356;

    public static final int activity_pdf_viewer = 2131427357;

    public static final int activity_splash = 2131427358;

    public static final int activity_time_selection = 2131427359;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131558400;

    public static final int ic_launcher_foreground = 2131558401;

    public static final int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static final int admob_app_id = 2131755035;

    public static final int admob_interstitial_ad_unit_id = 2131755036;

    public static final int app_name = 2131755038;

    public static final int gcm_defaultSenderId = 2131755084;

    public static final int google_api_key = 2131755085;

    public static final int google_app_id = 2131755086;

    public static final int google_crash_reporting_api_key = 2131755087;

    public static final int google_storage_bucket = 2131755088;

    public static final int internet_required = 2131755091;

    public static final int project_id = 2131755212;

    public static final int turn_on = 2131755227;

    private string() {}
  }

  public static final class style {
    public static final int SplashTheme = 2131820947;

    public static final int Theme_MyApplication = 2131821174;

    private style() {}
  }

  public static final class xml {
    public static final int network_security_config = 2131951619;

    private xml() {}
  }
}
