package ru.selrenia.s201.pilot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.selrenia.s201.pilot";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "156";
  public static final int VERSION_CODE = 156;
}
