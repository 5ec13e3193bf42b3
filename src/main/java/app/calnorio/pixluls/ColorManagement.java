package app.calnorio.pixluls;

/** Bridge to the native color management library. */
public final class ColorManagement {
    static {
        // Runs once when the class is first used, so every native method below has its library
        // bound before any call.
        System.loadLibrary("pixluls_color");
    }

    private ColorManagement() {
    }

    /** Returns the ICC profile data the native library produces for the given name. */
    public static native byte[] profile(String name);

    /** Converts packed pixels from the source profile to the destination profile. */
    public static native byte[] convert(byte[] pixels, byte[] sourceProfile, byte[] destinationProfile, int intent);
}
