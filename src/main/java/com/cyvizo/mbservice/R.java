package com.cyvizo.mbservice;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int bg_amplitude_wave = 0x7f070079;

    public static final int bg_window_shadow = 0x7f070080;

    public static final int icon_back = 0x7f0700df;

    public static final int icon_camera_switch = 0x7f0700e4;

    public static final int icon_close = 0x7f0700e6;

    public static final int icon_float_service = 0x7f0700e8;

    public static final int icon_minimize = 0x7f0700ec;

    public static final int layout_bg = 0x7f0700f1;

    private drawable() {}
  }

  public static final class id {
    public static final int amplitude_bouncing_view = 0x7f090066;

    public static final int amplitude_wave_view = 0x7f090067;

    public static final int button_close = 0x7f0900a3;

    public static final int button_float_service = 0x7f0900a4;

    public static final int button_minimize = 0x7f0900a5;

    public static final int camera_switch_button = 0x7f0900b0;

    public static final int camera_view = 0x7f0900b2;

    public static final int count_down_timer = 0x7f0900eb;

    public static final int title = 0x7f0902c5;

    public static final int view_finder = 0x7f090308;

    public static final int window_container = 0x7f090316;

    private id() {}
  }

  public static final class layout {
    public static final int camera_view = 0x7f0c002a;

    public static final int cognitive_view = 0x7f0c002b;

    private layout() {}
  }

  public static final class string {
    public static final int google_play_not_available = 0x7f130067;

    private string() {}
  }

  public static final class style {
    public static final int LaunchTheme = 0x7f140126;

    private style() {}
  }
}
