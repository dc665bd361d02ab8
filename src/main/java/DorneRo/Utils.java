/*
 * Static helpers: joining array elements with a delimiter, a console logger filtered by level,
 * bit-level conversion of numbers, and escaping and unescaping of quotes and control characters.
 * Every logging wrapper ends in one of the two log methods, which read a single shared threshold
 * set by setDebugLevel. unescape reverses each escape sequence that escape emits.
 */
package DorneRo;

public class Utils {
    /**
     * Null elements are skipped entirely, so no delimiter is doubled: ["a", null, "b"] with ","
     * gives "a,b". An empty or all-null array gives "".
     */
    public static <T> String join(T[] s, String delimiter) {
        StringBuilder builder = new StringBuilder("");
        boolean first = true;

        for (Object i : s) {
            if (i != null) {
                // The flag puts a delimiter before every kept element except the first.
                if (first) {
                    first = false;
                } else {
                    builder.append(delimiter);
                }

                builder.append(i.toString());
            }
        }

        return builder.toString();
    }

    public enum DebugLevel {
        FATAL, ERROR, WARNING, INFO, DEBUG
    }

    /**
     * Shared threshold for all log calls. The enum runs from FATAL to DEBUG, so with WARNING the
     * levels FATAL, ERROR and WARNING print, while INFO and DEBUG are dropped.
     */
    private static DebugLevel debugLevel = DebugLevel.WARNING;

    public static void setDebugLevel(DebugLevel level) {
        debugLevel = level;
    }

    public static void log(DebugLevel level, String what) {
        // compareTo uses declaration order. FATAL is the first constant, so it passes this test at
        // any threshold.
        if (debugLevel.compareTo(level) >= 0) {
            System.out.println("\n" + level.toString() + ": " + what);
        }

        // A FATAL message is printed and then ends the process with status 1.
        if (level == DebugLevel.FATAL) {
            System.exit(1);
        }
    }

    /**
     * The message is used as the printf pattern, so any '%' in it is read as a format specifier.
     * Output starts with a newline and adds none at the end.
     */
    public static void log(DebugLevel level, String what, Object... args) {
        if (debugLevel.compareTo(level) >= 0) {
            System.out.printf("\n" + level.toString() + ": " + what, args);
        }

        if (level == DebugLevel.FATAL) {
            System.exit(1);
        }
    }

    public static final void debug(String message) {
        log(DebugLevel.DEBUG, message);
    }

    public static final void info(String message) {
        log(DebugLevel.INFO, message);
    }

    public static final void warning(String message) {
        log(DebugLevel.WARNING, message);
    }

    public static final void error(String message) {
        log(DebugLevel.ERROR, message);
    }

    public static final void fatal(String message) {
        log(DebugLevel.FATAL, message);
    }
    /**
     * The condition only gates the call. The caller has already built the message string either
     * way.
     */
    public static final void debug(boolean condition, String message) {
        if (condition)
            log(DebugLevel.DEBUG, message);
    }

    public static final void info(boolean condition, String message) {
        if (condition)
            log(DebugLevel.INFO, message);
    }

    public static final void warning(boolean condition, String message) {
        if (condition)
            log(DebugLevel.WARNING, message);
    }

    public static final void error(boolean condition, String message) {
        if (condition)
            log(DebugLevel.ERROR, message);
    }

    public static final void fatal(boolean condition, String message) {
        if (condition)
            log(DebugLevel.FATAL, message);
    }

    /**
     * A call that passes only a message binds to the one-argument overload, so that message prints
     * as-is and is never parsed as a pattern.
     */
    public static final void debug(String message, Object... args) {
        log(DebugLevel.DEBUG, message, args);
    }

    public static final void info(String message, Object... args) {
        log(DebugLevel.INFO, message, args);
    }

    public static final void warning(String message, Object... args) {
        log(DebugLevel.WARNING, message, args);
    }

    public static final void error(String message, Object... args) {
        log(DebugLevel.ERROR, message, args);
    }

    public static final void fatal(String message, Object... args) {
        log(DebugLevel.FATAL, message, args);
    }

    public static final void debug(boolean condition, String message, Object... args) {
        if (condition)
            log(DebugLevel.DEBUG, message, args);
    }

    public static final void info(boolean condition, String message, Object... args) {
        if (condition)
            log(DebugLevel.INFO, message, args);
    }

    public static final void warning(boolean condition, String message, Object... args) {
        if (condition)
            log(DebugLevel.WARNING, message, args);
    }

    public static final void error(boolean condition, String message, Object... args) {
        if (condition)
            log(DebugLevel.ERROR, message, args);
    }

    public static final void fatal(boolean condition, String message, Object... args) {
        if (condition)
            log(DebugLevel.FATAL, message, args);
    }

    /**
     * Long.bitCount returns an int, which is widened to long here.
     */
    public static long bitCount(long value) {
        return Long.bitCount(value);
    }

    public static int bitCount(int value) {
        return Integer.bitCount(value);
    }

    public static int toBits(float value) {
        return Float.floatToIntBits(value);
    }

    public static long toBits(double value) {
        return Double.doubleToLongBits(value);
    }

    /**
     * Gives the float whose IEEE 754 bits equal code. toBits maps every NaN to one pattern, so a
     * round trip returns x for every input except NaN payloads.
     */
    public static float fromBits(int code) {
        float v = Float.NaN;
        try {
            v = Float.intBitsToFloat(code);
        } catch (NumberFormatException e) {
            // ignored
        }
        return v;
    }

    public static double fromBits(long code) {
        double v = Double.NaN;
        try {
            v = Double.longBitsToDouble(code);
        } catch (NumberFormatException e) {
            // ignored
        }
        return v;
    }

    /**
     * Works on code points, so characters outside the BMP stay whole. Controls without a named
     * escape become \x plus two lowercase hex digits, for example U+001B becomes "\x1b".
     */
    public static String escape(String s) {
        int bytes[] = s.codePoints().toArray();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < bytes.length; ++i) {
            switch (bytes[i]) {
                case '\0': { builder.append("\\0"); break; }
                case '\"': { builder.append("\\\""); break; }
                case '\'': { builder.append("\\'"); break; }
                case '\b': { builder.append("\\b"); break; }
                case '\f': { builder.append("\\f"); break; }
                case '\n': { builder.append("\\n"); break; }
                case '\r': { builder.append("\\r"); break; }
                case '\t': { builder.append("\\t"); break; }
                case '\\': { builder.append("\\\\"); break; }
                default: {
                    if (Character.isISOControl(bytes[i])) {
                        builder.append(String.format("\\x%02x", bytes[i]));
                    } else {
                        builder.append(Character.toChars(bytes[i]));
                    }
                }
            }
        }

        return builder.toString();
    }

    /**
     * Non-backslash code points are copied. After a backslash, the next code point picks the
     * escape, and i moves past everything that was consumed.
     */
    public static String unescape(String s) {
        StringBuilder builder = new StringBuilder();
        int bytes[] = s.codePoints().toArray();

        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] != '\\') {
                builder.appendCodePoint(bytes[i]);
            } else {
                try {
                    switch (bytes[i + 1]) {
                        case '0': builder.appendCodePoint('\0'); ++i; break;
                        case '\"': builder.appendCodePoint('\"'); ++i; break;
                        case '\'': builder.appendCodePoint('\''); ++i; break;
                        case 'b': builder.appendCodePoint('\b'); ++i; break;
                        case 'f': builder.appendCodePoint('\f'); ++i; break;
                        case 'n': builder.appendCodePoint('\n'); ++i; break;
                        case 'r': builder.appendCodePoint('\r'); ++i; break;
                        case 't': builder.appendCodePoint('\t'); ++i; break;
                        case '\\': builder.appendCodePoint('\\'); ++i; break;
                        case 'u': builder.appendCodePoint((char) Integer.parseInt(new String(bytes, i + 2, 4), 16)); i += 5; break;
                        case 'U': builder.appendCodePoint(Integer.parseInt(new String(bytes, i + 2, 6), 16)); i += 7; break;
                        case 'x': builder.appendCodePoint((char) Integer.parseInt(new String(bytes, i + 2, 2), 16)); i += 3; break;
                        // An unknown escape drops only the backslash. The next loop pass then
                        // copies the following character, so "\q" yields "q".
                        default: break;
                    }
                } catch (IndexOutOfBoundsException e) {
                    // ignored.
                }
            }
        }

        return builder.toString();
    }
}
