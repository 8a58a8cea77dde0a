/*
 * Defines a protobuf-lite message on Tink's shaded runtime that carries an integer version, a
 * byte-string key value and a nested KeyParams. Callers cannot change an instance directly,
 * because the setters are private and are reached only through KeyMessageBuilder. The builder
 * calls copyOnWrite before each write, so a message that has already been built is not altered.
 * The runtime calls dynamicMethod to get new instances, builders, the parser and the schema. The
 * static block creates and registers DEFAULT_INSTANCE, which both newBuilder and parseFrom start
 * from.
 */
package crypto.keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;

public final class KeyMessage extends
        GeneratedMessageLite<KeyMessage,
                KeyMessage.KeyMessageBuilder> implements
        MessageLiteOrBuilder {
    private int version_;
    public static final int VERSION_FIELD_NUMBER = 1;
    public int getVersion() {
        return version_;
    }
    private void setVersion(int value) {
        version_ = value;
    }

    public static final int KEY_VALUE_FIELD_NUMBER = 2;
    private ByteString keyValue_ = ByteString.EMPTY;
    public ByteString getKeyValue() {
        return keyValue_;
    }
    private void setKeyValue(ByteString value) {
        // getClass() throws NullPointerException on a null argument, so a null key value is
        // rejected and the field keeps its previous value, which starts as ByteString.EMPTY.
        value.getClass();

        keyValue_ = value;
    }

    public static final int PARAMS_FIELD_NUMBER = 3;
    private KeyParams params_;
    public KeyParams getParams() {
        // An unset params_ is null, so callers get the KeyParams default instance instead and
        // never see null.
        return params_ == null ? KeyParams.getDefaultInstance() : params_;
    }
    private void setParams(KeyParams value) {
        // Rejects null the same way setKeyValue does. Clearing params therefore has no path
        // through this setter.
        value.getClass();

        params_ = value;
    }

    private KeyMessage() {
    }
    public static KeyMessageBuilder newBuilder() {
        // createBuilder calls back into dynamicMethod with NEW_BUILDER, so the builder begins by
        // wrapping the shared default instance.
        return (KeyMessageBuilder)DEFAULT_INSTANCE.createBuilder();
    }

    public static final class KeyMessageBuilder extends
            GeneratedMessageLite.Builder<
                    KeyMessage, KeyMessageBuilder> implements
            MessageLiteOrBuilder {
        private KeyMessageBuilder() {
            // The builder holds the shared default until its first setter runs, and copyOnWrite
            // swaps in a private copy at that point.
            super(DEFAULT_INSTANCE);
        }


        public KeyMessageBuilder setVersion(int value) {
            copyOnWrite();
            ((KeyMessage)instance).setVersion(value);
            return this;
        }

        public KeyMessageBuilder setKeyValue(ByteString value) {
            copyOnWrite();
            ((KeyMessage)instance).setKeyValue(value);
            return this;
        }

        public KeyMessageBuilder setParams(KeyParams value) {
            copyOnWrite();
            ((KeyMessage)instance).setParams(value);
            return this;
        }

    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new KeyMessage();
            }
            case NEW_BUILDER: {
                return new KeyMessageBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                // Lists the backing field names in field-number order (1, 2, 3). The runtime binds
                // to these names, so renaming a field without updating this list breaks
                // serialization.
                Object[] objects = new Object[] {
                        "version_",
                        "keyValue_",
                        "params_"
                };
                String info =
                        "";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<KeyMessage> parser =
                        PARSER;
                // Double-checked locking creates the parser at most once. Later calls return the
                // cached PARSER without taking the lock.
                if (parser == null) {
                    synchronized (KeyMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER =
                                    parser = new GeneratedMessageLite.DefaultInstanceBasedParser<KeyMessage>(
                                            DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                // The message has no required fields, so it always reports itself as initialized.
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                // Nothing needs to be stored, because the initialized state is fixed.
                return null;
            }
        }
        // Any other MethodToInvoke value, including ones added later to the runtime, ends up here.
        throw new UnsupportedOperationException();
    }


    private static final KeyMessage DEFAULT_INSTANCE;
    static {
        // Must run before newBuilder or parseFrom is used, because both start from
        // DEFAULT_INSTANCE. Registering it lets the runtime look up the default by class.
        DEFAULT_INSTANCE = new KeyMessage();
        GeneratedMessageLite.registerDefaultInstance(
                KeyMessage.class, DEFAULT_INSTANCE);
    }
    public static KeyMessage parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        // Malformed bytes raise InvalidProtocolBufferException.
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    /**
     * Declared volatile so that a thread reading a non-null PARSER sees a fully built parser.
     */
    private static volatile Parser<KeyMessage> PARSER;


}
