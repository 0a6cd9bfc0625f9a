package com.alronix.pawlink;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
