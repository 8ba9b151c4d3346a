/*
 * Every mask other than 0x20 gives false, so only that one query succeeds while tests run.
 */
package android.util;

/**
 * A Vivo phone's feature query, which Robolectric's Android lacks: this one has the notch (0x20).
 */
public class FtFeature {
    public static boolean isFeatureSupport(int mask) {
        return mask == 0x20;
    }
}
