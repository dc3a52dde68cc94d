/*
 * Captures a window's pixels as a BufferedImage through GDI. snapshot copies the window's device
 * context into an off-screen bitmap and asks GetDIBits for the bitmap's format.
 * bufferedImageFromBitmap then builds a Java raster with the same layout and has GetDIBits fill it
 * directly. Each GDI object is released in finally blocks, in reverse order of creation, and a
 * failed GetDIBits gives null.
 */
package com.prirarix.pctool.framework.util.windows;

import com.prirarix.pctool.framework.jna.Gdi32Ex;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * GDI32工具类
 */
public class Gdi32Utils {

    private Gdi32Utils() {

    }

    private static final User32 USER = com.sun.jna.platform.win32.User32.INSTANCE;

    private static final GDI32 Gdi = com.sun.jna.platform.win32.GDI32.INSTANCE;

    public static BufferedImage snapshot(WinDef.HWND hwnd) {
        WinDef.RECT rect = new WinDef.RECT();
        USER.GetWindowRect(hwnd, rect);
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        WinDef.HDC windowDC = Gdi32Ex.GetDC(hwnd);
        WinDef.HBITMAP outputBitmap = Gdi.CreateCompatibleBitmap(windowDC, width, height);
        try {
            WinDef.HDC blitDC = Gdi.CreateCompatibleDC(windowDC);
            try {
                WinNT.HANDLE oldBitmap = Gdi.SelectObject(blitDC, outputBitmap);
                try {
                    // SRCCOPY
                    Gdi.BitBlt(blitDC, 0, 0, width, height, windowDC, 0, 0, 0xCC0020);
                } finally {
                    // The original bitmap is selected back before GetDIBits, because GetDIBits
                    // needs a bitmap that is not selected into any device context.
                    Gdi.SelectObject(blitDC, oldBitmap);
                }

                WinGDI.BITMAPINFO bi = new WinGDI.BITMAPINFO(40);
                bi.bmiHeader.biSize = 40;
                // With a null buffer, GetDIBits only fills the header with width, height and bit
                // count, and these size the raster built next.
                boolean ok = Gdi32Ex.GetDIBits(blitDC, outputBitmap, 0, height, (byte[]) null, bi, 0);

                if (ok) {
                    // Negative height to flip the image
                    bi.bmiHeader.biHeight = -Math.abs(bi.bmiHeader.biHeight);
                    // 0 is BI_RGB, so the second GetDIBits returns uncompressed pixels in the
                    // layout chosen by the bit count.
                    bi.bmiHeader.biCompression = 0;
                    return bufferedImageFromBitmap(blitDC, outputBitmap, bi);
                } else {
                    return null;
                }
            } finally {
                // Cleanup runs on both success and exception: the memory DC is deleted first, then
                // the bitmap, and the window DC is released last.
                Gdi.DeleteDC(blitDC);
            }
        } finally {
            Gdi.DeleteObject(outputBitmap);
            USER.ReleaseDC(hwnd, windowDC);
        }
    }

    private static BufferedImage bufferedImageFromBitmap(WinDef.HDC blitDC, WinDef.HBITMAP outputBitmap,
            WinGDI.BITMAPINFO bi) {
        WinGDI.BITMAPINFOHEADER bih = bi.bmiHeader;
        int height = Math.abs(bih.biHeight);
        final ColorModel cm;
        final DataBuffer buffer;
        final WritableRaster raster;
        int strideBits = bih.biWidth * bih.biBitCount;
        // Each DIB row is padded to a multiple of 32 bits. Example: width 101 at 16 bits is 1616
        // bits; (1615 | 31) + 1 = 1632 bits, which is 204 bytes or 102 shorts, so each row carries
        // one padding pixel.
        int strideBytesAligned = (((strideBits - 1) | 0x1F) + 1) >> 3;
        final int strideElementsAligned;
        switch (bih.biBitCount) {
            case 16:
                strideElementsAligned = strideBytesAligned / 2;
                // 16-bit BI_RGB pixels use 5-5-5 layout: red in 0x7C00, green in 0x03E0, blue in
                // 0x001F, and the top bit is unused.
                cm = new DirectColorModel(16, 0x7C00, 0x03E0, 0x001F);
                buffer = new DataBufferUShort(strideElementsAligned * height);
                raster = Raster.createPackedRaster(buffer, bih.biWidth, height, strideElementsAligned, ((DirectColorModel) cm).getMasks(), null);
                break;
            case 32:
                strideElementsAligned = strideBytesAligned / 4;
                // These masks read red, green and blue from the low 24 bits and ignore the top
                // byte, so the image has no alpha. Rows need no padding at 32 bits.
                cm = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF);
                buffer = new DataBufferInt(strideElementsAligned * height);
                raster = Raster.createPackedRaster(buffer, bih.biWidth, height, strideElementsAligned, ((DirectColorModel) cm).getMasks(), null);
                break;
            default:
                // Palette and 24-bit formats are rejected, not converted.
                throw new IllegalArgumentException("Unsupported bit count: " + bih.biBitCount);
        }
        boolean ok;
        switch (buffer.getDataType()) {
            case DataBuffer.TYPE_USHORT:
                final short[] pixels = ((DataBufferUShort) buffer).getData();
                // GetDIBits writes straight into the raster's backing array, and the padded stride
                // above keeps its rows in line with the DIB scan lines.
                ok = Gdi32Ex.GetDIBits(blitDC, outputBitmap, 0, raster.getHeight(), pixels, bi, 0);
                break;
            case DataBuffer.TYPE_INT:
                final int[] pixels_int = ((DataBufferInt) buffer).getData();
                ok = Gdi32Ex.GetDIBits(blitDC, outputBitmap, 0, raster.getHeight(), pixels_int, bi, 0);
                break;
            default:
                throw new AssertionError("Unexpected buffer element type: " + buffer.getDataType());
        }
        if (ok) {
            return new BufferedImage(cm, raster, false, null);
        } else {
            return null;
        }
    }

}
