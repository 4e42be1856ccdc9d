package tr.com.aldalia.radarwash;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int app_title = 0x7f0a0002;
    private string() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;
    public static int radarwash_dark_background = 0x7f020007;
    private color() {}
  }

  public static final class style {
    public static int Theme_RadarWash = 0x7f0b0008;
    private style() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;
    public static int ic_launcher_monochrome = 0x7f040007;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    private mipmap() {}
  }

  public static final class font {
    public static int inter_regular = 0x7f050001;
    public static int inter_medium = 0x7f050000;
    private font() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0d0000;
    private xml() {}
  }
}
