/*
 * Declares a store that saves key pairs and loads one by owner id.
 */
package app.routes;

import java.security.KeyPair;

public interface KeyPairStore {
    void saveKeyPair(KeyPair keyPair);

    KeyPair loadKeyPair(String ownerId);
}
