package com.briveren.bblib;

import com.briveren.bblib.item.CraftingRemainderSetter;
import java.util.concurrent.Callable;
import net.minecraft.world.item.*;

public class MixinProbe implements Callable<Object> {
    public Object call() {
        Item item = new Item();
        ItemStackTemplate t = new ItemStackTemplate(Items.STONE, 1);
        ((CraftingRemainderSetter) item).bblib$setCraftingRemainder(t);
        return item.getCraftingRemainder() == t;
    }
}
