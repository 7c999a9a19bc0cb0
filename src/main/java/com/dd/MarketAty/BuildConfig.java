package com.dd.MarketAty;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
