/*
 * Wraps a non-null byte array as an engine resource whose size is the array length; get returns
 * the same array instance each time, and recycle releases nothing.
 */
package com.dorvanor.sdk.bytes;

import com.dorvanor.sdk.util.Preconditions;
import com.dorvanor.sdk.engine.Resource;

public class BytesResource implements Resource<byte[]> {
    public final byte[] data;

    public BytesResource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public byte[] get() {
        return data;
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }
}
