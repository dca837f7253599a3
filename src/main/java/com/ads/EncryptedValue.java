/*
 * Computes the encrypted form once, in the constructor. Because both fields are final, encoded
 * always matches the value it was built from.
 */
package com.ads;

/**
 * Holds a value together with its [AppUtils.encrypt] form.
 */
public final class EncryptedValue {

    public final String value;
    public final String encoded;

    public EncryptedValue(String value) {
        StringDecoder.decode(new byte[]{125}, new byte[]{10});
        this.value = value;
        this.encoded = AppUtils.encrypt(value);
    }

    public String getEncoded() {
        return encoded;
    }
}
