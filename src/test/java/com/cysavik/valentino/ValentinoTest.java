/*
 * Exercises the client against a running key service: connect gives each test a fresh Valentino,
 * and free releases it afterwards. Tests that need a session authenticate with the fixed
 * credential first. They cover failed connections, call order around auth, listing and lookup, AES
 * round trips in GCM and CBC, the key list cache and ending a session. The service must accept
 * test-credential and serve exactly two keys, app-aes of type AES and app-rsa of type RSA.
 */
package com.cysavik.valentino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Valentino as a caller uses it, against the service that the README's test command starts.
 */
public class ValentinoTest {

    private static final String CREDENTIAL = "test-credential";
    /**
     * Fourteen bytes of UTF-8 text, which is shorter than one 16-byte AES block.
     */
    private static final byte[] PLAIN = "attack at dawn".getBytes(StandardCharsets.UTF_8);

    private Valentino valentino;

    @Before
    public void connect() throws ValentinoException {
        valentino = new Valentino();
    }

    @After
    public void free() {
        // Runs after every test, including those that have already terminated the session.
        valentino.finalize();
    }

    /**
     * Authenticates before the lookup, because the session refuses key calls until auth succeeds.
     */
    private Kid authAndLookupAes() throws ValentinoException {
        valentino.auth(CREDENTIAL);
        return valentino.lookup("app-aes");
    }

    @Test
    public void connectRefusesAMissingOrUnreachableEndpoint() {
        // A null endpoint and a port with nothing listening must both surface as
        // ValentinoException.
        assertThrows(ValentinoException.class, () -> new Valentino(null));
        assertThrows(ValentinoException.class, () -> new Valentino("localhost:1"));
    }

    @Test
    public void authRefusesCallsBeforeItAndAWrongCredential() throws ValentinoException {
        // Before auth, listing keys is refused.
        assertThrows(ValentinoException.class, valentino::listKeys);
        ValentinoException e = assertThrows(ValentinoException.class, () -> valentino.auth("wrong"));
        // The rejection text from the service reaches the caller unchanged as the exception
        // message.
        assertEquals("invalid credential", e.getMessage());
        // A failed auth leaves the object usable, so the right credential then succeeds on the
        // same connection.
        valentino.auth(CREDENTIAL);
        valentino.listKeys();
    }

    @Test
    public void listKeysGivesEachServedKey() throws ValentinoException {
        valentino.auth(CREDENTIAL);
        Map<String, ObjectType> types = new HashMap<>();
        // Collects name to type, so two keys with the same name would merge into one entry; the
        // check therefore compares names and types, not counts.
        for (Sobject key : valentino.listKeys()) {
            types.put(key.getName(), key.getObjType());
        }
        Map<String, ObjectType> expected = new HashMap<>();
        expected.put("app-aes", ObjectType.AES);
        expected.put("app-rsa", ObjectType.RSA);
        assertEquals(expected, types);
    }

    @Test
    public void lookupGivesTheListedKid() throws ValentinoException {
        valentino.auth(CREDENTIAL);
        for (Sobject key : valentino.listKeys()) {
            // Kids are compared by their string forms, so a lookup by name must give the same id
            // that the list reported.
            assertEquals(key.getKid().toString(), valentino.lookup(key.getName()).toString());
        }
    }

    @Test
    public void gcmRoundTripGivesTheTagBack() throws ValentinoException {
        // No IV is passed to encrypt, so the test relies on the response to supply both the IV and
        // the tag that decrypt needs.
        Kid kid = authAndLookupAes();
        EncryptResponse enc = valentino.encrypt(EncryptRequest.builder().setKid(kid).setPlain(PLAIN)
            .setAlg(Algorithm.AES).setMode(CipherMode.GCM).build());
        assertNotNull(enc.getTag());
        DecryptResponse dec = valentino.decrypt(DecryptRequest.builder().setKid(kid)
            .setCipher(enc.getCipher()).setAlg(Algorithm.AES).setMode(CipherMode.GCM)
            .setIv(enc.getIv()).setTag(enc.getTag()).build());
        assertArrayEquals(PLAIN, dec.getPlain());
    }

    @Test
    public void cbcRoundTripWithTheCallersIv() throws ValentinoException {
        // Uses the String overload of setKid, alongside the Kid form that the GCM test uses.
        String kid = authAndLookupAes().toString();
        // Sixteen ASCII bytes, the AES block size that a CBC IV needs; decrypt gets the same
        // array, because a different IV would corrupt the first plaintext block.
        byte[] iv = "sixteen byte iv!".getBytes(StandardCharsets.UTF_8);
        EncryptResponse enc = valentino.encrypt(EncryptRequest.builder().setKid(kid).setPlain(PLAIN)
            .setAlg(Algorithm.AES).setMode(CipherMode.CBC).setIv(iv).build());
        DecryptResponse dec = valentino.decrypt(DecryptRequest.builder().setKid(kid)
            .setCipher(enc.getCipher()).setAlg(Algorithm.AES).setMode(CipherMode.CBC).setIv(iv).build());
        assertArrayEquals(PLAIN, dec.getPlain());
    }

    @Test
    public void clearCacheDropsTheCachedKeyList() throws ValentinoException {
        valentino.auth(CREDENTIAL);
        List<Sobject> listed = valentino.listKeys();
        valentino.terminate();
        // After terminate, the list still comes back with the same size, so it is served from a
        // cache rather than from the ended session.
        assertEquals(listed.size(), valentino.listKeys().size());
        valentino.clearCache();
        // Once clearCache has emptied the cache, listKeys has to ask the service, which now
        // refuses the terminated session.
        assertThrows(ValentinoException.class, valentino::listKeys);
    }

    @Test
    public void terminateEndsTheSession() throws ValentinoException {
        Kid kid = authAndLookupAes();
        valentino.terminate();
        // The kid looked up before terminate can no longer be used to encrypt.
        assertThrows(ValentinoException.class, () -> valentino.encrypt(EncryptRequest.builder()
            .setKid(kid).setPlain(PLAIN).setAlg(Algorithm.AES).build()));
    }
}
