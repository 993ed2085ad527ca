// Stand-in for Fabric's ModMetadata.
package net.fabricmc.loader.api.metadata;

public record ModMetadata(String getId, String getName) {
}
