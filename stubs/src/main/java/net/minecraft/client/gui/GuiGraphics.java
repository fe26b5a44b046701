// Stand-in for Minecraft's GuiGraphics: fills and text are drawn into an image the size of the screen
// (Java2D), inside the scissor box when one is set. An entity drawn into the GUI arrives as draw records,
// each painted as a small box where its part, item or block sits.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(BufferedImage image) {
        g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawString; a colour with no alpha is drawn opaque, as the game does. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        g.setFont(font.awt);
        g.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        g.drawString(text.getString(), x, y + g.getFontMetrics().getAscent() - 1);
        return x + g.getFontMetrics().stringWidth(text.getString());
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        g.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    /** disableScissor */
    public void m_280618_() {
        g.setClip(null);
    }

    /** Paints a draw record of an entity rendered into the GUI. */
    public void paint(DrawRecord record) {
        String what = record.what;
        float half = what.startsWith("block") ? 0.5F : what.endsWith("head") ? 0.25F : what.endsWith("arm") || what.endsWith("leg") ? 0.125F : 0.2F;
        float centre = what.endsWith("head") ? -0.25F : what.endsWith("body") || what.endsWith("arm") || what.endsWith("leg") ? 0.375F : 0F;
        Vector3f at = record.pose.transformPosition(new Vector3f(0F, centre, 0F));
        float size = record.scale().x * half;
        int base = what.startsWith("player") ? 0xFFD8A47F : what.startsWith("armor") ? 0xFF7FD0E0 : what.startsWith("item") ? 0xFFE0C060 : 0xFFFFFFFF;
        g.setColor(new Color(tint(base, record.color), true));
        g.fillRect(Math.round(at.x - size), Math.round(at.y - size), Math.max(1, Math.round(2 * size)), Math.max(1, Math.round(2 * size)));
        if (what.endsWith(" head")) {
            // A mark on the face shows which way the head looks.
            Vector3f face = record.pose.transformPosition(new Vector3f(0F, -0.25F, -0.25F));
            g.setColor(new Color(0xFF202020));
            g.fillRect(Math.round(face.x) - 2, Math.round(face.y) - 2, 4, 4);
        }
    }

    private static int tint(int base, int color) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8)
            out |= ((base >>> shift & 255) * (color >>> shift & 255) / 255) << shift;
        return out;
    }
}
