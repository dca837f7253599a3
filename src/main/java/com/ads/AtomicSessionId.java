package com.ads;

import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicRef;

// Builds ids from the TimeoutConfig tag, the optional label and the shared source value;
// the label and source are joined with "-" when a label is present.
public class AtomicSessionId implements SessionIdSource {

    public final AtomicRef<String> source;
    public final AtomicRef<String> value;

    public AtomicSessionId(AtomicRef<String> source, String seed) {
        this.source = source;
        this.value = AtomicFU.atomic(seed);
    }

    @Override
    public void setLabel(String label) {
        value.setValue(label);
    }

    @Override
    public String buildId(String baseId) {
        String current = value.getValue();
        if (current == null || current.length() == 0) {
            return TimeoutConfig.getTag()
                + StringDecoder.decoder.decode(new byte[]{}, new byte[]{10})
                + source.getValue() + baseId;
        }
        return TimeoutConfig.getTag()
            + StringDecoder.decoder.decode(new byte[]{}, new byte[]{10})
            + current + "-" + source.getValue() + baseId;
    }
}
