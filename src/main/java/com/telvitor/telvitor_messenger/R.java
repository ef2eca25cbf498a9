package com.telvitor.telvitor_messenger;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080075;

    public static int launch_background = 0x7f080076;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_monochrome = 0x7f0e0002;

    public static int ic_launcher_round = 0x7f0e0003;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f1000a3;

    public static int NormalTheme = 0x7f1000a4;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    public static int network_security_config = 0x7f120006;

    public static int update_paths = 0x7f120007;
  }
}
