// Stand-in for the ZKC Bluetooth printer SDK's status callback (com.smartdevicesdk.btprinter; the SDK is
// not served by any registry and the printer can't be had here). State 3 means connected.
package com.smartdevicesdk.btprinter;

public interface ICoallBack {
    void onPrinterStatus(int state, String message);
}
