package com.ads;

import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicInt;

// Maps ad format names to type codes and builds sequential event ids.
public final class IdGenerator {

    public static final String prefix = StringDecoder.decode(
        new byte[]{}, new byte[]{});

    public static final String keyFirst = StringDecoder.decoder.decode(
        new byte[]{61}, new byte[]{10});
    public static final String keySecond = StringDecoder.decoder.decode(
        new byte[]{62}, new byte[]{10});
    public static final String keyThird = StringDecoder.decoder.decode(
        new byte[]{59}, new byte[]{10});

    public static final AtomicInt counter = AtomicFU.atomic(0);

    // Compares hash codes before the encoded names, as a string switch does.
    public static final int typeCode(String type) {
        if (type != null) {
            int hashCode = type.hashCode();
            if (hashCode != -1801722961) {
                if (hashCode != -1206476313) {
                    if (hashCode != 3023727) {
                        if (hashCode == 92668925
                            && type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                            return 7;
                        }
                    } else if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        return 10;
                    }
                } else if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    return 6;
                }
            } else if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return 11;
            }
        }
        return 5;
    }

    public static final String nextId() {
        return AppGraph.startTimeMillis + "_" + counter.getAndIncrement();
    }
}
