// Stand-in for the IPos printer service itself (com.iposprinter.iposprinterservice, which runs only on IPos
// devices): a ready printer with paper (status 0, normal). Each call reports success to its callback;
// printed text goes to printerstandin.PrintLog as text, bitmaps as their size. Tests or a launcher bind it
// in place of the device service, e.g. with Robolectric's
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent and the binder from onBind.
package com.iposprinter.iposprinterservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import printerstandin.PrintLog;

public class IPosPrinterStandInService extends Service {
    private static final int PRINTER_NORMAL = 0;

    private final IPosPrinterService.Stub binder = new IPosPrinterService.Stub() {
        @Override
        public int getPrinterStatus() {
            return PRINTER_NORMAL;
        }

        @Override
        public void printerInit(IPosPrinterCallback callback) throws RemoteException {
            done(callback);
        }

        @Override
        public void PrintSpecFormatText(String text, String typeface, int fontsize, int alignment,
                                        IPosPrinterCallback callback) throws RemoteException {
            PrintLog.append(text);
            done(callback);
        }

        @Override
        public void printBlankLines(int lines, int height, IPosPrinterCallback callback) throws RemoteException {
            done(callback);
        }

        @Override
        public void printBitmap(int alignment, int bitmapSize, Bitmap mBitmap, IPosPrinterCallback callback)
                throws RemoteException {
            PrintLog.image(mBitmap);
            done(callback);
        }

        @Override
        public void printerPerformPrint(int feedlines, IPosPrinterCallback callback) throws RemoteException {
            done(callback);
        }
    };

    private static void done(IPosPrinterCallback callback) throws RemoteException {
        if (callback != null) {
            callback.onRunResult(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
