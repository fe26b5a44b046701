// Stand-in for Minecraft's Font: text is drawn with a Java2D sans-serif font.
package net.minecraft.client.gui;

public class Font {
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10);
}
