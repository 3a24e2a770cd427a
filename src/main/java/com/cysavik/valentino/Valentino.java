/*
 * Wraps one native client handle and sends every service call through it. Each public method
 * builds a CBOR payload. The private rpc puts that payload in a one-entry map keyed by the method
 * name, passes the encoded bytes to the native rpc, decodes the reply and returns the value stored
 * under the same key. The handle made by the constructor is shared by all calls and is released in
 * finalize.
 */
package com.cysavik.valentino;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the java api to the key management service.
 * Each instance of Valentino maps to 1 native client. Use the
 * methods provided below to interact with the service.
 */
public class Valentino {

    static {
        // Loads the native library from a fixed absolute path when the class is first initialised;
        // the native methods below depend on it.
        System.load("/opt/cysavik/libvalentino.so");
    }

    /**
     * Native client handle, used by every call and set to zero once finalize has freed it.
     */
    private long clientPtr;

    static native long newClient(String endpoint);

    static native void freeClient(long clientPtr);

    static native void clearCache(long clientPtr);

    static native byte[] rpc(long clientPtr, byte[] request);

    public Valentino() throws ValentinoException {
        // getenv returns null when the variable is unset, and that null is passed to newClient as
        // it is.
        String endpoint = System.getenv("CYSAVIK_API_ENDPOINT");
        this.clientPtr = newClient(endpoint);
    }

    public Valentino(String endpoint) throws ValentinoException {
        this.clientPtr = newClient(endpoint);
    }

    public void clearCache() {
        clearCache(this.clientPtr);
    }

    @Override
    public void finalize() {
        freeClient(clientPtr);
        this.clientPtr = 0;
    }

    public void auth(String auth) throws ValentinoException {
        DataItem di = new CborBuilder()
            .addMap()
                .put("Basic", auth)
            .end().build().get(0);

        // ignore response
        rpc("auth", di);
    }

    public void terminate() throws ValentinoException {
        DataItem di = new CborBuilder()
            .addArray()
            .end().build().get(0);

        // ignore response
        rpc("terminate", di);
    }

    public List<Sobject> listKeys() throws ValentinoException {
        // The reply is cast to an array, and each element becomes one Sobject.
        Array res = (Array)rpc("list_keys", null);

        List<Sobject> sobjects = new ArrayList<>();

        for (DataItem item : res.getDataItems()) {
            sobjects.add(new Sobject(item));
        }
        return sobjects;
    }

    public Kid lookup(String name) throws ValentinoException {
        // The name is sent as the payload, and only the first element of the reply array is used,
        // so an empty reply throws IndexOutOfBoundsException.
        Array res = (Array)rpc("list_keys", new UnicodeString(name));
        Map m = (Map)res.getDataItems().get(0);
        return new Kid(((UnicodeString)m.get(new UnicodeString("kid"))).getString());
    }

    public EncryptResponse encrypt(EncryptRequest request) throws ValentinoException {
        DataItem res = rpc("encrypt_data", request.toDataItem());
        return new EncryptResponse(res);
    }

    public DecryptResponse decrypt(DecryptRequest request) throws ValentinoException {
        DataItem res = rpc("decrypt_data", request.toDataItem());
        return new DecryptResponse(res);
    }

    // Sends {method: payload} to the native client; a string reply is an error message.
    private DataItem rpc(String method, DataItem payload) throws ValentinoException {
        UnicodeString key = new UnicodeString(method);
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        try {
            new CborEncoder(bStream).encode(new Map().put(key, payload));
        } catch (CborException e) {
            throw new ValentinoException("unexpected cbor error");
        }
        byte[] reqBytes = bStream.toByteArray();

        byte[] resBytes = rpc(clientPtr, reqBytes);

        ByteArrayInputStream rStream = new ByteArrayInputStream(resBytes);
        DataItem res;
        try {
            res = new CborDecoder(rStream).decodeNext();
        } catch (CborException e) {
            throw new ValentinoException("unexpected cbor error");
        }
        // A bare string reply is turned into an exception that carries that string.
        if (res instanceof UnicodeString) {
            throw new ValentinoException(((UnicodeString)res).getString());
        }
        Map m = (Map)res;
        // Returns the entry keyed by the method name; for example, encrypt reads the value under
        // "encrypt_data".
        return m.get(key);
    }
}
