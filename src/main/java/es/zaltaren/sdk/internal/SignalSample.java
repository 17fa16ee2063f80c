package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class SignalSample
        extends GeneratedMessageLite<SignalSample,SignalSample.SignalSampleBuilder>
        implements MessageLiteOrBuilder {
    public static final int MAC_FIELD_NUMBER = 1;
    public static final int RSSI_FIELD_NUMBER = 2;
    private static final SignalSample DEFAULT_INSTANCE;
    private static volatile Parser<SignalSample> PARSER;
    private long mac_;
    private int rssi_;

    public static SignalSample defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setMac(SignalSample sample, long mac) {
        sample.mac_ = mac;
    }

    public static void setRssi(SignalSample sample, int rssi) {
        sample.rssi_ = rssi;
    }

    public static SignalSampleBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new SignalSample();
            case NEW_BUILDER:
                return new SignalSampleBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"mac_", "rssi_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0003" +
                                "\u0002\u000b", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<SignalSample> parser = PARSER;
                if (parser == null) {
                    synchronized (SignalSample.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }

                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        DEFAULT_INSTANCE = new SignalSample();
        registerDefaultInstance(SignalSample.class, DEFAULT_INSTANCE);
    }

    public static final class SignalSampleBuilder
            extends Builder<SignalSample,SignalSampleBuilder>
            implements MessageLiteOrBuilder {
        public SignalSampleBuilder() {
            super(SignalSample.defaultInstance());
        }

        public SignalSampleBuilder setRssi(int value) {
            this.copyOnWrite();
            SignalSample.setRssi(this.instance, value);
            return this;
        }

        public SignalSampleBuilder setMac(long value) {
            this.copyOnWrite();
            SignalSample.setMac(this.instance, value);
            return this;
        }
    }
}
