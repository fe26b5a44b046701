// Stand-in for Minecraft's Component: chat and GUI text; only plain literals are needed.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** literal */
    static Component m_237113_(String text) {
        return new Literal(text);
    }

    record Literal(String text) implements Component {
        @Override
        public String getString() {
            return text;
        }
    }
}
