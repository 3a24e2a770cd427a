/*
 * Collects the arguments for a decrypt call through a builder and turns them into the CBOR map
 * that Valentino.decrypt sends. The builder fills one shared instance, so build returns that same
 * object, and later setter calls on the builder still change it. toDataItem nests the key id under
 * "key", always writes "cipher", and adds alg, mode, iv and tag only when they were set.
 */
package com.cysavik.valentino;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;

/**
 * Used to pass arguments required for decrypt oeperation
 */
public class DecryptRequest {

    private Kid kid;
    private byte[] cipher;
    private Algorithm alg;
    private CipherMode mode;
    private byte[] iv;
    private byte[] tag;

    DataItem toDataItem() {
        MapBuilder<CborBuilder> mb =  new CborBuilder().addMap();
        // The kid must be set before encoding, because calling kid.toString() on a null kid throws
        // NullPointerException.
        mb.putMap("key").put("kid", kid.toString()).end();
        mb.put("cipher", cipher);
        if (alg != null) {
            // An enum's toString gives its constant name, so GCM is sent as the string "GCM".
            mb.put("alg", alg.toString());
        }
        if (mode != null) {
            mb.put("mode", mode.toString());
        }
        if (iv != null) {
            mb.put("iv", iv);
        }
        if (tag != null) {
            mb.put("tag", tag);
        }
        // end closes the map, and build returns a list whose first and only element is that map.
        return mb.end().build().get(0);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private DecryptRequest req;

        Builder() {
            req = new DecryptRequest();
        }

        public Builder setKid(Kid kid) {
            req.kid = kid;
            return this;
        }

        public Builder setKid(String kidString) {
            req.kid = new Kid(kidString);
            return this;
        }

        public Builder setCipher(byte[] cipher) {
            req.cipher = cipher;
            return this;
        }

        public Builder setAlg(Algorithm alg) {
            req.alg = alg;
            return this;
        }

        public Builder setMode(CipherMode mode) {
            req.mode = mode;
            return this;
        }

        public Builder setIv(byte[] iv) {
            req.iv = iv;
            return this;
        }

        public Builder setTag(byte[] tag) {
            req.tag = tag;
            return this;
        }

        public DecryptRequest build() {
            return req;
        }
    }
}
