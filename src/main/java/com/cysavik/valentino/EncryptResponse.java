/*
 * Unpacks an encrypt reply map. The "cipher" entry is read as a byte string without a check, while
 * "iv" and "tag" are read only when their keys exist and otherwise stay null.
 */
package com.cysavik.valentino;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

public class EncryptResponse {
    private byte[] cipher;
    private byte[] iv;
    private byte[] tag;

    public byte[] getCipher() {
        return cipher;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getTag() {
        return tag;
    }

    EncryptResponse(DataItem dataItem) {
        Map map = (Map)dataItem;

        this.cipher = ((ByteString)map.get(new UnicodeString("cipher"))).getBytes();
        UnicodeString ivKey = new UnicodeString("iv");
        // Checking the key set first keeps an absent entry from failing the ByteString read.
        if(map.getKeys().contains(ivKey)) {
            this.iv = ((ByteString)map.get(ivKey)).getBytes();
        }

        UnicodeString tagKey = new UnicodeString("tag");
        if(map.getKeys().contains(tagKey)) {
            this.tag = ((ByteString)map.get(tagKey)).getBytes();
        }
    }
}
