// Stand-in for Minecraft's FriendlyByteBuf: reads and writes through the netty ByteBuf it wraps, with the
// game's var-int strings (SRG names m_130136_/m_130072_) and item stacks (m_130267_/m_130055_).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf writeByte(int value) { source.writeByte(value); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }

    public int readVarInt() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35)
                throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readUtf: refuses a string longer than maxLength characters. */
    public String m_130136_(int maxLength) {
        int bytes = readVarInt();
        // Unlike Minecraft, which throws a DecoderException, both length checks here throw
        // IllegalStateException.
        if (bytes < 0 || bytes > maxLength * 3)
            throw new IllegalStateException("The received encoded string buffer length is not allowed (" + bytes + ")");
        byte[] data = new byte[bytes];
        source.readBytes(data);
        String s = new String(data, StandardCharsets.UTF_8);
        if (s.length() > maxLength)
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    /** writeUtf: fails for a string longer than maxLength characters. */
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        // Minecraft throws an EncoderException and also checks the encoded byte length; this stub
        // checks only the character count.
        if (value.length() > maxLength)
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(data.length);
        source.writeBytes(data);
        return this;
    }

    public byte[] readByteArray() {
        byte[] data = new byte[readVarInt()];
        source.readBytes(data);
        return data;
    }

    public FriendlyByteBuf writeByteArray(byte[] data) {
        writeVarInt(data.length);
        source.writeBytes(data);
        return this;
    }

    /** writeItem: present flag, then item id and count. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // Unlike Minecraft, which writes the item's registry number and an NBT tag, this writes
        // the id as a string and no tag.
        writeBoolean(!stack.m_41619_());
        if (!stack.m_41619_()) {
            m_130072_(stack.m_41720_().toString(), 32767);
            writeByte(stack.getCount());
        }
        return this;
    }

    /** readItem */
    public ItemStack m_130267_() {
        if (!readBoolean())
            return ItemStack.EMPTY;
        String id = m_130136_(32767);
        return new ItemStack(Items.byId(id), readByte());
    }

    /** The readable bytes, left unread. */
    public byte[] toByteArray() {
        byte[] data = new byte[source.readableBytes()];
        source.getBytes(source.readerIndex(), data);
        return data;
    }
}
