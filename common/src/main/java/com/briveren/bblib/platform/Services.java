package com.briveren.bblib.platform;

import com.briveren.bblib.platform.services.INetworkHelper;
import com.briveren.bblib.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

/**
 * The loader's helpers, found through META-INF/services. NETWORK is one shared instance: the
 * NeoForge side queues registrations on it and flushes them later.
 */
public final class Services {
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);
    public static final INetworkHelper NETWORK = load(INetworkHelper.class);

    private Services() {
    }

    public static <T> T load(Class<T> type) {
        return ServiceLoader.load(type, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + type.getName() + " service for this loader"));
    }
}
