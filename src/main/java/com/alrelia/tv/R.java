package com.alrelia.tv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 2130837506;
  }

  public static final class drawable {
    private drawable() {}

    public static int atom_banner = 2130968577;

    public static int banner = 2130968578;
  }

  public static final class font {
    private font() {}

    public static int atom_serif_sc_bold = 2131034112;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int atom_launcher = 2131296256;

    public static int atom_launcher_round = 2131296257;

    public static int ic_launcher = 2131296258;

    public static int ic_launcher_round = 2131296259;
  }

  public static final class raw {
    private raw() {}

    public static int isrg_root_x1 = 2131361792;

    public static int isrg_root_x2 = 2131361793;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131427329;
  }

  public static final class style {
    private style() {}

    public static int Theme_Alrelia = 2131492872;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131623936;
  }
}
