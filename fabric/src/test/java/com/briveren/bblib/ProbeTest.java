package com.briveren.bblib;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;
class ProbeTest {
    @Test void probe() throws Exception {
        System.out.println("CP=" + System.getProperty("java.class.path"));
        assertEquals(true, standin.launch.Launch.callInGame("fabric", "com.briveren.bblib.MixinProbe"));
    }
}
