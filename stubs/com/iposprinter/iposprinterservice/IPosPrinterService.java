// Stand-in for the IPos printer service's AIDL interface (com.iposprinter.iposprinterservice; the service
// runs only on IPos devices and no registry serves its interface), written as the AIDL compiler would
// for an in-process binder: asInterface returns the local implementation (see IPosPrinterStandInService).
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterService extends IInterface {
    int getPrinterStatus() throws RemoteException;

    void printerInit(IPosPrinterCallback callback) throws RemoteException;

    void PrintSpecFormatText(String text, String typeface, int fontsize, int alignment,
                             IPosPrinterCallback callback) throws RemoteException;

    void printBlankLines(int lines, int height, IPosPrinterCallback callback) throws RemoteException;

    void printBitmap(int alignment, int bitmapSize, Bitmap mBitmap, IPosPrinterCallback callback)
            throws RemoteException;

    void printerPerformPrint(int feedlines, IPosPrinterCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IPosPrinterService {
        private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind obj, or null when obj is null or not an in-process IPosPrinterService. */
        public static IPosPrinterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPosPrinterService ? (IPosPrinterService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
