// Stand-in for the ZKC Bluetooth printer SDK's PrintService (com.smartdevicesdk.btprinter; the SDK is not
// served by any registry and the printer can't be had here). connectDevice always reaches a ready printer
// with paper and reports state 3 (connected) to the status callback on the main thread. What is printed
// while connected goes to printerstandin.PrintLog: text as text, images and raw bytes as their size.
package com.smartdevicesdk.btprinter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import printerstandin.PrintLog;

public class PrintService {
    private static final int STATE_CONNECTED = 3;

    /** Bytes per printed line: 48 x 8 = 384 dots, a 58 mm head. */
    public static int imageWidth = 48;

    private final PrinterInfo printerInfo = new PrinterInfo();
    private ICoallBack callBack;
    private volatile boolean connected;

    public PrintService(Context context) {
    }

    public void setOnPrinterStatus(ICoallBack callBack) {
        this.callBack = callBack;
    }

    public void setPrint_Language(String charsetName, int codePage) {
    }

    /** data holds the Bluetooth address of the chosen device; the stand-in printer is always there. */
    public void connectDevice(Intent data, boolean secure) {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected && callBack != null) {
                    callBack.onPrinterStatus(STATE_CONNECTED, "printer");
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public void write(byte[] data) {
        if (connected) {
            PrintLog.bytes(data);
        }
    }

    public void printText(String text) {
        if (connected) {
            PrintLog.append(text);
        }
    }

    public void printGrayImage(Bitmap bitmap) {
        if (connected) {
            PrintLog.image(bitmap);
        }
    }

    public void printRasterImage(Bitmap bitmap) {
        if (connected) {
            PrintLog.image(bitmap);
        }
    }

    public void printBarCode(String code) {
        if (connected) {
            PrintLog.append("[barcode " + code + "]");
        }
    }

    public void printQrCode(String code) {
        if (connected) {
            PrintLog.append("[qrcode " + code + "]");
        }
    }

    /** The printer's last reported state: always ready with paper here. */
    public static class PrinterInfo {
        public boolean getPaper() {
            return true;
        }
    }
}
