/*
 * Exposes the app's custom messaging permission name as a string constant.
 */
package com.amazonaws.quicksight.mobile;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.amazonaws.quicksight.mobile.permission.C2D_MESSAGE";
    }
}
