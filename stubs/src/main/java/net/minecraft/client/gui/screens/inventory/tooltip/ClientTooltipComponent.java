// Stand-in for Minecraft's ClientTooltipComponent: one tooltip line or image, printed by toString.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface ClientTooltipComponent {
    int getWidth(Font font);

    int getHeight(Font font);

    static ClientTooltipComponent create(FormattedCharSequence text) {
        record Text(FormattedCharSequence text) implements ClientTooltipComponent {
            public int getWidth(Font font) {
                return font.width(text);
            }

            public int getHeight(Font font) {
                return 10;
            }

            public String toString() {
                return text.text();
            }
        }
        return new Text(text);
    }

    /** The stand-in draws no images: the data shows as a 16 x 16 box named after its class. */
    static ClientTooltipComponent create(TooltipComponent data) {
        record Image(TooltipComponent data) implements ClientTooltipComponent {
            public int getWidth(Font font) {
                return 16;
            }

            public int getHeight(Font font) {
                return 16;
            }

            public String toString() {
                return "[" + data.getClass().getSimpleName() + "]";
            }
        }
        return new Image(data);
    }
}
