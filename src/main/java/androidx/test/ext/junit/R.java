package androidx.test.ext.junit;

public final class R {
  private R() {}

  public static final class style {
    public static int WhiteBackgroundDialogTheme = 2131821290;

    public static int WhiteBackgroundTheme = 2131821291;

    private style() {}
  }
}
