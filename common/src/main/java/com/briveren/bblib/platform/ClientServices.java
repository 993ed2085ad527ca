/*
 * Holds the client helper implementation, looked up once through Services when this class
 * initializes.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.platform.services.IClientHelper;

public final class ClientServices {
    public static final IClientHelper PLATFORM = Services.load(IClientHelper.class);

    private ClientServices() {
    }
}
