/*
 * Converts one requested key into the TrustedKey sent to a JPD by copying its alias and public
 * key; a null request maps to null.
 */
package org.jalrenor.mc.jpd.internal;

import org.jalrenor.mc.clients.key.TrustedKey;

public class JpdPropagateKeyMapperImpl implements JpdPropagateKeyMapper {
    @Override
    public TrustedKey map(JpdPropagateKeysRequest.PropagateKeyRequest propagateKeyRequest) {
        if (propagateKeyRequest == null) {
            return null;
        }
        var trustedKey = TrustedKey.builder();
        trustedKey.alias(propagateKeyRequest.getAlias());
        trustedKey.publicKey(propagateKeyRequest.getPublicKey());
        return trustedKey.build();
    }
}
