// Stands in for com.google.ads.AdSize of the legacy AdMob SDK (ads are not rebuilt): the banner
// sizes the project names, in dp; a width of -1 fills the parent.
package com.google.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
