// Stand-in for the Telpo SDK's USB thermal printer (com.telpo.tps550.api.printer; the SDK is not served by
// any registry and the printer can't be had here). It is a ready printer with paper: text added with
// addString goes to printerstandin.PrintLog when printString is called, logos as their size.
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.telpo.tps550.api.TelpoException;

import printerstandin.PrintLog;

public class UsbThermalPrinter {
    public static final int ALGIN_LEFT = 0;
    public static final int ALGIN_MIDDLE = 1;
    public static final int STATUS_OK = 0;

    private final StringBuilder pending = new StringBuilder();

    public UsbThermalPrinter(Context context) {
    }

    public void start(int gray) throws TelpoException {
    }

    public void stop() {
    }

    public void reset() throws TelpoException {
        pending.setLength(0);
    }

    public int checkStatus() throws TelpoException {
        return STATUS_OK;
    }

    public void setAlgin(int mode) throws TelpoException {
    }

    public void setLeftIndent(int indent) throws TelpoException {
    }

    public void setLineSpace(int space) throws TelpoException {
    }

    public void setFontSize(int size) throws TelpoException {
    }

    public void setTextSize(int size) throws TelpoException {
    }

    public void setGray(int gray) throws TelpoException {
    }

    public void setBold(boolean bold) throws TelpoException {
    }

    public void addString(String content) throws TelpoException {
        pending.append(content);
    }

    public void printString() throws TelpoException {
        PrintLog.append(pending.toString());
        pending.setLength(0);
    }

    public void printLogo(Bitmap bitmap, boolean isBuffer) throws TelpoException {
        PrintLog.image(bitmap);
    }

    public void walkPaper(int lines) throws TelpoException {
    }
}
