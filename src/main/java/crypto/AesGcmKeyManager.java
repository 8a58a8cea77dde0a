/*
 * Key-type handler for AES-GCM keys held by a KeyRegistry. registerKeyManager adds an instance to
 * the registry. The key creator draws random key bytes and stamps version 0. parseKey and
 * validateKey read and check stored keys. The primitive creator handed to the superclass turns an
 * accepted key into an AesGcmCipher, and templates pair this handler's key type with a format
 * built from a key size.
 */
package crypto;

import ciphers.AesGcmCipher;
import ciphers.KeyValidators;
import ciphers.RandomBytes;

import com.google.crypto.tink.shaded.protobuf.c0_2;
import com.google.crypto.tink.shaded.protobuf.q_2;

import keyproto.AesGcmKey;
import keyproto.AesGcmKeyFormat;
import keyproto.KeyData;

import keys.AeadPrimitive;
import keys.KeyRegistry;
import keys.KeyTypeHandler;
import keys.TemplateSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

public final class AesGcmKeyManager extends KeyTypeHandler<AesGcmKey> {

    AesGcmKeyManager() {
        // The superclass receives the key class and a creator that passes key.P().x() to
        // AesGcmCipher; the cipher constructor's InvalidAlgorithmParameterException propagates out
        // of createPrimitive.
        super(AesGcmKey.class,
            new KeyTypeHandler.PrimitiveCreator<AeadPrimitive, AesGcmKey>(AeadPrimitive.class) {
                @Override
                public AeadPrimitive createPrimitive(AesGcmKey key) throws InvalidAlgorithmParameterException {
                    return new AesGcmCipher(key.P().x());
                }
            });
    }

    public static final TemplateSpec aes256GcmTemplate() {
        // Passes 32 as the key size, with the TINK prefix type.
        return createKeyTemplate(32, TemplateSpec.PrefixType.TINK);
    }

    private static TemplateSpec createKeyTemplate(int keySize, TemplateSpec.PrefixType outputPrefixType) {
        AesGcmKeyFormat format =
                (AesGcmKeyFormat) (AesGcmKeyFormat.P().x(keySize)).build();
        // A fresh manager is built only to read its key-type string, so the template names the
        // same constant type that registerKeyManager registers.
        return TemplateSpec.create(new AesGcmKeyManager().getKeyType(), format.e(), outputPrefixType);
    }

    public static void registerKeyManager(boolean newKeyAllowed) throws GeneralSecurityException {
        KeyRegistry.registerKeyManager(new AesGcmKeyManager(), newKeyAllowed);
    }

    @Override
    public String getKeyType() {
        return "type.googleapis.com/google.crypto.tink.AesGcmKey";
    }

    @Override
    public KeyTypeHandler.KeyCreator<AesGcmKeyFormat, AesGcmKey> keyCreator() {
        return new KeyTypeHandler.KeyCreator<AesGcmKeyFormat, AesGcmKey>(AesGcmKeyFormat.class) {
            @Override
            public AesGcmKey createKey(AesGcmKeyFormat format) {
                // The count of random bytes is format.O(), the same value validateFormat passes to
                // validateAesKeySize; stamping getVersion() gives every new key version 0.
                return AesGcmKey.R()
                        .x(com.google.crypto.tink.shaded.protobuf.i_2.l(RandomBytes.generate(format.O())))
                        .y(AesGcmKeyManager.this.getVersion())
                        .build();
            }

            @Override
            public AesGcmKeyFormat parseFormat(com.google.crypto.tink.shaded.protobuf.i_2 byteString)
                    throws c0_2 {
                return AesGcmKeyFormat.Q(byteString, q_2.b());
            }

            @Override
            public void validateFormat(AesGcmKeyFormat format) throws InvalidAlgorithmParameterException {
                KeyValidators.validateAesKeySize(format.O());
            }
        };
    }

    @Override
    public KeyData.KeyMaterialType getMaterialType() {
        return KeyData.KeyMaterialType.SYMMETRIC;
    }

    public int getVersion() {
        return 0;
    }

    @Override
    public AesGcmKey parseKey(
            com.google.crypto.tink.shaded.protobuf.i_2 byteString) throws c0_2 {
        return AesGcmKey.S(byteString, q_2.b());
    }

    @Override
    public void validateKey(AesGcmKey key) throws GeneralSecurityException {
        // The version from key.Q() is checked against 0 first, then key.P().size() goes through
        // the same AES size check validateFormat uses, so stored keys and new-key formats share
        // one size rule.
        KeyValidators.validateVersion(key.Q(), getVersion());
        KeyValidators.validateAesKeySize(key.P().size());
    }

}
