/*
 * Adds two extra render layers to the player renderers and routes first-person hand rendering, all
 * reached through reflection. register() finds the mod and Forge event buses and attaches one
 * consumer to each. On the renderer-layer event, addPlayerLayers visits the "default" and "slim"
 * renderers, and install appends one wrapper after the first HumanoidArmorLayer and one after the
 * first ItemInHandLayer. Each wrapper looks up the wrapped layer's ten-parameter render method
 * when it is built. Its per-frame render passes itself and the frame arguments to
 * CosmeticEditorRuntime.
 */
package lain.mods.cos.impl.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import lain.mods.cos.impl.ModObjects;
import lain.mods.cos.impl.client.editor.CosmeticEditorRuntime;
import lain.mods.cos.impl.inventory.InventoryCosArmor;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Because of this annotation, addPlayerLayers can run from the annotation scan as well as from the
 * listener that register() adds. install checks for existing wrappers, so at most one of each is
 * added per renderer.
 */
@Mod.EventBusSubscriber(modid = "cosmeticarmorreworked", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MultiCosmeticArmorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    /**
     * Set only after both bus lookups finish without throwing. A failed attempt leaves it false,
     * so a later call to register() tries again from the start.
     */
    private static boolean registered;

    /**
     * The HumanoidArmorLayer instance found by install. It is kept as Object because it is only
     * reached through reflection.
     */
    private final Object vanillaArmorLayer;
    /**
     * Resolved by findRenderMethod in the constructor. If it cannot be found, construction throws
     * and install adds no wrapper.
     */
    private final Method renderMethod;
    private boolean rendering;

    private MultiCosmeticArmorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, Object vanillaArmorLayer)
    {
        super(parent);
        this.vanillaArmorLayer = vanillaArmorLayer;
        this.renderMethod = findRenderMethod(vanillaArmorLayer.getClass());
    }

    /**
     * Synchronized together with the registered flag, so concurrent or repeated calls attach each
     * listener once per successful run. Any reflective or runtime failure is swallowed and leaves
     * registration incomplete.
     */
    public static synchronized void register()
    {
        if (registered)
            return;
        try
        {
            // Looks up the mod loading context and its mod event bus by name, then calls get() and
            // getModEventBus() reflectively.
            Class<?> contextClass = Class.forName("net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext");
            Object context = contextClass.getMethod("get").invoke(null);
            Object modBus = context.getClass().getMethod("getModEventBus").invoke(context);
            Method addListener = null;
            // Takes the first public one-argument addListener whose parameter is Consumer or a
            // subtype of it. If no such overload exists, nothing is attached, but registered still
            // becomes true.
            for (Method method : modBus.getClass().getMethods())
            {
                if (method.getName().equals("addListener") && method.getParameterCount() == 1
                        && Consumer.class.isAssignableFrom(method.getParameterTypes()[0]))
                {
                    addListener = method;
                    break;
                }
            }
            if (addListener != null)
                addListener.invoke(modBus, new LayerRegistrationConsumer());
            // The Forge bus comes from the static EVENT_BUS field. It is searched for addListener
            // the same way, and the hand-render consumer is attached there.
            Object forgeBus = Class.forName("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
            Method addForgeListener = null;
            for (Method method : forgeBus.getClass().getMethods())
            {
                if (method.getName().equals("addListener") && method.getParameterCount() == 1
                        && Consumer.class.isAssignableFrom(method.getParameterTypes()[0]))
                {
                    addForgeListener = method;
                    break;
                }
            }
            if (addForgeListener != null)
                addForgeListener.invoke(forgeBus, new FirstPersonHandConsumer());
            registered = true;
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
        }
    }

    /**
     * Bridges the mod-bus listener to addPlayerLayers, so both registration paths share the same
     * install logic.
     */
    private static final class LayerRegistrationConsumer implements Consumer<EntityRenderersEvent.AddLayers>
    {
        @Override
        public void accept(EntityRenderersEvent.AddLayers event)
        {
            MultiCosmeticArmorLayer.addPlayerLayers(event);
        }
    }

    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event)
    {
        // getSkin may return null for a name that has no renderer; those names are skipped.
        for (String skin : new String[]{"default", "slim"})
        {
            LivingEntityRenderer<?, ?> renderer = event.getSkin(skin);
            if (renderer != null)
                install(renderer);
        }
    }

    /**
     * Every failure is caught here. A renderer whose fields or layers do not match the expected
     * shape is left unchanged.
     */
    private static void install(Object renderer)
    {
        try
        {
            // The first non-static List field found, starting at the renderer's most derived class
            // and moving up, is taken as the layer list.
            Field layersField = findLayersField(renderer.getClass());
            if (layersField == null)
                return;
            layersField.setAccessible(true);
            Object rawLayers = layersField.get(renderer);
            if (!(rawLayers instanceof List<?>))
                return;
            @SuppressWarnings("unchecked")
            List<Object> layers = (List<Object>) rawLayers;
            boolean hasMultiArmor = false;
            boolean hasMultiHand = false;
            Object humanoidArmor = null;
            Object itemInHand = null;
            // One pass records whether wrappers are already present and keeps the first vanilla
            // armor and hand layers. Running install twice on the same renderer therefore adds
            // nothing the second time.
            for (Object layer : layers)
            {
                if (layer instanceof MultiCosmeticArmorLayer)
                    hasMultiArmor = true;
                if (layer instanceof MultiCosmeticHandLayer)
                    hasMultiHand = true;
                if (layer != null && humanoidArmor == null
                        && isLayerType(layer.getClass(), "net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer"))
                    humanoidArmor = layer;
                if (layer != null && itemInHand == null
                        && isLayerType(layer.getClass(), "net.minecraft.client.renderer.entity.layers.ItemInHandLayer"))
                    itemInHand = layer;
            }
            @SuppressWarnings({"unchecked", "rawtypes"})
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent =
                    (RenderLayerParent) renderer;
            // Wrappers are appended to the end of the list, so they run after every layer that was
            // already there. If the armor wrapper's constructor throws, the hand wrapper below is
            // skipped as well, because the catch block ends the method.
            if (!hasMultiArmor && humanoidArmor != null)
                layers.add(new MultiCosmeticArmorLayer(parent, humanoidArmor));
            if (!hasMultiHand && itemInHand != null)
                layers.add(new MultiCosmeticHandLayer(parent, itemInHand));
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
        }
    }

    /**
     * Walks up from the given class but stops before Object. If setAccessible throws on a matching
     * field, the search moves on to the next field instead of failing.
     */
    private static Field findLayersField(Class<?> type)
    {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass())
        {
            for (Field field : current.getDeclaredFields())
            {
                if (List.class.isAssignableFrom(field.getType()) && !java.lang.reflect.Modifier.isStatic(field.getModifiers()))
                {
                    try
                    {
                        field.setAccessible(true);
                        return field;
                    }
                    catch (RuntimeException ignored)
                    {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares class names along the superclass chain, so subclasses also count. For example, a
     * subclass of HumanoidArmorLayer fails on its own name and matches one step up.
     */
    private static boolean isLayerType(Class<?> type, String className)
    {
        for (Class<?> current = type; current != null; current = current.getSuperclass())
        {
            if (className.equals(current.getName()))
                return true;
        }
        return false;
    }

    /**
     * The RenderHandEvent listener attached to the Forge bus. Its only work is to forward each
     * event to CosmeticEditorRuntime.renderFirstPersonHands.
     */
    private static final class FirstPersonHandConsumer implements Consumer<RenderHandEvent>
    {
        private static boolean rendering;
        private static Object itemInHandRenderer;
        private static Method renderArmWithItem;

        @Override
        public void accept(RenderHandEvent event)
        {
            CosmeticEditorRuntime.renderFirstPersonHands(event);
        }

        /**
         * Calls the static no-argument method m_91087_ on the Minecraft class. Reflective failures
         * are passed on to the caller.
         */
        private static Object minecraftInstance() throws ReflectiveOperationException
        {
            return Class.forName("net.minecraft.client.Minecraft").getMethod("m_91087_").invoke(null);
        }

        /**
         * Returns the value of the first non-static instance field that holds an
         * AbstractClientPlayer, searching from the most derived class up. It returns null when
         * holder is null, when no field matches, or when every match is unreadable.
         */
        private static AbstractClientPlayer findClientPlayer(Object holder)
        {
            if (holder == null)
                return null;
            for (Class<?> current = holder.getClass(); current != null && current != Object.class; current = current.getSuperclass())
            {
                for (Field field : current.getDeclaredFields())
                {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()))
                        continue;
                    try
                    {
                        field.setAccessible(true);
                        Object value = field.get(holder);
                        if (value instanceof AbstractClientPlayer)
                            return (AbstractClientPlayer) value;
                    }
                    catch (ReflectiveOperationException | RuntimeException ignored)
                    {
                    }
                }
            }
            return null;
        }

        /**
         * A depth-bounded search for an object whose exact runtime class name equals className;
         * subclasses do not match. With depth 2, for example, it checks the holder, then the
         * values of its fields at depth 1, then their fields at depth 0, where only the name is
         * compared. The depth limit ends recursion even if references form a cycle.
         */
        private static Object findObjectByClassName(Object holder, String className, int depth)
        {
            if (holder == null || depth < 0)
                return null;
            if (className.equals(holder.getClass().getName()))
                return holder;
            if (depth == 0)
                return null;
            for (Class<?> current = holder.getClass(); current != null && current != Object.class; current = current.getSuperclass())
            {
                for (Field field : current.getDeclaredFields())
                {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive())
                        continue;
                    // Only fields whose declared type lies in the net.minecraft.client packages
                    // are followed. An object held through a field of any other declared type is
                    // never reached.
                    if (!field.getType().getName().startsWith("net.minecraft.client"))
                        continue;
                    try
                    {
                        field.setAccessible(true);
                        Object value = field.get(holder);
                        if (value == null)
                            continue;
                        Object found = findObjectByClassName(value, className, depth - 1);
                        if (found != null)
                            return found;
                    }
                    catch (ReflectiveOperationException | RuntimeException ignored)
                    {
                    }
                }
            }
            return null;
        }

        /**
         * Matches the first declared method up the hierarchy with ten parameters in this exact
         * order: a player type, two floats, InteractionHand, a float, ItemStack, a float,
         * PoseStack, MultiBufferSource and an int. Unlike findRenderMethod, it returns null when
         * nothing matches.
         */
        private static Method findFirstPersonRenderMethod(Class<?> type)
        {
            for (Class<?> current = type; current != null; current = current.getSuperclass())
            {
                for (Method method : current.getDeclaredMethods())
                {
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length != 10 || !AbstractClientPlayer.class.isAssignableFrom(params[0]))
                        continue;
                    // Non-primitive types are compared by name, so the check does not require
                    // those classes to be loaded through this class's references.
                    if (params[1] != float.class || params[2] != float.class
                            || !params[3].getName().equals("net.minecraft.world.InteractionHand")
                            || params[4] != float.class
                            || !params[5].getName().equals("net.minecraft.world.item.ItemStack")
                            || params[6] != float.class
                            || !params[7].getName().equals("com.mojang.blaze3d.vertex.PoseStack")
                            || !params[8].getName().equals("net.minecraft.client.renderer.MultiBufferSource")
                            || params[9] != int.class)
                    {
                        continue;
                    }
                    try
                    {
                        method.setAccessible(true);
                        return method;
                    }
                    catch (RuntimeException ignored)
                    {
                    }
                }
            }
            return null;
        }
    }

    /**
     * Finds a method shaped like a layer render call: PoseStack, MultiBufferSource, an int, a
     * LivingEntity subtype and six floats. Every class up to and including Object is searched. If
     * no accessible match is found, the IllegalStateException makes the calling constructor fail.
     */
    private static Method findRenderMethod(Class<?> type)
    {
        for (Class<?> current = type; current != null; current = current.getSuperclass())
        {
            for (Method method : current.getDeclaredMethods())
            {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 10
                        && params[0].getName().equals("com.mojang.blaze3d.vertex.PoseStack")
                        && params[1].getName().equals("net.minecraft.client.renderer.MultiBufferSource")
                        && params[2] == int.class
                        && LivingEntity.class.isAssignableFrom(params[3])
                        && params[4] == float.class && params[5] == float.class && params[6] == float.class
                        && params[7] == float.class && params[8] == float.class && params[9] == float.class)
                {
                    try
                    {
                        method.setAccessible(true);
                        return method;
                    }
                    catch (RuntimeException ignored)
                    {
                    }
                }
            }
        }
        throw new IllegalStateException("Could not find render-layer method");
    }

    /**
     * Returns null when the inventory manager has not been set. Otherwise it looks up the
     * client-side cosmetic armor inventory keyed by the player's m_20148_() value.
     */
    private static InventoryCosArmor cosmeticInventory(AbstractClientPlayer player)
    {
        return ModObjects.invMan == null ? null : ModObjects.invMan.getCosArmorInventoryClient(player.m_20148_());
    }

    /**
     * Called for each rendered player once this layer is in the renderer's list. It passes itself
     * and all frame arguments unchanged to CosmeticEditorRuntime.renderArmor.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch)
    {
        CosmeticEditorRuntime.renderArmor(this, poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount,
                partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * The hand counterpart of the armor wrapper. install builds it around the first
     * ItemInHandLayer, and its render is handled by CosmeticEditorRuntime.renderHands.
     */
    private static final class MultiCosmeticHandLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
    {
        private final Object vanillaHandLayer;
        private final Method renderMethod;
        private boolean rendering;

        private MultiCosmeticHandLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                                       Object vanillaHandLayer)
        {
            super(parent);
            this.vanillaHandLayer = vanillaHandLayer;
            // Uses the same signature search as the armor wrapper. If no match exists,
            // construction fails and install skips this layer.
            this.renderMethod = findRenderMethod(vanillaHandLayer.getClass());
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                            AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick,
                            float ageInTicks, float netHeadYaw, float headPitch)
        {
            CosmeticEditorRuntime.renderHands(this, poseStack, buffer, packedLight, player, limbSwing,
                    limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        }

        /**
         * Scans the non-static NonNullList fields of the layer's classes. The first list with nine
         * or more entries is taken as the main list, and the first list with exactly one entry as
         * the off list. For example, lists of size 36, 4 and 1 give {36-entry list, 1-entry list},
         * and the 4-entry list is ignored.
         */
        @SuppressWarnings("unchecked")
        private static NonNullList<ItemStack>[] findHandLists(Object layer)
        {
            NonNullList<ItemStack> mainHand = null;
            NonNullList<ItemStack> offHand = null;
            for (Class<?> current = layer.getClass(); current != null && current != Object.class; current = current.getSuperclass())
            {
                for (Field field : current.getDeclaredFields())
                {
                    if (!NonNullList.class.isAssignableFrom(field.getType())
                            || java.lang.reflect.Modifier.isStatic(field.getModifiers()))
                        continue;
                    try
                    {
                        field.setAccessible(true);
                        Object value = field.get(layer);
                        if (value instanceof NonNullList<?>)
                        {
                            NonNullList<ItemStack> list = (NonNullList<ItemStack>) value;
                            if (list.size() >= 9 && mainHand == null)
                                mainHand = list;
                            if (list.size() == 1 && offHand == null)
                                offHand = list;
                        }
                    }
                    catch (ReflectiveOperationException | RuntimeException ignored)
                    {
                    }
                }
            }
            // Returns null unless both lists were found; otherwise it returns a two-element array
            // with the main list first.
            return mainHand == null || offHand == null ? null : new NonNullList[]{mainHand, offHand};
        }
    }
}
