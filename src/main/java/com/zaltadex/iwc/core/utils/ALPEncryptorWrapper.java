/*
 * Command-line entry point that decodes its first argument with the inherited ScrambleCodec
 * decoding and prints the result with no trailing newline.
 */
package com.zaltadex.iwc.core.utils;

public class ALPEncryptorWrapper extends ScrambleCodec {

    /**
     * Decodes the first argument and prints the result.
     */
    public static void main(String[] args) {
        if (hasArgs(args)) {
            args[0] = new ALPEncryptorWrapper().decode(args[0]);

            System.out.print(args[0]);

        }

    }

    private static boolean hasArgs(String[] args) {
        return args != null && args.length != 0;
    }

    @Override
    String getCached(Object o) {
        // A non-String argument throws ClassCastException; null passes through, so decode returns
        // null.
        return o == null ? null : (String) o;
    }

    @Override
    String decode(Object o) {
        return super.decode(o);
    }
}
