package com.calranor.invincible.guardians.globe.idle.superhero.rpg.battle.afk;

/**
 * Auto-generated resource id definitions.
 */
public final class R {

  /** Private constructor for utility class. */
  private R() {}

  /** Mipmap resources. */
  public static final class mipmap {
    /** Resource identifier for app_icon. */
    public static int app_icon = 0x7f0c0000;

    /** Resource identifier for app_icon_round. */
    public static int app_icon_round = 0x7f0c0001;

    /** Resource identifier for ic_launcher_background. */
    public static int ic_launcher_background = 0x7f0c0002;

    /** Resource identifier for ic_launcher_foreground. */
    public static int ic_launcher_foreground = 0x7f0c0003;

    private mipmap() {}
  }

  /** String resources. */
  public static final class string {
    /** Resource identifier for app_name. */
    public static int app_name = 0x7f0f0021;

    private string() {}
  }
}
