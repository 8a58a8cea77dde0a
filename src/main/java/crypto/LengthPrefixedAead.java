/*
 * Envelope encryption over AeadPrimitive. Each encrypt call makes a new data key, seals it with
 * the wrapped primitive, and seals the payload with a primitive built from that key. decrypt reads
 * the length header, unseals the data key and rebuilds the same primitive. Output is a 4-byte
 * big-endian length, then the sealed data key, then the payload ciphertext.
 */
package crypto;

import keyproto.KeyTemplate;

import keys.AeadPrimitive;
import keys.KeyRegistry;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Encrypts with a fresh data key made from the key template and puts that data key,
 * encrypted by the wrapped primitive, in front of the ciphertext together with its length.
 */
public final class LengthPrefixedAead implements AeadPrimitive {

    private final AeadPrimitive primitive;
    private final KeyTemplate keyTemplate;

    /**
     * @param keyTemplate template of the data keys
     * @param primitive encrypts and decrypts the data keys
     */
    public LengthPrefixedAead(KeyTemplate keyTemplate, AeadPrimitive primitive) {
        this.keyTemplate = keyTemplate;
        this.primitive = primitive;
    }

    /**
     * The data key is sealed and unsealed with this empty AAD on both sides, so the caller's aad
     * binds only the payload ciphertext.
     */
    private static final byte[] EMPTY_AAD = new byte[0];

    @Override
    public byte[] encrypt(byte[] plaintext, byte[] aad) throws GeneralSecurityException {
        byte[] dek = KeyRegistry.newKey(keyTemplate).e();
        byte[] encryptedDek = primitive.encrypt(dek, EMPTY_AAD);
        AeadPrimitive restorable =
                KeyRegistry.getPrimitive(keyTemplate.S(), dek, AeadPrimitive.class);
        byte[] ciphertext = restorable.encrypt(plaintext, aad);
        return concatWithLength(encryptedDek, ciphertext);
    }

    private byte[] concatWithLength(byte[] encryptedDek, byte[] ciphertext) {
        // Example: a 60-byte sealed key and a 100-byte ciphertext give a 164-byte array whose
        // first four bytes hold 60, big-endian as ByteBuffer writes by default.
        return ByteBuffer.allocate(encryptedDek.length + Integer.BYTES + ciphertext.length)
                .putInt(encryptedDek.length)
                .put(encryptedDek)
                .put(ciphertext)
                .array();
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, byte[] aad) throws GeneralSecurityException {
        try {
            ByteBuffer input = ByteBuffer.wrap(ciphertext);
            int dekSize = input.getInt();
            // Rejects zero, negative and too-long lengths before allocating; with 164 input bytes
            // a length of 160 passes and leaves an empty payload, while 161 is rejected.
            if (dekSize <= 0 || dekSize > ciphertext.length - Integer.BYTES) {
                throw new GeneralSecurityException("invalid ciphertext");
            }
            byte[] encryptedDek = new byte[dekSize];
            input.get(encryptedDek, 0, dekSize);
            byte[] actualCiphertext = new byte[input.remaining()];
            input.get(actualCiphertext, 0, input.remaining());
            byte[] dek = primitive.decrypt(encryptedDek, EMPTY_AAD);
            AeadPrimitive restorable =
                    KeyRegistry.getPrimitive(keyTemplate.S(), dek, AeadPrimitive.class);
            return restorable.decrypt(actualCiphertext, aad);
        } catch (IndexOutOfBoundsException | BufferUnderflowException | NegativeArraySizeException e) {
            throw new GeneralSecurityException("invalid ciphertext", e);
        }
    }

}
