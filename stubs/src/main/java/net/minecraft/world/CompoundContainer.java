// Stand-in for Minecraft's CompoundContainer: two containers shown as one (a double chest). The halves are
// private, as in the game; mods reach them through a mixin accessor.
package net.minecraft.world;

public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container container1, Container container2) {
        this.container1 = container1;
        this.container2 = container2;
    }
}
