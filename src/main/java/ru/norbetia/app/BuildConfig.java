package ru.norbetia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.norbetia.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "barber";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "0.9.8";
  public static final String LOCK_SKIN = "";
}
