package com.mivorio.dev137436.app343892;

/**
 * The largest bitmap a hardware canvas accepts, as MaxTextureSizeLinearLayout records it. Both
 * stay 0 (not known) until a hardware-accelerated canvas has reported them.
 */
public final class BitmapLimits {
    public static int maxWidth;
    public static int maxHeight;
}
