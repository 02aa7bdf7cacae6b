package edu.branetro.e3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
