/*
 * Gets one metadata key and value per call; StreamProxy calls it from its relay threads.
 */
package com.shoutem.stream;

public interface MetadataCallback {

    void playerMetadata(String key, String val);
}
