// Stand-in for Minecraft's MultilineTextField: only the selection anchor, a mixin accessor target.
package net.minecraft.client.gui.components;

public class MultilineTextField {
    private int selectCursor;
}
