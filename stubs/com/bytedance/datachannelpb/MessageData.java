// Stand-in for the data-channel message library (see README): a binary user message is a
// protobuf google.protobuf.Struct, parsed and printed as JSON by protobuf-java.
package com.bytedance.datachannelpb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;

import java.nio.ByteBuffer;

public class MessageData {
    private final Struct struct;

    private MessageData(Struct struct) {
        this.struct = struct;
    }

    /** Throws for a payload that is not a serialized Struct. */
    public static MessageData obtain(ByteBuffer payload) throws InvalidProtocolBufferException {
        return new MessageData(Struct.parseFrom(payload));
    }

    public static String toJson(MessageData data) throws InvalidProtocolBufferException {
        return JsonFormat.printer().omittingInsignificantWhitespace().print(data.struct);
    }
}
