/*
 * Turns JPG or PNG bytes into a 160 × 160 image for the device. decodeCroppedBitmap() checks and
 * decodes the input, cuts a square chosen by zoom and pan, and scales it. decodeAndConvertStatic()
 * packs that result into 51,200 little-endian RGB565 bytes through toRgb565Le(), while cropToPng()
 * encodes the same crop as PNG. Each path recycles the bitmaps it creates, except the one
 * decodeCroppedBitmap() returns to its caller.
 */
package com.b9x.controller.br62;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Decodes JPG/PNG images, crops a square with zoom and pan, scales it to
 * 160×160 and converts it to little-endian RGB565 for the device.
 */
public final class Br62ImageCodec {
  private Br62ImageCodec() {}

  public static byte[] decodeAndConvertStatic(byte[] jpegOrPngBytes) {
    // Zoom 1 with no pan takes the centred square of the shorter side.
    return decodeAndConvertStatic(jpegOrPngBytes, /*zoom=*/1.0f, /*panX=*/0f, /*panY=*/0f);
  }

  /** Crops with the given zoom and pan, scales to 160×160 and converts to RGB565. */
  public static byte[] decodeAndConvertStatic(byte[] jpegOrPngBytes,
                                              float zoom,
                                              float panX,
                                              float panY) {
    Bitmap original = decodeCroppedBitmap(jpegOrPngBytes, zoom, panX, panY, 160);
    try {
      return toRgb565Le(original);
    } finally {
      if (!original.isRecycled()) original.recycle();
    }
  }

  public static Bitmap decodeCroppedBitmap(byte[] jpegOrPngBytes,
                                           float zoom,
                                           float panX,
                                           float panY,
                                           int outputPx) {
    // Inputs under eight bytes are rejected before the format check.
    if (jpegOrPngBytes == null || jpegOrPngBytes.length < 8) {
      throw new IllegalArgumentException("empty image");
    }
    if (!Br62StaticImageFormat.isJpgOrPng(jpegOrPngBytes)) {
      throw new IllegalArgumentException("Only JPG/PNG; GIF upload is not verified");
    }
    Bitmap original = BitmapFactory.decodeByteArray(jpegOrPngBytes, 0, jpegOrPngBytes.length);
    if (original == null) throw new IllegalArgumentException("unsupported/invalid JPG or PNG");
    Bitmap cropped = null;
    Bitmap scaled = null;
    try {
      int sourceW = original.getWidth();
      int sourceH = original.getHeight();
      // Zoom is clamped to 1 to 4 and pan to -1 to 1. For an 800 × 600 image at zoom 2 the side is
      // 300. Pan (1, 0) puts the centre at 400 + 250 = 650, so the crop starts at x 500, the
      // largest allowed, and y 150.
      float effectiveZoom = Math.max(1f, Math.min(4f, zoom));
      int cropSide = Math.max(1, Math.round(Math.min(sourceW, sourceH) / effectiveZoom));
      int maxX = Math.max(0, sourceW - cropSide);
      int maxY = Math.max(0, sourceH - cropSide);
      float clampedX = Math.max(-1f, Math.min(1f, panX));
      float clampedY = Math.max(-1f, Math.min(1f, panY));
      float centerX = sourceW / 2f + clampedX * Math.max(0f, sourceW / 2f - cropSide / 2);
      float centerY = sourceH / 2f + clampedY * Math.max(0f, sourceH / 2f - cropSide / 2);
      int cropX = Math.max(0, Math.min(maxX, Math.round(centerX - cropSide / 2f)));
      int cropY = Math.max(0, Math.min(maxY, Math.round(centerY - cropSide / 2f)));
      cropped = Bitmap.createBitmap(original, cropX, cropY, cropSide, cropSide);
      scaled = Bitmap.createScaledBitmap(cropped, outputPx, outputPx, true);
      // The copy is a separate immutable ARGB_8888 bitmap owned by the caller, so the finally
      // block can recycle every intermediate.
      return scaled.copy(Bitmap.Config.ARGB_8888, false);
    } finally {
      // The identity checks keep a bitmap from being recycled twice when a create call returns its
      // own input.
      if (scaled != null && scaled != cropped && scaled != original && !scaled.isRecycled()) scaled.recycle();
      if (cropped != null && cropped != original && !cropped.isRecycled()) cropped.recycle();
      if (!original.isRecycled()) original.recycle();
    }
  }

  public static byte[] cropToPng(byte[] jpegOrPngBytes, float zoom, float panX, float panY) {
    Bitmap cropped = decodeCroppedBitmap(jpegOrPngBytes, zoom, panX, panY, 160);
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // PNG is lossless, so the quality value 100 does not change the output.
      if (!cropped.compress(Bitmap.CompressFormat.PNG, 100, output)) {
        throw new IllegalStateException("PNG encode failed");
      }
      return output.toByteArray();
    } finally {
      if (!cropped.isRecycled()) cropped.recycle();
    }
  }

  /** Bitmap → 160×160 RGB565 LE. Pre: bitmap 160×160. */
  public static byte[] toRgb565Le(Bitmap bitmap) {
    if (bitmap == null) throw new IllegalArgumentException("bitmap == null");
    // The size check makes the output always 160 × 160 × 2 = 51,200 bytes.
    if (bitmap.getWidth() != 160 || bitmap.getHeight() != 160) {
      throw new IllegalArgumentException("bitmap must be 160x160");
    }
    // One native pixel read instead of 25,600 JNI getPixel calls.
    int n = 160 * 160;
    int[] argb = new int[n];
    bitmap.getPixels(argb, 0, 160, 0, 0, 160, 160);
    byte[] out = new byte[n * 2];
    int o = 0;
    for (int i = 0; i < n; i++) {
      int p = argb[i];
      // Alpha is dropped, and only the 8-bit red, green and blue channels are packed.
      int r = (p >>> 16) & 0xFF, g = (p >>> 8) & 0xFF, b = p & 0xFF;
      Br62Protocol.writeRgb565Le(out, o, Br62Protocol.rgb565(r, g, b));
      o += 2;
    }
    return out;
  }
}
