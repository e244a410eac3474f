package com.belvaren.FireAndIce;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
