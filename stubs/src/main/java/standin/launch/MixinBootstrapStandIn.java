// Stand-in host: tells Mixin which service the stand-in launcher provides.
package standin.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinBootstrapStandIn implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getServiceClassName() {
        return MixinServiceStandIn.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
