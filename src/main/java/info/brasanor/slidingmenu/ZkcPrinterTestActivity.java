/*
 * Test screen that connects to a Bluetooth receipt printer through PrintService and prints a
 * sample top-up receipt. onCreate wires the buttons and captures the current date and time. It
 * then either asks for Bluetooth to be enabled or creates printService at once. onActivityResult
 * creates the service later or connects it to the device picked in DeviceListActivity.
 * printTestInfo writes alignment and font commands between the text, images, barcode and QR codes,
 * so each piece prints with the settings sent just before it. onDestroy and onBackPressed
 * disconnect the service.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.smartdevicesdk.btprinter.ICoallBack;
import com.smartdevicesdk.btprinter.PrintService;

import com.a.a.PrinterImageUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import payit.et.wallet.R;

import utils.CMD;
import utils.PrintCommand;

public class ZkcPrinterTestActivity extends AppCompatActivity {
    /**
     * Null until Bluetooth is on. It is created in onCreate when the adapter is already enabled,
     * or in onActivityResult for request code 2. Every print and connect call in this class goes
     * through it.
     */
    PrintService printService;
    Button disconnect;
    private static final int IMAGE = 101;
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * Shares the value 2 with REQUEST_CONNECT_DEVICE_INSECURE, so the answer to the
     * enable-Bluetooth prompt is handled by that case in onActivityResult. That case is where
     * printService gets created after the user turns Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    DatabaseHandler db;

    /**
     * Image print modes. imageType indexes this array, and the print code compares the selected
     * name as a string. With imageType at 0 the mode is RASTER, so images go to printRasterImage,
     * while GRAY routes them to printGrayImage.
     */
    final String[] imageTypeArray = {"RASTER", "Discrete", "GRAY", "POINT"};
    int imageType = 0;
    String formattedDate,formattedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zkc_printer_test);
        db=new DatabaseHandler(getApplicationContext());

        // Date and time are taken once here, so the receipt header shows when the screen opened,
        // not when printing happened. A screen opened at 09:15:00 still prints 09:15:00 minutes
        // later.
        Calendar calander = Calendar.getInstance();
        SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        formattedDate = date.format(calander.getTime());
        formattedTime = time.format(calander.getTime());
        Button connect = (Button) findViewById(R.id.connect);
        connect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
                // The result returns to onActivityResult under REQUEST_CONNECT_DEVICE_SECURE,
                // where the returned Intent is handed to printService.connectDevice.
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            }
        });
        // print text button event
        Button printText = (Button) findViewById(R.id.print);
        printText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                printTestInfo();
            }
        });
        disconnect = (Button) findViewById(R.id.disconnect);
        disconnect.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The PrintService object is kept, so a later connect from the device list reuses
                // it.
                printService.disconnect();
                disconnect.setVisibility(View.GONE);
            }
        });

        // No adapter means the device has no Bluetooth, so only a toast is shown and printService
        // stays null. A disabled adapter triggers the system enable prompt instead of creating the
        // service here.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Message1", Toast.LENGTH_SHORT).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else {
                printService = new PrintService(this);
                printService.setOnPrinterStatus(new ICoallBack() {

                    @Override
                    public void onPrinterStatus(int state, String message) {
                        // State 3 sounds the buzzer via set_Buzzer(2, 1) and reveals the
                        // disconnect button; every other state is ignored.
                        switch (state) {
                            case 3:
                                printService.write(PrintCommand.set_Buzzer(2, 1));
                                disconnect.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                    }
                });
                // This setup must be applied to each new PrintService; onActivityResult repeats
                // the same listener and language call for the instance it creates.
                printService.setPrint_Language("CP936", 15);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    // Runs only when the picker returns RESULT_OK, and it relies on printService
                    // already existing, which happens only once Bluetooth was on.
                    printService.connectDevice(data, true);
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == Activity.RESULT_OK) {
                    // Reached by the enable-Bluetooth result as well as by any insecure-connect
                    // request, since both codes are 2. A fresh PrintService replaces any previous
                    // one and gets the same status listener and CP936 setup as in onCreate.
                    printService = new PrintService(this);
                    printService.setOnPrinterStatus(new ICoallBack() {

                        @Override
                        public void onPrinterStatus(int state, String message) {
                            switch (state) {
                                case 3:
                                    printService.write(PrintCommand.set_Buzzer(2, 1));
                                    disconnect.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    printService.setPrint_Language("CP936", 15);
                }
                break;

            case IMAGE:
                 // A cancelled pick returns null data, so the method returns before touching the
                 // content resolver.
                 if (data == null) {
                    return;
                }
                Uri selectedImage = data.getData();
                // Resolves the picked content URI to a file path through the MediaStore DATA
                // column, reading it from the cursor's first row. It then decodes that file into a
                // bitmap.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();
                Bitmap photo = BitmapFactory.decodeFile(filePath);

                // Dispatches on the mode name in imageTypeArray[imageType]; with the default index
                // 0 this takes the RASTER branch.
                if(imageTypeArray[imageType].equals("POINT")) {
                } else {
                    if(imageTypeArray[imageType].equals("GRAY")) {
                        printService.printGrayImage(photo);
                    } else {
                        if(imageTypeArray[imageType].equals("RASTER")) {
                            printService.printRasterImage(photo);
                        } else {
                            if(imageTypeArray[imageType].equals("Discrete")) {
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printService != null) {
            printService.disconnect();
        }
    }

    /*********************************************************************************************
     * print text
     */
    public void printTestInfo() {
        // Stops here when printService was never created, for example when Bluetooth was off or
        // missing at startup.
        if (printService == null) {
            Toast.makeText(this, "Please Connect to printer", Toast.LENGTH_SHORT).show();
            return;
        }
        String headerString="";
        // Header is the date, a run of spaces, the time and two newlines, using the values
        // captured in onCreate.
        headerString=formattedDate +"             "+formattedTime+"\n\n";

        // The same set_FontStyle(0,0,0,0,0) command precedes each text block, so every block gets
        // identical style settings whatever was sent before it.
        printService.write(PrintCommand.set_FontStyle(0,0,0,0,0));
        printService.printText("\n"+headerString);

        try {
            // The logo comes from a fixed external-storage file. A missing or unreadable file
            // makes decodeFile return null, which is only logged, and the receipt carries on
            // without the logo.
            Bitmap  icon= BitmapFactory.decodeFile("/storage/emulated/0/saved_images/Ethio Telecom.bmp");  //store logo directory path
            if (icon == null) {

                Log.e("Print Photo error", "the file isn't exists");

            } else {
                PrinterImageUtil.toPrinterBytes(icon);
                // Same mode dispatch as in onActivityResult, applied to the logo bitmap.
                if(imageTypeArray[imageType].equals("POINT")) {
                } else {
                    if(imageTypeArray[imageType].equals("GRAY")) {
                        printService.printGrayImage(icon);
                    } else {
                        if(imageTypeArray[imageType].equals("RASTER")) {
                            printService.printRasterImage(icon);
                        } else {
                            if(imageTypeArray[imageType].equals("Discrete")) {
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }

        // set_Align(1) stays in effect for the separator, the E-TOPUP heading and the recipient
        // line below. receiptString switches to set_Align(0) before it prints.
        printService.write(PrintCommand.set_Align(1));
        printService.write(PrintCommand.set_FontStyle(0,0,0,0,0));
        String orderString = "\n--------------------------------\nE-TOPUP\n";
        printService.printText(orderString);


        // Uses the value at 12 from getUserInfo(), upper-cased, followed by a fixed mobile number.
        String to_whom = "**** " + db.getUserInfo().get(12).toUpperCase() + " 10 ****\n"+"Mobile No. "+1234567890+"\n";
        printService.write(PrintCommand.set_FontStyle(0,0,0,0,0));
        printService.printText(to_whom);




        String receiptString = "--------------------------------\n"+"Recharge Fail"+"\n"+
                "--------------------------------\nDTxID: "+1234567890+"\n" +
                "DevID: "+db.deviceId()+"\n--------------------------------\n";
        printService.write(PrintCommand.set_Align(0));
        printService.write(PrintCommand.set_FontStyle(0,0,0,0,0));
        printService.printText(receiptString);

        printService.write(PrintCommand.set_Align(1));
       // ESC_init is written after set_Align(1), and set_Align(1) is sent again before the footer,
       // so the footer gets that alignment whatever ESC_init does to the earlier setting.
       printService.write(CMD.ESC_init);
        // Current epoch milliseconds serve as the order id. At present clock values its decimal
        // string is 13 digits, and it is printed both as a barcode and as a QR code.
        Long orderId= System.currentTimeMillis();
        String barcodeString = orderId.toString();
        printService.printBarCode(barcodeString);
        printService.printQrCode(barcodeString);
        printService.write(PrintCommand.set_Align(1));
        printService.write(PrintCommand.set_FontStyle(0,0,0,0,0));
        printService.printText("\nvendor.example\n");
        printService.write(PrintCommand.set_FontStyle(0,0,0,0,0));
        printService.printText("<<<<< Thank You >>>>>");
        // set_PrintAndFeedLine(2) ends the text part of the receipt; the locally generated QR
        // image prints after it.
        printService.write(PrintCommand.set_PrintAndFeedLine(2));

        // A second QR code is rendered on the phone with ZXing. encode builds a 200 by 200
        // BitMatrix for the fixed text, BarcodeEncoder turns it into a Bitmap, and the image goes
        // through the same mode dispatch with set_Align(1) sent first. An encoding failure throws
        // WriterException, which is only printed, leaving the receipt without this image.
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {

            BitMatrix bitMatrix = multiFormatWriter.encode("1234567890", BarcodeFormat.QR_CODE, 200,200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);


            if (bitmap == null) {

                Log.e("Print Photo error", "the file isn't exists");

            } else {

                if(imageTypeArray[imageType].equals("POINT")) {
                } else {
                    if(imageTypeArray[imageType].equals("GRAY")) {

                        printService.write(PrintCommand.set_Align(1));
                        printService.printGrayImage(bitmap);


                    } else {
                        if(imageTypeArray[imageType].equals("RASTER")) {

                            printService.write(PrintCommand.set_Align(1));
                            printService.printRasterImage(bitmap);


                        } else {
                            if(imageTypeArray[imageType].equals("Discrete")) {
                            }
                        }
                    }
                }

            }


        } catch (WriterException e) {
            e.printStackTrace();
        }


    }

    /*
     * Draws the rect filled in white onto a bitmap twice the rect's size.
     */
    public Bitmap createBitmap(Rect rect, int mWidth, int mFontSize) {
        Rect bounds = rect;
        Paint textPaint = new Paint();
        textPaint.setStyle(Style.FILL_AND_STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.WHITE);

        // width and height are twice the rect's, in createBitmap's
        // width-then-height order. A 100 by 40 rect gives a 200 by 80 bitmap.
        int width = bounds.width() * 2;
        int height = bounds.height() * 2;
        // A fresh ARGB_8888 bitmap starts fully transparent, and the rect is drawn at its own
        // coordinates. A rect at (0,0,100,40) therefore fills the top-left 100 by 40 of the 200 by
        // 80 bitmap in white and leaves the rest transparent.
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, textPaint);
        return mBitmap;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Disconnects on the way out; onDestroy later runs its own disconnect behind the same null
        // check.
        if (printService != null) {
            printService.disconnect();
        }
    }
}
