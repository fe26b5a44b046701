// Stand-in for Minecraft's Blocks: the blocks the stand-in knows.
package net.minecraft.world.level.block;

import java.util.List;

public final class Blocks {
    public static final Block STONE = new Block("minecraft:stone");
    public static final Block GLASS = new Block("minecraft:glass");
    public static final Block OAK_PLANKS = new Block("minecraft:oak_planks");
    public static final Block PUMPKIN = new Block("minecraft:pumpkin");
    public static final Block CARVED_PUMPKIN = new Block("minecraft:carved_pumpkin");
    public static final Block DIAMOND_BLOCK = new Block("minecraft:diamond_block");
    public static final Block WHITE_CONCRETE = new Block("minecraft:white_concrete");

    private Blocks() {
    }

    /**
     * Minecraft's Blocks has no such method; its full set of blocks is read from the block
     * registry.
     */
    public static List<Block> all() {
        return List.of(STONE, GLASS, OAK_PLANKS, PUMPKIN, CARVED_PUMPKIN, DIAMOND_BLOCK, WHITE_CONCRETE);
    }
}
