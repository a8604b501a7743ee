package com.drarafen.mais.nativeapp;

public final class R {
  private R() {}
  public static final class drawable {
    public static int google_g = 2131230838;
    public static int launcher_background = 2131230847;
    public static int launcher_foreground = 2131230848;
    public static int launcher_monochrome = 2131230849;
    public static int mais_mark = 2131230850;
    private drawable() {}
  }
  public static final class mipmap { public static int ic_launcher = 2131558400; private mipmap() {} }
  public static final class raw { public static int privacy = 2131623936; public static int terms = 2131623937; private raw() {} }
  public static final class style { public static int AppTheme = 2131755013; public static int AppThemeBase = 2131755014; private style() {} }
  public static final class xml { public static int backup_rules = 2131886080; public static int data_extraction_rules = 2131886081; public static int update_paths = 2131886082; private xml() {} }
}
