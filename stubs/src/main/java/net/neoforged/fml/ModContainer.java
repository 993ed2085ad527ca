// Stand-in for FML's ModContainer.
package net.neoforged.fml;

public class ModContainer {
    private final String modId;

    /**
     * Takes a bare id, not FML's IModInfo.
     */
    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

}
