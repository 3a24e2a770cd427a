// Example: authenticates, lists the keys, looks one up by name and encrypts a text with AES in GCM,
// then decrypts it back. Run: java -cp <classes and cbor jar> example/Example.java CREDENTIAL KEY TEXT
import com.cysavik.valentino.Algorithm;
import com.cysavik.valentino.CipherMode;
import com.cysavik.valentino.DecryptRequest;
import com.cysavik.valentino.EncryptRequest;
import com.cysavik.valentino.EncryptResponse;
import com.cysavik.valentino.Kid;
import com.cysavik.valentino.Sobject;
import com.cysavik.valentino.Valentino;
import com.cysavik.valentino.ValentinoException;

import java.nio.charset.StandardCharsets;

/**
 * Expects the credential, the key name and the text as the first three arguments; one that is
 * missing fails with ArrayIndexOutOfBoundsException only when it is read, after the connection is
 * already made.
 */
public class Example {

    public static void main(String[] args) throws ValentinoException {
        Valentino valentino = new Valentino();
        // Authentication comes first, because the tests show that listKeys is refused on an
        // unauthenticated session.
        valentino.auth(args[0]);
        for (Sobject key : valentino.listKeys()) {
            System.out.println("key    " + key.getKid() + " " + key.getName() + " " + key.getObjType());
        }
        Kid kid = valentino.lookup(args[1]);
        // No IV is set, so the IV and the GCM tag come back in the response, and the decrypt call
        // below must be given both of them.
        EncryptResponse enc = valentino.encrypt(EncryptRequest.builder().setKid(kid)
            .setPlain(args[2].getBytes(StandardCharsets.UTF_8)).setAlg(Algorithm.AES)
            .setMode(CipherMode.GCM).build());
        System.out.println("cipher " + hex(enc.getCipher()));
        System.out.println("iv     " + hex(enc.getIv()));
        System.out.println("tag    " + hex(enc.getTag()));
        // Decryption has to repeat the same key, algorithm and mode as the encryption, and pass
        // the IV and tag it returned, or the plaintext cannot be recovered.
        byte[] plain = valentino.decrypt(DecryptRequest.builder().setKid(kid).setCipher(enc.getCipher())
            .setAlg(Algorithm.AES).setMode(CipherMode.GCM).setIv(enc.getIv()).setTag(enc.getTag())
            .build()).getPlain();
        System.out.println("plain  " + new String(plain, StandardCharsets.UTF_8));
        valentino.terminate();
    }

    /**
     * Writes each byte as two lowercase hex digits, with negative bytes read as unsigned, so the
     * bytes 10 and -1 give "0aff".
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
