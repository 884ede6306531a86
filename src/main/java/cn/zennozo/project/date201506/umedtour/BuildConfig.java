package cn.zennozo.project.date201506.umedtour;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
