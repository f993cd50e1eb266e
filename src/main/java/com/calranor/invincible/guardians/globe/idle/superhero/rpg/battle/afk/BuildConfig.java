package com.calranor.invincible.guardians.globe.idle.superhero.rpg.battle.afk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calranor.invincible.guardians.globe.idle.superhero.rpg.battle.afk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 440;
  public static final String VERSION_NAME = "2.5.8";
}
