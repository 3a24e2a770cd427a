/*
 * Collects the arguments for an encrypt call through a builder and turns them into the CBOR map
 * that Valentino.encrypt sends. The builder fills one shared instance, so build returns that same
 * object, and later setter calls on the builder still change it. toDataItem nests the key id under
 * "key", always writes "plain" and "alg", and adds mode, iv and tag_len only when they were set.
 */
package com.cysavik.valentino;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;

/**
 * Used to pass arguments required for encrypt oeperation
 */
public class EncryptRequest {
    private Kid kid;
    private byte[] plain;
    private Algorithm alg;
    private CipherMode mode;
    private byte[] iv;
    /**
     * This is boxed so that an unset tag length stays null and is left out of the map.
     */
    private Integer tagLen;

    DataItem toDataItem() {
        MapBuilder<CborBuilder> mb =  new CborBuilder().addMap();
        // The kid must be set before encoding, because calling kid.toString() on a null kid throws
        // NullPointerException.
        mb.putMap("key").put("kid", kid.toString()).end();
        mb.put("plain", plain);
        // alg is written without a null check, so leaving it unset makes toDataItem throw
        // NullPointerException.
        mb.put("alg", alg.toString());
        if (mode != null) {
            mb.put("mode", mode.toString());
        }
        if (iv != null) {
            mb.put("iv", iv);
        }
        if (tagLen  != null) {
            // The length is written as a CBOR integer under the key "tag_len"; for example,
            // setTagLen(16) adds tag_len: 16.
            mb.put("tag_len", tagLen.intValue());
        }
        return mb.end().build().get(0);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private EncryptRequest req;

        Builder() {
            req = new EncryptRequest();
        }

        public Builder setKid(Kid kid) {
            req.kid = kid;
            return this;
        }

        public Builder setKid(String kidString) {
            req.kid = new Kid(kidString);
            return this;
        }

        public Builder setPlain(byte[] plain) {
            req.plain = plain;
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

        public Builder setTagLen(int tagLen) {
            req.tagLen = new Integer(tagLen);
            return this;
        }

        public EncryptRequest build() {
            return req;
        }
    }
}
