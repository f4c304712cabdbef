/*
 * Runs the given serializer once into an in-memory buffer and wraps the resulting bytes in a
 * resource. The resource can write them to any stream, repeatedly, until release.
 */
package rallemex.iccube.olap.entity.result.tidy.serialize;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Serializes a tidy result once, in memory, so that it can be written out later.
 */
public final class OlapSerializedTidyResourceFactory {

    /**
     * What the resource holds.
     */
    public enum Prefix {
        mdx,
    }

    @FunctionalInterface
    public interface Serializer {
        void serialize(OutputStream out) throws IOException;
    }

    private OlapSerializedTidyResourceFactory() {
    }

    public static IOlapSerializedTidyResource create(Prefix prefix, OlapEngineRequestContext context, Serializer serializer) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Any IOException from the serializer propagates, and no resource is returned.
        serializer.serialize(content);
        return new IOlapSerializedTidyResource() {
            // The buffer is copied out once, so each write sends the same bytes.
            private byte[] bytes = content.toByteArray();

            @Override
            public void write(OutputStream out) throws IOException {
                out.write(bytes);
            }

            @Override
            public void release() {
                // After release, write sends zero bytes instead of failing.
                bytes = new byte[0];
            }
        };
    }
}
