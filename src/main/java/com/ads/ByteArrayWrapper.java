/*
 * Mutable byte view over a caller-supplied array, where get and set go straight to that array.
 * toString decodes the bytes as text, and toJsonObject parses that text as JSON.
 */
package com.ads;

import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonObject;

/**
 * [MutableByteSource] backed by an in-memory byte array.
 */
public final class ByteArrayWrapper implements MutableByteSource {

    public final byte[] bytes;
    public final int size;

    public ByteArrayWrapper(byte[] bytes) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        this.bytes = bytes;
        // The array is stored, not copied, so writes through set are visible to any other holder
        // of it. The size is fixed at construction.
        this.size = bytes.length;
    }

    @Override
    public JsonObject toJsonObject() {
        return JsonParser.parseJson(toString());
    }

    @Override
    public byte get(int index) {
        // Indices outside 0..size-1 throw ArrayIndexOutOfBoundsException.
        return bytes[index];
    }

    @Override
    public int getSize() {
        return size;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public IntRange getIndices() {
        // A 4-byte array gives 0..3, and an empty array gives 0..-1, which is an empty range.
        return new IntRange(0, size - 1);
    }

    @Override
    public boolean isEmpty() {
        return ByteSource.ByteSourceHelpers.isEmpty(this);
    }

    @Override
    public String toString() {
        return StringsKt.decodeToString(bytes);
    }

    @Override
    public void set(int index, byte value) {
        bytes[index] = value;
    }
}
