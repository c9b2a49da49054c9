package cn.galvevio.api.data.model;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The protobuf wire form shared by the PB utils of this package: a message is written field by
 * field, and read back field by field, skipping the fields it does not know.
 */
final class ProtobufMessages {

    interface FieldsWriter {
        void write(CodedOutputStream out) throws IOException;
    }

    interface FieldReader {
        /**
         * Reads the value of a field of the message.
         *
         * @return false for a field the message does not know, which is then skipped
         */
        boolean read(int tag, CodedInputStream in) throws IOException;
    }

    interface MessageReader<T> {
        T read(byte[] bytes) throws IOException;
    }

    private ProtobufMessages() {
    }

    static byte[] toBytes(FieldsWriter writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            writer.write(out);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static void readFields(byte[] bytes, FieldReader reader) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            if (!reader.read(tag, in)) {
                in.skipField(tag);
            }
        }
    }

    /**
     * @return null for null or malformed bytes
     */
    static <T> T parse(byte[] bytes, MessageReader<T> reader) {
        if (bytes == null) {
            return null;
        }
        try {
            return reader.read(bytes);
        } catch (IOException e) {
            ApiLogger.warn("unexpected protobuf msg: ", e);
            return null;
        }
    }
}
