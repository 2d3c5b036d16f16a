/*
 * Turns an Android bitmap into a byte stream for a printer line of PrintService.imageWidth bytes,
 * and separately offers an error-diffusion dither. toPrinterBytes drives the main path: scaleToFit
 * shrinks an over-wide image, the result is redrawn on a white canvas of the printer width,
 * toBinaryBits marks each pixel 1 for dark or 0 for light, the flags are packed eight per byte,
 * and the rows are cut into 24-row bands, each led by an 8-byte header. ditherBitmap is not on
 * that path; it returns a new black and white bitmap. The methods share no state.
 */
package com.a.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.smartdevicesdk.btprinter.PrintService;

/**
 * 打印图片处理工具
 */
public class PrinterImageUtil {

    /**
     * 按比例调整 图像
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int imageWidth, int imageHeigth) {
        Bitmap resizeBmp = null;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Width wins: any image wider than imageWidth is scaled by imageWidth/width on both axes,
        // so 768 px into 384 gives factor 0.5 and halves the height too.
        if (bitmapWidth > imageWidth) {//调整图片宽度；按宽度比例调整，大于宽度时，等比例缩小
            float scaleWidth = ((float) imageWidth) / bitmapWidth;
            Matrix m = new Matrix();
            m.postScale(scaleWidth, scaleWidth);
            resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, m, true);
        } else if ((bitmapHeight > imageHeigth) && (bitmapWidth < imageWidth)) {//调整图片高度；按高度比例调整，大于高度时，等比例缩小
            // Reached only when the width is strictly below imageWidth and the height exceeds the
            // limit; both axes shrink by imageHeigth/height.
            float scaleHeight = ((float) imageHeigth) / bitmapHeight;
            Matrix m = new Matrix();
            m.postScale(scaleHeight, scaleHeight);
            resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, m, true);

        } else {
            //因为下面需要处理底色，这里先进行转换
            resizeBmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
            // Otherwise the size is kept, but the image is copied onto an opaque white RGB_565
            // canvas so transparent areas end up white before thresholding.
            Canvas canvas = new Canvas(resizeBmp);
            Paint paint = new Paint();
            //填充背景
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, paint);

        }


        // The caller owns the returned bitmap; the input is not recycled here.
        return resizeBmp;
    }


    /**
     * 将Bitmap转换为打印内容
     */
    public static byte[] toPrinterBytes(Bitmap bitmap) {
        // Passing the image's own height as the limit means the height branch of scaleToFit cannot
        // apply here; only over-wide images are shrunk.
        int heightLimit = bitmap.getHeight();

        bitmap = scaleToFit(bitmap, PrintService.imageWidth * 8, heightLimit);

        Bitmap resizeBmp;
        //因为下面需要处理底色，这里先进行转换
        resizeBmp = Bitmap.createBitmap(PrintService.imageWidth * 8, bitmap.getHeight(), Bitmap.Config.RGB_565);
        // The canvas is exactly imageWidth*8 pixels wide, so narrower images sit at the left with
        // white on the right, and every row fills a whole number of bytes.
        Canvas canvas = new Canvas(resizeBmp);
        Paint paint = new Paint();
        //填充背景
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The scaled copy is no longer needed once drawn; resizeBmp is likewise recycled right
        // after its pixels are read.
        bitmap.recycle();
        bitmap = resizeBmp;
        /**
         灰度图片黑白化，黑色是1，白色是0
         **/
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] data = new int[width * height];
        bitmap.getPixels(data, 0, width, 0, 0, width, height);
        resizeBmp.recycle();
        // One flag per pixel in row-major order, 1 for dark.
        byte[] bits = toBinaryBits(data, width, height);
        // 对位进行处理,将8个byte转换为1个byte
        byte[] result = new byte[bits.length / 8];
        // Packs most significant bit first: flag i lands at bit 7 - i%8, so the flags
        // 1,0,0,0,0,0,0,1 give 0x81.
        int k = 7;
        int m = 0;
        byte temp = 0;
        for (int i = 0; i < bits.length; i++) {
            byte tp = (byte) (bits[i] << k);
            temp += tp;
            k--;
            if (k < 0) {
                k = 7;
            }
            if (i % 8 == 7) {
                result[m++] = temp;
                temp = 0;
            }
        }
        // Because the width is a multiple of eight, k is back at 7 after the loop and this tail
        // write does not occur.
        if (k != 7) {
            result[m++] = temp;
        }
        int pack = width / 8;//图片列
        int remain = height % 24;//剩余行
        // pack is bytes per printed row; remain_head zero rows pad the height to the next multiple
        // of 24, e.g. height 50 gives remain 2 and 22 padding rows.
        int remain_head = (24 - remain) * pack;
        int size = result.length + remain_head;
        byte[] no_remain = new byte[remain_head];
        byte[] toPrinter = new byte[size];
        System.arraycopy(result, 0, toPrinter, 0, result.length);
        System.arraycopy(no_remain, 0, toPrinter, result.length, no_remain.length); //将补齐的空白行拼到下面
        int genl = height / 24; //将整个图片按24*[pack]的点块切割进行打印
        // Counts 24-row bands: height 50 gives 2 full bands plus one, so 3.
        int add_1 = remain == 0 ? genl : genl + 1;//实际需要打印的行
        // Each band takes an 8-byte header plus 24*pack data bytes; width 384 (pack 48) and height
        // 50 give size 72*48 = 3456 and an output of 3456 + 3*8 = 3480 bytes. When the height is a
        // multiple of 24, a full padding band still counts in size but is not copied, so the
        // output ends in 24*pack zero bytes.
        byte[] v_column = new byte[size + add_1 * 8];

        // Four fixed bytes, then pack as low and high byte, then the band height 24 as low and
        // high byte.
        byte[] lineHead = new byte[]{0x1d, 0x76, 0x30, 0x00, (byte) (pack & 0xff), (byte) (pack >> 8), (byte) 24, (byte) 0};
        //24点一行的方式循环打印
        for (int i = 0; i < height; i = i + 24) {
            // Band b = i/24 starts at b*(8 + 24*pack), which equals b*8 + i*pack.
            System.arraycopy(lineHead, 0, v_column, (i / 24 * 8) + (i * pack), 8);
            // The padding ensures the last band still has a full 24*pack bytes to copy from
            // toPrinter.
            System.arraycopy(toPrinter, (i * pack), v_column, (i / 24 * 8) + 8 + (i * pack), 24 * pack);
        }
        return v_column;
    }

    /**
     * 二值化
     */
    public static byte[] toBinaryBits(int[] pixels, int w, int h) {
        byte[] data = new byte[w * h];
        int[] c = new int[w * h];
        int[] error = new int[w * h];
        int i = 0;
        int b = 0;
        for (i = 0; i < h; i++) {
            for (b = 0; b < w; b++) {
                int color = pixels[i * w + b];
                int red = (color & 0x00FF0000) >> 16; // 取次高两位
                int green = (color & 0x0000FF00) >> 8; // 取中两位
                int blue = color & 0x000000FF; // 取最低两位
                // The integer weights with rounding plus the +16 offset give a range of 16 to 235,
                // so the clamping below never changes the value.
                int gray = (red * 66 + green * 129 + blue * 25 + 128)
                        >> 8;
                gray += 16;
                // The byte cast makes 128..255 negative, so gray up to 127 becomes 1 and 128 or
                // more becomes 0; black gives 16 → 1, white gives 235 → 0, and mid gray
                // 128,128,128 gives 126 → 1.
                if (gray < 0)
                    gray = 0;
                else if (gray > 255)
                    gray = 255;
                // 按 byte 比较：大于127的灰度值为负数，视为白色
                data[i * w + b] = (byte) gray > 0 ? (byte) 0x01 : (byte) 0x0;
            }
        }
        // Returns w*h flags in the same order as pixels.
        return data;
    }

    /**
     * 抖动算法实现 位图的抖动处理:把一个计算机处理后的灰度图或彩色图，转化为黑白图的过程。
     */
    public static Bitmap ditherBitmap(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int y_from = 0;
        int y_to = height;
        int x_from = 0;
        int x_to = width;
        int[] pixels = new int[width * height];
        // Works on a pixel copy, so the input bitmap is not modified.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        //灰度化
        int[] data = new int[width * height];
        for (int j = y_from; j < y_to; j++) {
            for (int i = x_from; i < x_to; i++) {
                int index = i + width * j;
                // Only the red channel serves as the gray level.
                int R = Color.red(pixels[index]);
                data[index] = R;
            }
        }
        //抖动
        int[] erri = new int[width * height];
        for (int y = y_from; y < y_to; y++) {
            for (int x = x_from; x < x_to; x++) {
                int index = x + width * y;
                // Threshold at 128; the error is the value minus the chosen level, so 200 goes
                // white with error -55 and 100 goes black with error 100.
                if (data[index] >= 128) {
                    erri[index] = data[index] - 255;
                    pixels[index] = Color.WHITE;
                } else {
                    erri[index] = data[index];
                    pixels[index] = Color.BLACK;
                }
                // Interior pixels pass 3/8 right, 3/8 down and 1/4 down-right; error 100 gives 37,
                // 37 and 25, and division truncates toward zero, so -55 gives -20, -20 and -13.
                if (x < x_to - 1 && y < y_to - 1) {
                    data[index + 1] += erri[index] * 3 / 8;
                    data[index + width] += erri[index] * 3 / 8;
                    data[index + width + 1] += erri[index] / 4;
                } else if (x == x_to - 1 && y < y_to - 1) {
                    // Last column: only the pixel below receives 3/8.
                    data[index + width] += erri[index] * 3 / 8;            //底边和右边像素的处理
                } else if (x < x_to - 1 && y == y_to - 1) {
                    // Last row: only the right neighbour receives 1/4; the bottom-right pixel
                    // passes nothing on.
                    data[index + 1] += erri[index] / 4;
                }
            }
        }
        // A new RGB_565 bitmap holding only pure black and white.
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        mBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return mBitmap;
    }

}
