package com.syrerix.ixcam;

/** Application-level resources. */
public final class R {
  private R() {
  }

  public final static class drawable {
    public static int icon = 2131099869;

    public static int push = 2131099894;

    public static int push_small = 2131099895;

    private drawable() {
    }
  }

  public final static class string {
    public static int app_name = 2131623964;

    public static int gcm_defaultSenderId = 2131624295;

    public static int google_api_key = 2131624303;

    public static int google_app_id = 2131624304;

    public static int google_crash_reporting_api_key = 2131624305;

    public static int google_storage_bucket = 2131624306;

    public static int project_id = 2131624345;

    private string() {
    }
  }

  public final static class style {
    public static int DCloudActivityTheme = 2131689635;

    public static int DCloudTranslucentTheme = 2131689637;

    private style() {
    }
  }
}
