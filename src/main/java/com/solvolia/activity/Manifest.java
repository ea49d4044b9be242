/*
 * Holds the name of the app's custom JPush message permission as a string constant.
 */
package com.solvolia.activity;

public final class Manifest {

    public static final class permission {

        public static final String JPUSH_MESSAGE = "com.solvolia.activity.permission.JPUSH_MESSAGE";
    }
}
