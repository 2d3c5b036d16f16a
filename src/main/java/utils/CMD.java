package utils;

/**
 * Fixed ESC/POS commands.
 */
public class CMD {

    /**
     * ESC @: reset the printer to its default settings.
     */
    public static final byte[] ESC_init = new byte[]{0x1B, 0x40};
}
