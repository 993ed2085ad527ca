/*
 * Wraps a Container so it can act as a hash key. Two CompoundContainer objects count as the same
 * key when they join the same two halves, in either order. Any other container matches only itself
 * by reference. Both equals and hashCode read the halves through a mixin accessor.
 */
package com.briveren.bblib.item;

import com.briveren.bblib.mixin.CompoundContainerAccessor;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;

public record ContainerKey(Container container) {
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ContainerKey other)) {
            return false;
        }
        if (container == other.container) {
            return true;
        }

        // For two separately built compounds over halves A and B, (A,B) matches both (A,B) and
        // (B,A); any other pairing is unequal.
        if (container instanceof CompoundContainer thisCompound
                && other.container instanceof CompoundContainer otherCompound) {
            Container thisContainer1 = ((CompoundContainerAccessor) thisCompound).bblib$container1();
            Container thisContainer2 = ((CompoundContainerAccessor) thisCompound).bblib$container2();
            Container otherContainer1 = ((CompoundContainerAccessor) otherCompound).bblib$container1();
            Container otherContainer2 = ((CompoundContainerAccessor) otherCompound).bblib$container2();

            return (thisContainer1 == otherContainer1 && thisContainer2 == otherContainer2)
                    || (thisContainer1 == otherContainer2 && thisContainer2 == otherContainer1);
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (container instanceof CompoundContainer compound) {
            CompoundContainerAccessor accessor = (CompoundContainerAccessor) compound;
            // XOR of the halves' identity hashes ignores order, so (A,B) and (B,A) hash alike, as
            // equals requires.
            return System.identityHashCode(accessor.bblib$container1()) ^ System.identityHashCode(accessor.bblib$container2());
        }
        return container.hashCode();
    }
}
