package info.brasanor.slidingmenu;

/**
 * Formats a byte as two upper-case hex digits, for logging printer commands.
 */
public class UnicodeFormatter {

    public static String byteToHex(byte b) {
        char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
        return new String(array);
    }
}
