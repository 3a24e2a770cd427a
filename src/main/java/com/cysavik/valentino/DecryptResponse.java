/*
 * Reads the decrypted bytes from the reply map's "plain" byte string; if that entry is missing,
 * reading it fails.
 */
package com.cysavik.valentino;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * Holds the result of the decrypt operation.
 */
public class DecryptResponse {
    private byte[] plain;

    public byte[] getPlain() {
        return plain;
    }

    DecryptResponse(DataItem data) {
        Map map = (Map)data;
        this.plain = ((ByteString)map.get(new UnicodeString("plain"))).getBytes();
    }
}
