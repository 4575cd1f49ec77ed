package com.zaltadex.iwc.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Chooses the codec for a resolve request. A custom codec (an encryptor built from the
 * administrator's passphrase) serves the password scopes once it is swapped in.
 * <p>
 * The built-in codecs and the key material below are derived from values that the code keeps
 * hidden from its readers. This build decodes none of them: each such call refuses.
 */
public class CodecRegistry {

    static final String HIDDEN_VALUES_REFUSED = "Values that the code keeps hidden are not decoded in this build";

    /**
     * This is volatile so that a codec swapped in on one thread is seen by interceptor calls on
     * other threads.
     */
    private static volatile CodecBase customCodec;

    static CodecBase selectCodec(ResolveRequest resolveRequest) {
        CodecBase codec = customCodec;
        // The custom codec serves only PASSWORD and CONNECTION_PASSWORD. Every other scope, and
        // every scope before a swap, throws.
        if (codec != null && resolveRequest.getScope().isPasswordScope()) {
            return codec;
        }
        throw new UnsupportedOperationException(HIDDEN_VALUES_REFUSED + " [scope=" + resolveRequest.getScope() + "]");
    }

    /**
     * Makes the encryptor's two methods the codec of the password scopes.
     *
     * @return the custom codec it replaces, or null
     */
    public static Object swapCustomCodec(Object encryptor, Method encryptMethod, Method decryptMethod) {
        // Returning the codec it replaces lets a caller put it back through setCustomCodec.
        CodecBase previous = customCodec;
        customCodec = new MethodCodec(encryptor, encryptMethod, decryptMethod);
        return previous;
    }

    /**
     * Puts back a custom codec that swapCustomCodec returned; null removes it.
     */
    public static void setCustomCodec(Object codec) {
        // The cast throws ClassCastException for anything but a codec of this framework; null is
        // allowed and removes the custom codec.
        customCodec = (CodecBase) codec;
    }

    public static Object getMarker() {
        throw new UnsupportedOperationException(HIDDEN_VALUES_REFUSED);
    }

    public static char[] toCharArray2(Object marker) {
        throw new UnsupportedOperationException(HIDDEN_VALUES_REFUSED);
    }

    public static String getConstant() {
        throw new UnsupportedOperationException(HIDDEN_VALUES_REFUSED);
    }

    public static char[] wrapBytes(byte[] password) {
        throw new UnsupportedOperationException(HIDDEN_VALUES_REFUSED);
    }

    private static class MethodCodec extends CodecBase {

        private final Object encryptor;
        private final Method encryptMethod;
        private final Method decryptMethod;

        MethodCodec(Object encryptor, Method encryptMethod, Method decryptMethod) {
            this.encryptor = encryptor;
            this.encryptMethod = encryptMethod;
            this.decryptMethod = decryptMethod;
        }

        @Override
        String encode(Object o) {
            // Both directions read the text through getCached, so the request must still be in
            // ValueCache. Null text returns null without calling the encryptor.
            return invoke(encryptMethod, getCached(o));
        }

        @Override
        String decode(Object o) {
            return invoke(decryptMethod, getCached(o));
        }

        private String invoke(Method method, String text) {
            if (text == null) {
                return null;
            }
            try {
                // The method must accept one String and return a String, or the call or the cast
                // fails.
                return (String) method.invoke(encryptor, text);
            } catch (InvocationTargetException e) {
                // The encryptor's own exception becomes the cause, not the reflective wrapper.
                throw new IllegalStateException("Codec call " + method.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Codec call " + method.getName() + " failed", e);
            }
        }
    }
}
