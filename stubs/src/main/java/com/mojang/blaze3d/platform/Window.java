// Stand-in for Mojang's Window: a handle for the GLFW stand-in and the GUI size (GUI scale 1).
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854, height = 480;

    /** getWindow: the GLFW window handle. */
    public long m_85439_() {
        return 1L;
    }

    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
