// Stand-in for the key management service, for tests and the example only: the keys live in
// memory and are lost when it stops.
// Run: java -cp <the cbor jar> stubs/ValentinoServer.java PORT CREDENTIAL NAME=TYPE...
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.UnicodeString;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public class ValentinoServer {

    static class Sobject {
        final String kid = UUID.randomUUID().toString();
        final String name, type;
        final Key encryptKey, decryptKey;

        Sobject(String name, String type) throws Exception {
            this.name = name;
            this.type = type;
            if (type.equals("RSA") || type.equals("EC") || type.equals("DSA")) {
                KeyPair pair = KeyPairGenerator.getInstance(type).generateKeyPair();
                encryptKey = pair.getPublic();
                decryptKey = pair.getPrivate();
            } else {
                String alg = type.equals("DES3") ? "DESede" : type.equals("HMAC") ? "HmacSHA256" : type;
                encryptKey = decryptKey = KeyGenerator.getInstance(alg).generateKey();
            }
        }
    }

    static final java.util.Map<String, Sobject> keys = new LinkedHashMap<>();
    static String credential;

    public static void main(String[] args) throws Exception {
        credential = args[1];
        for (int i = 2; i < args.length; i++) {
            String[] nameType = args[i].split("=", 2);
            Sobject key = new Sobject(nameType[0], nameType[1]);
            keys.put(key.kid, key);
            System.out.println(key.kid + " " + key.name + " " + key.type);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    // One connection is one session: reads request frames until the client closes it.
    static void serve(Socket socket) {
        boolean authenticated = false;
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(s.getInputStream());
             DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            while (true) {
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                DataItem reply;
                try {
                    Map map = (Map)CborDecoder.decode(request).get(0);
                    DataItem method = map.getKeys().iterator().next();
                    DataItem payload = map.get(method);
                    String name = text(method);
                    DataItem result = null;
                    if (name.equals("auth")) {
                        authenticated = credential.equals(text(get(payload, "Basic")));
                        if (!authenticated) {
                            throw new Exception("invalid credential");
                        }
                    } else if (!authenticated) {
                        throw new Exception("not authenticated");
                    } else if (name.equals("terminate")) {
                        authenticated = false;
                    } else if (name.equals("list_keys")) {
                        result = listKeys(payload);
                    } else if (name.equals("encrypt_data") || name.equals("decrypt_data")) {
                        result = crypt(payload, name.equals("encrypt_data"));
                    } else {
                        throw new Exception("unknown method " + name);
                    }
                    reply = new Map().put(method, result);
                } catch (Exception e) {
                    reply = new UnicodeString(e.getMessage() != null ? e.getMessage() : e.toString());
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new CborEncoder(bytes).encode(reply);
                out.writeInt(bytes.size());
                bytes.writeTo(out);
                out.flush();
            }
        } catch (Exception e) {
            // the client closed the connection
        }
    }

    static DataItem get(DataItem map, String key) {
        return ((Map)map).get(new UnicodeString(key));
    }

    static String text(DataItem item) {
        return ((UnicodeString)item).getString();
    }

    static byte[] bytes(DataItem map, String key) {
        DataItem item = get(map, key);
        return item == null ? null : ((ByteString)item).getBytes();
    }

    static Array listKeys(DataItem payload) {
        Array result = new Array();
        for (Sobject key : keys.values()) {
            if (!(payload instanceof UnicodeString) || text(payload).equals(key.name)) {
                result.add(new Map().put(new UnicodeString("kid"), new UnicodeString(key.kid))
                    .put(new UnicodeString("name"), new UnicodeString(key.name))
                    .put(new UnicodeString("obj_type"), new UnicodeString(key.type)));
            }
        }
        return result;
    }

    static Map crypt(DataItem payload, boolean encrypt) throws Exception {
        Sobject key = keys.get(text(get(get(payload, "key"), "kid")));
        if (key == null) {
            throw new Exception("unknown key");
        }
        String alg = get(payload, "alg") != null ? text(get(payload, "alg")) : key.type;
        String mode = get(payload, "mode") != null ? text(get(payload, "mode")) : "CBC";
        String transformation = alg.equals("RSA") ? "RSA/ECB/PKCS1Padding"
            : (alg.equals("DES3") ? "DESede" : alg) + "/" + (mode.equals("CBCNOPAD") ? "CBC/NoPadding"
            : mode.equals("ECB") || mode.equals("CBC") ? mode + "/PKCS5Padding" : mode + "/NoPadding");
        boolean gcm = !alg.equals("RSA") && mode.equals("GCM");
        Cipher cipher = Cipher.getInstance(transformation);
        int opMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        Key jceKey = encrypt ? key.encryptKey : key.decryptKey;
        byte[] iv = bytes(payload, "iv");
        byte[] tag = bytes(payload, "tag");
        byte[] input = bytes(payload, encrypt ? "plain" : "cipher");
        int tagLen = get(payload, "tag_len") != null
            ? ((Number)get(payload, "tag_len")).getValue().intValue() : 128;
        if (gcm && encrypt && iv == null) {
            iv = new byte[12];
            new SecureRandom().nextBytes(iv);
        }
        if (gcm && !encrypt && tag != null) {
            tagLen = tag.length * 8;
            input = Arrays.copyOf(input, input.length + tag.length);
            System.arraycopy(tag, 0, input, input.length - tag.length, tag.length);
        }
        if (iv == null) {
            cipher.init(opMode, jceKey);
        } else {
            cipher.init(opMode, jceKey, gcm ? new GCMParameterSpec(tagLen, iv) : new IvParameterSpec(iv));
        }
        byte[] output = cipher.doFinal(input);
        if (!encrypt) {
            return new Map().put(new UnicodeString("plain"), new ByteString(output));
        }
        int cipherLen = output.length - (gcm ? tagLen / 8 : 0);
        Map result = new Map().put(new UnicodeString("cipher"), new ByteString(Arrays.copyOf(output, cipherLen)));
        if (cipher.getIV() != null) {
            result.put(new UnicodeString("iv"), new ByteString(cipher.getIV()));
        }
        if (gcm) {
            result.put(new UnicodeString("tag"), new ByteString(Arrays.copyOfRange(output, cipherLen, output.length)));
        }
        return result;
    }
}
