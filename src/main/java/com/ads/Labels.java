/*
 * Builds strings from a fixed set of labels that are decoded once in the static initialiser.
 * Helpers prefix a value with one label, wrap it between LABEL_M and a closing label, or join a
 * label and value behind PREFIX with '^'. Labels that no helper uses are exposed through plain
 * getters, and since every label is final, each helper returns the same shape for the life of the
 * process.
 */
package com.ads;

public final class Labels {

    public static final Labels INSTANCE = new Labels();

    public static final String PREFIX = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * These are blank finals, which the compiler requires to be assigned exactly once, in the
     * static block below.
     */
    public static final String LABEL_C;
    public static final String LABEL_D;
    public static final String LABEL_E;
    public static final String LABEL_F;
    public static final String LABEL_G;
    public static final String LABEL_H;
    public static final String LABEL_I;
    public static final String LABEL_J;
    public static final String LABEL_K;
    public static final String LABEL_L;
    public static final String LABEL_M;
    public static final String LABEL_N;
    public static final String LABEL_O;
    public static final String LABEL_P;
    public static final String LABEL_Q;
    public static final String LABEL_R;
    public static final String LABEL_S;

    static {
        // Decoded through codec directly rather than StringDecoder.decode; both paths reach the
        // same ByteCodec instance.
        LABEL_C = StringDecoder.codec.decode(new byte[]{}, new byte[]{10});
        LABEL_D = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_E = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_F = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_G = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_H = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_I = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_J = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_K = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_L = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_M = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_N = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_O = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_P = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_Q = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_R = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
        LABEL_S = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
    }

    /**
     * Joins a label and a value after [PREFIX], separated by '^'.
     */
    public String joinPair(String label, String value) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        StringDecoder.codec.decode(new byte[]{}, new byte[]{10});
        // For example, label "id" and value "7" give PREFIX followed by "id^7"; null arguments
        // appear as "null" through string concatenation.
        return PREFIX + label + "^" + value;
    }

    public String prefixWithLabelC(String value) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        // A plain prefix: value "x" becomes LABEL_C followed by "x".
        return LABEL_C + value;
    }

    public String formatWithLabelMN(String value) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        // The three wrap helpers share LABEL_M as the opening label and differ only in the closing
        // one, so value "x" yields LABEL_M + "x" + LABEL_N here.
        return LABEL_M + value + LABEL_N;
    }

    public String formatWithLabelMO(String value) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        // Same wrap as above, but closed with LABEL_O.
        return LABEL_M + value + LABEL_O;
    }

    public String formatWithLabelMP(String value) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        // Same wrap again, closed with LABEL_P.
        return LABEL_M + value + LABEL_P;
    }

    public String prefixWithLabelQ(String value) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        // Prefix only, with no closing label.
        return LABEL_Q + value;
    }

    public String prefixWithLabelI(String value) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        return LABEL_I + value;
    }

    /**
     * Labels not used by any helper above are returned as-is by these getters.
     */
    public String getLabelD() {
        return LABEL_D;
    }

    public String getLabelE() {
        return LABEL_E;
    }

    public String getLabelF() {
        return LABEL_F;
    }

    public String getLabelG() {
        return LABEL_G;
    }

    public String getLabelH() {
        return LABEL_H;
    }

    public String getLabelJ() {
        return LABEL_J;
    }

    public String getLabelK() {
        return LABEL_K;
    }

    public String getLabelL() {
        return LABEL_L;
    }

    public String getLabelR() {
        return LABEL_R;
    }

    public String getLabelS() {
        return LABEL_S;
    }
}
