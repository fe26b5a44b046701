// Stand-in for LWJGL's GLFW: answers which keys and mouse buttons are held, from the script's input.
package org.lwjgl.glfw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
    public static final int GLFW_KEY_UNKNOWN = -1, GLFW_KEY_K = 75;

    private static final Set<Integer> KEYS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> BUTTONS = ConcurrentHashMap.newKeySet();

    private GLFW() {
    }

    public static int glfwGetKey(long window, int key) {
        return KEYS.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return BUTTONS.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** Stand-in input: the script holds or lets go of a key. */
    public static void setKey(int key, boolean down) {
        if (down) KEYS.add(key); else KEYS.remove(key);
    }

    /** Stand-in input: the script holds or lets go of a mouse button. */
    public static void setMouseButton(int button, boolean down) {
        if (down) BUTTONS.add(button); else BUTTONS.remove(button);
    }
}
