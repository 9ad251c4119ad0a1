package com.mivorio.dev614087.app989995;

/** Stand-in for the ad service's settings (see AdHelper): the kinds of ad a screen asks for. */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdType {
        BANNER
    }
}
