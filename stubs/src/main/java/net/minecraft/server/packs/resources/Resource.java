// Stand-in for Minecraft's Resource: one file of one pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public record Resource(String sourcePackId, Path path) {
    public BufferedReader openAsReader() throws IOException {
        return Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }
}
