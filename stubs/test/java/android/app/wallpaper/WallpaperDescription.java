/*
 * Stand-in for the host: an empty placeholder of the API-36 class android.app.wallpaper.WallpaperDescription, which
 * Robolectric 4.18.1's WallpaperManager shadow refers to; without it any WallpaperManager use fails on SDK 35.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
