package utils;

/**
 * ESC/POS commands for the receipt printer, each as the bytes to write to it.
 */
public class PrintCommand {

    private static final byte ESC = 0x1B;

    /**
     * ESC B n t: sound the buzzer n times, each for t x 50 ms.
     */
    public static byte[] set_Buzzer(int times, int duration) {
        return new byte[]{ESC, 0x42, (byte) times, (byte) duration};
    }

    /**
     * ESC a n: 0 left, 1 centre, 2 right.
     */
    public static byte[] set_Align(int align) {
        return new byte[]{ESC, 0x61, (byte) align};
    }

    /**
     * ESC ! n: print mode; each argument is 0 (off) or 1 (on).
     */
    public static byte[] set_FontStyle(int doubleWidth, int bold, int doubleHeight, int underline, int smallFont) {
        int mode = 0;
        if (smallFont != 0) {
            mode |= 0x01;
        }
        if (bold != 0) {
            mode |= 0x08;
        }
        if (doubleHeight != 0) {
            mode |= 0x10;
        }
        if (doubleWidth != 0) {
            mode |= 0x20;
        }
        if (underline != 0) {
            mode |= 0x80;
        }
        return new byte[]{ESC, 0x21, (byte) mode};
    }

    /**
     * ESC d n: print the buffer and feed n lines.
     */
    public static byte[] set_PrintAndFeedLine(int lines) {
        return new byte[]{ESC, 0x64, (byte) lines};
    }
}
