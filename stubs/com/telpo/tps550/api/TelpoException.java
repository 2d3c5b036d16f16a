// Stand-in for the Telpo SDK's TelpoException (com.telpo.tps550.api; the SDK is not served by any registry
// and the device can't be had here): what the printer calls declare. The stand-in printer never throws it.
package com.telpo.tps550.api;

public class TelpoException extends Exception {
}
