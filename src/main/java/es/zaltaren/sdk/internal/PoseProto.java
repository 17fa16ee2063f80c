package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class PoseProto extends GeneratedMessageLite<PoseProto,PoseProto.PoseBuilder>
        implements MessageLiteOrBuilder {
    public static final int X_FIELD_NUMBER = 1;
    public static final int Y_FIELD_NUMBER = 2;
    public static final int YAW_FIELD_NUMBER = 3;
    public static final int Z_FIELD_NUMBER = 4;
    private static final PoseProto DEFAULT_INSTANCE;
    private static volatile Parser<PoseProto> PARSER;
    private float x_;
    private float y_;
    private float yaw_;
    private float z_;

    public static PoseProto defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setX(PoseProto pose, float x) {
        pose.x_ = x;
    }

    public static void setY(PoseProto pose, float y) {
        pose.y_ = y;
    }

    public static PoseBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static void setYaw(PoseProto pose, float yaw) {
        pose.yaw_ = yaw;
    }

    public static PoseProto sharedInstance() {
        return DEFAULT_INSTANCE;
    }

    public static PoseBuilder newBuilderFrom(PoseProto value) {
        return DEFAULT_INSTANCE.createBuilder(value);
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new PoseProto();
            case NEW_BUILDER:
                return new PoseBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"x_", "y_", "yaw_", "z_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004" +
                        "\u0000\u0000\u0000\u0001\u0001\u0002\u0001\u0003\u0001\u0004\u0001", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<PoseProto> parser = PARSER;
                if (parser == null) {
                    synchronized (PoseProto.class) {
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

    public float getX() {
        return this.x_;
    }

    public float getY() {
        return this.y_;
    }

    public float getYaw() {
        return this.yaw_;
    }

    public static final class PoseBuilder
            extends Builder<PoseProto,PoseBuilder>
            implements MessageLiteOrBuilder {
        public PoseBuilder() {
            super(PoseProto.defaultInstance());
        }

        public PoseBuilder setX(float value) {
            this.copyOnWrite();
            PoseProto.setX(this.instance, value);
            return this;
        }

        public PoseBuilder setY(float value) {
            this.copyOnWrite();
            PoseProto.setY(this.instance, value);
            return this;
        }

        public PoseBuilder setYaw(float value) {
            this.copyOnWrite();
            PoseProto.setYaw(this.instance, value);
            return this;
        }
    }

    static {
        DEFAULT_INSTANCE = new PoseProto();
        registerDefaultInstance(PoseProto.class, DEFAULT_INSTANCE);
    }
}
