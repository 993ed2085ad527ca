// Stand-in for FML's FMLEnvironment.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static boolean production;

    private FMLEnvironment() {
    }

    /** Stand-in host: set by the stand-in loader before any mod code runs. */
    public static void setup(boolean isProduction) {
        production = isProduction;
    }

    public static Dist getDist() {
        return Dist.CLIENT;
    }

    public static boolean isProduction() {
        return production;
    }
}
