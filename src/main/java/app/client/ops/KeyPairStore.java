/*
 * Abstracts saving a key pair and loading one back by name.
 */
package app.client.ops;

import java.security.KeyPair;

public interface KeyPairStore {
   void storeKeyPair(KeyPair keyPair);

   KeyPair loadKeyPair(String name);
}
