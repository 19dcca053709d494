package com.fenrozo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
