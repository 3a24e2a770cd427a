/*
 * Builds request payloads and parses hand-made reply maps with the CBOR library, checking the
 * field names and value types that requests write and responses accept, so no connection is ever
 * opened. The get helper walks nested maps by text key so that each test can reach fields such as
 * key → kid.
 */
package com.cysavik.valentino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import org.junit.Test;

/**
 * The payloads that requests write and the replies that responses read, without a service.
 */
public class MessagesTest {

    /**
     * Casts to a CBOR map and looks the key up as a text string, giving null when it is absent; a
     * non-map argument fails with ClassCastException.
     */
    private static DataItem get(DataItem map, String key) {
        return ((Map)map).get(new UnicodeString(key));
    }

    @Test
    public void requestsNestTheKidAndLeaveOutUnsetFields() {
        DataItem enc = EncryptRequest.builder().setKid("k1").setPlain(new byte[]{1})
            .setAlg(Algorithm.AES).build().toDataItem();
        // No alg is set here and nothing throws, unlike the encrypt payload in
        // encryptWithoutAlgThrows.
        DataItem dec = DecryptRequest.builder().setKid(new Kid("k1")).setCipher(new byte[]{2})
            .build().toDataItem();
        // The kid set as a plain string and the kid set through Kid both end up as text under key
        // → kid, so the two setKid forms write the same nesting.
        assertEquals(new UnicodeString("k1"), get(get(enc, "key"), "kid"));
        assertEquals(new UnicodeString("k1"), get(get(dec, "key"), "kid"));
        // key, plain, alg
        assertEquals(3, ((Map)enc).getKeys().size());
        // key, cipher
        assertEquals(2, ((Map)dec).getKeys().size());
    }

    @Test
    public void encryptWritesTagLenAsInteger() {
        DataItem enc = EncryptRequest.builder().setKid("k1").setPlain(new byte[]{1})
            .setAlg(Algorithm.AES).setTagLen(96).build().toDataItem();
        // The tag length is stored as a CBOR unsigned integer under tag_len, not as text.
        assertEquals(new UnsignedInteger(96), get(enc, "tag_len"));
    }

    @Test(expected = NullPointerException.class)
    public void encryptWithoutAlgThrows() {
        // Without alg, the encrypt chain fails with NullPointerException in build or in
        // toDataItem; the test does not tell which.
        EncryptRequest.builder().setKid("k1").setPlain(new byte[]{1}).build().toDataItem();
    }

    @Test
    public void encryptResponseWithoutIvOrTagLeavesThemNull() {
        EncryptResponse res = new EncryptResponse(
            new CborBuilder().addMap().put("cipher", new byte[]{3}).end().build().get(0));
        assertNull(res.getIv());
        assertNull(res.getTag());
    }

    @Test(expected = IllegalArgumentException.class)
    public void sobjectRejectsAnUnknownObjType() {
        // AES256 is not accepted as an object type, so building the key fails with
        // IllegalArgumentException rather than keeping the text.
        new Sobject(new CborBuilder().addMap().put("kid", "k1").put("name", "n")
            .put("obj_type", "AES256").end().build().get(0));
    }
}
