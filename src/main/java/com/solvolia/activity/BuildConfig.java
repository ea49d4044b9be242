package com.solvolia.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
