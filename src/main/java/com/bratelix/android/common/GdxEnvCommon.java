package com.bratelix.android.common;

/**
 * Tells which of the three apps is running and which kinds of device it may use. Exactly one of
 * isGraphicalApp, isSpectralApp and isInstrumentalApp is true, chosen by sAppType.
 */
public class GdxEnvCommon {

    public enum AppType { GRAPHICAL, SPECTRAL, INSTRUMENTAL }

    // Left assignable so a build of another app can set its type once at start.
    public static AppType sAppType = AppType.GRAPHICAL;

    public static boolean isGraphicalApp() {
        return sAppType == AppType.GRAPHICAL;
    }

    public static boolean isSpectralApp() {
        return sAppType == AppType.SPECTRAL;
    }

    public static boolean isInstrumentalApp() {
        return sAppType == AppType.INSTRUMENTAL;
    }

    public static boolean allowGdxDevices() {
        return true;
    }

    // Heart-rate belts are used by the graphical app alone.
    public static boolean allowPolarDevices() {
        return isGraphicalApp();
    }

    // The Spec spectrometers are used by the spectral and instrumental apps.
    public static boolean allowSpecDevices() {
        return isSpectralApp() || isInstrumentalApp();
    }
}
