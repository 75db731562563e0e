// Test-only placeholder for an SDK 36 class: Robolectric's ShadowWallpaperManager names it in method
// signatures, and the SDK 35 android-all jar the tests run on lacks it (NoClassDefFoundError otherwise).
package android.app.wallpaper;

/**
 * Empty and final: only its fully qualified name in this package matters to the classes that refer
 * to it.
 */
public final class WallpaperDescription {
}
