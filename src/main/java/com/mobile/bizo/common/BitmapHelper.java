package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes large images into preallocated mutable bitmaps, tiling through a second bitmap when the
 * image is too big.
 */
public class BitmapHelper {
    /**
     * Calculates sampleSize that will keep bitmap size under or equal to maxPixels
     * 
     * @param bitmapWidth
     * @param bitmapHeight
     * @param maxPixels
     * @return sample size
     */
    public static int getMaxSizeSampleSize(int bitmapWidth, int bitmapHeight, long maxPixels) {
        return MaxSizeDownsampler.getMaxSizeSampleSize(bitmapWidth, bitmapHeight, maxPixels);
    }

    /**
     * Calculates sampleSize that will keep bitmap size over or equal to minPixels
     * 
     * @param bitmapWidth
     * @param bitmapHeight
     * @param minPixels
     * @return sample size
     */
    public static int getMinSizeSampleSize(int bitmapWidth, int bitmapHeight, long minPixels) {
        return MinSizeDownsampler.getMinSizeSampleSize(bitmapWidth, bitmapHeight, minPixels);
    }

    /**
     * Loads bitmap from uri to 'bitmap' specifying inBitmap option, which allow storing
     * bitmap pixels in memory allocated with 'bitmap', so it requires Android 4.4+.
     * <br/><br/>
     * Any given bitmap will be reconfigured to fit bitmap.
     * We will decode bitmap with total pixels number equal or lower than bitmap.getAllocationByteCount() / 4.
     *
     * @param tempBm - temporary bitmap that holds temporary region
     * @param bitmap - bitmap that we want to fill with pixels
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void loadBitmap(final Context context, final Uri path, final Bitmap bitmap, Bitmap tempBm)
            throws IOException, IllegalArgumentException, RuntimeException {
        loadBitmap(new BitmapStreamObtainer() {
            @Override
            public InputStream openBitmapInputStream() throws FileNotFoundException {
                return context.getContentResolver().openInputStream(path);
            }
        }, bitmap, tempBm);
    }

    /**
     * Loads bitmap from stream to 'bitmap' specifying inBitmap option, which allow storing
     * bitmap pixels in memory allocated with 'bitmap', so it requires Android 4.4+.
     * <br/><br/>
     * Any given bitmap will be reconfigured to fit bitmap.
     * We will decode bitmap with total pixels number equal or lower than bitmap.getAllocationByteCount() / 4.
     *
     * @param streamObtainer - provides input stream, for instance file path
     * @param bitmap - bitmap that we want to fill with pixels
     * @param tempBm - temporary bitmap that holds currently decoded region
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void loadBitmap(BitmapStreamObtainer streamObtainer, final Bitmap bitmap, Bitmap tempBm)
            throws IOException, IllegalArgumentException, RuntimeException {
        // inBitmap reuse with a size different from the reused bitmap, and reconfigure, both need
        // API 19.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) throw new RuntimeException("Android 4.4+ required");
        checkBitmapMutable(bitmap);
        checkBitmapMutable(tempBm);

        // Assumes 4 bytes per pixel, matching the ARGB_8888 reconfigure below.
        int maxPixelNumber = bitmap.getAllocationByteCount() / 4; // max available bitmap size

        int tempBmPixelSize = tempBm.getAllocationByteCount() / 4;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The first pass reads only the size. Each later decode opens a new stream because this
        // one is consumed.
        options.inJustDecodeBounds = true;

        InputStream boundsStream = streamObtainer.openBitmapInputStream();
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            boundsStream.close();
        }
        // Negative sizes mean the format could not be read.
        if(options.outHeight < 0 || options.outWidth < 0){
            throw new IOException("Could not decode bitmap bounds");
        }
        options.inJustDecodeBounds = false;
        options.inMutable = true;

        Point outSize = new Point(options.outWidth, options.outHeight);
        // Whole image fits. The sample size is then always 1: the ratio is ≤ 1, so ceil(log2) ≤ 0,
        // and the result is clamped to 1.
        if(outSize.x * outSize.y <= maxPixelNumber){
            options.inSampleSize = getMaxSizeSampleSize(outSize.x, outSize.y, maxPixelNumber);
            // Decoding reuses bitmap's memory. A reuse the decoder rejects throws
            // IllegalArgumentException, which is rethrown as IOException.
            options.inBitmap = bitmap;

            IOException ex = null;
            InputStream stream = streamObtainer.openBitmapInputStream();
            try{
                Bitmap testBitmap = BitmapFactory.decodeStream(stream, null, options);
                if(testBitmap == null){
                    ex = new IOException("decodeStream returned null with inBitmap set");
                }
            }catch(IllegalArgumentException iae) {
                Log.e("test", "Could not decode to allocated bitmap", iae);
                ex = new IOException(iae);
            }finally{
                stream.close();
            }

            if(ex != null){
                throw ex;
            }
        }else{
            // we do partial decoding

            // full resolution is not needed, hence we might use inSampleSize with BitmapRegionDecoder
            BitmapRegionDecoder regionDecoder = null;

            // first we will try getMinSize and if it fails then we will
            // go with getMaxSize

            options.inSampleSize = getMinSizeSampleSize(outSize.x, outSize.y, maxPixelNumber);

            // lets check how many regions we need to decode to fulfill 'bitmap'
            int parts = getMaxSizeSampleSize(outSize.x / options.inSampleSize, outSize.y / options.inSampleSize, tempBmPixelSize);
            // Ceiling division so the tiles cover the full width and height. Example: 4001 / 2
            // gives 2001, and the last tile is clipped by Math.min.
            Point partialSize = new Point((outSize.x + parts - 1) / parts, (outSize.y + parts - 1) / parts);

            // decode every region into tempBm
            options.inBitmap = tempBm;

            // reconfigure bitmap to keep the aspect ratio within maxPixelNumber
            double sqrtSampleSize = Math.sqrt(1f * maxPixelNumber
                    / (outSize.x * outSize.y));

            // Scales both sides by sqrt(max / area) to keep the aspect ratio. Example: 4000x3000
            // with max 3,000,000 gives factor 0.5 and 2000x1500. Truncating to int keeps the
            // result within the allocation.
            bitmap.reconfigure((int)(outSize.x * sqrtSampleSize), (int)(outSize.y * sqrtSampleSize),
                    Bitmap.Config.ARGB_8888);

            Point dstPartialSize = new Point(
                    (bitmap.getWidth() + parts - 1) / parts,
                    (bitmap.getHeight() + parts - 1) / parts);

            Canvas canvas = new Canvas(bitmap);
            // SRC mode writes transparent pixels, wiping whatever the reused memory held.
            canvas.drawColor(0, PorterDuff.Mode.SRC); // clear bitmap

            InputStream regionStream = null;
            try {
                // On failure, falls back to a single whole-image decode below. The decoder reads
                // the whole stream, which is closed once it is made.
                regionStream = streamObtainer.openBitmapInputStream();
                regionDecoder = BitmapRegionDecoder.newInstance(regionStream, true);
            } catch (Exception e) {
                Log.e("BitmapHelper", "Failed to create BitmapRegionDecoder, decoding normally", e);
            } finally {
                if (regionStream != null) {
                    regionStream.close();
                }
            }

            if(regionDecoder != null){
                try {
                    for(int i = 0; i < parts; ++i){
                        for(int j = 0; j < parts; ++j){
                            Rect srcRect = new Rect(
                                    partialSize.x * i,
                                    partialSize.y * j,
                                    Math.min(outSize.x, (i+1) * partialSize.x),
                                    Math.min(outSize.y, (j+1) * partialSize.y)
                                    );

                            // we really cannot now about partial dst pos&size, since input width(height) could be not divisible by parts, just use original size
                            tempBm.reconfigure(srcRect.width() / options.inSampleSize,
                                    srcRect.height() / options.inSampleSize,
                                    tempBm.getConfig());

                            // tempBm was reconfigured to the sampled tile size. It must still fit its
                            // allocation, which the parts count ensures, or the decode fails.
                            Bitmap bm = regionDecoder.decodeRegion(srcRect, options);

                            if(bm == null){
                                throw new IOException("Could not decode region");
                            }

                            // A different returned bitmap means inBitmap was not honoured, and the
                            // tile would not be in tempBm.
                            if(bm != tempBm){
                                throw new IOException("Region in-place decoding failed");
                            }

                            // draw region on main bitmap
                            Rect dstRect = new Rect(
                                    dstPartialSize.x * i,
                                    dstPartialSize.y * j,
                                    Math.min(bitmap.getWidth(), (i + 1) * dstPartialSize.x),
                                    Math.min(bitmap.getHeight(), (j + 1) * dstPartialSize.y)
                            );
                            // A null source draws all of tempBm, scaled into the tile's share of the
                            // destination.
                            canvas.drawBitmap(tempBm, null, dstRect, null);
                        }
                    }

                    // Detaches the canvas from bitmap once all tiles are drawn.
                    canvas.setBitmap(null);
                } finally {
                    regionDecoder.recycle();
                }
            }else{                
                // The max-size sample keeps the decoded image within maxPixelNumber. Example:
                // 12,000,000 pixels with max 3,000,000 gives ratio 4, then 2, then sample 2, so
                // 2000x1500 fits exactly.
                options.inSampleSize = getMaxSizeSampleSize(outSize.x, outSize.y, maxPixelNumber);
                options.inBitmap = bitmap;

                IOException ex = null;
                InputStream stream = streamObtainer.openBitmapInputStream();
                try {
                    Bitmap testBitmap = BitmapFactory.decodeStream(stream, null, options);
                    if (testBitmap == null) {
                        ex = new IOException("decodeStream returned null with inBitmap set");
                    }
                } catch (IllegalArgumentException iae) {
                    Log.e("test", "Could not decode to allocated bitmap", iae);
                    ex = new IOException(iae);
                } finally {
                    stream.close();
                }

                if (ex != null) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Bytes per pixel. Returns -1 for any other config.
     */
    protected static int getBitmapPixelSize(Bitmap b){
        int bpp;
        if(b.getConfig() == Bitmap.Config.ARGB_8888){
            bpp = 4;
        }else if(b.getConfig() == Bitmap.Config.ARGB_4444 || b.getConfig() == Bitmap.Config.RGB_565){
            bpp = 2;
        }else if(b.getConfig() == Bitmap.Config.ALPHA_8){
            bpp = 1;
        }else{
            bpp = -1;
        }
        return bpp;
    }

    /**
     * inBitmap reuse and reconfigure both require a mutable bitmap.
     */
    protected static void checkBitmapMutable(final Bitmap b){
        if(!b.isMutable()){
            throw new IllegalArgumentException("bitmap should be mutable");
        }
    }

    /**
     * Called once per decode pass, up to three times per load, and must return a new stream each
     * time.
     */
    public interface BitmapStreamObtainer {
        /**
         * @return input stream to decode bitmap
         */
        InputStream openBitmapInputStream() throws NotAvailableException, IOException;
    }

    public interface Downsampler {
        int getSampleSize(int bitmapWidth, int bitmapHeight);
    }

    public static class MaxSizeDownsampler implements Downsampler {
        private long maxPixels;

        public MaxSizeDownsampler(long maxPixels) {
            this.maxPixels = maxPixels;
        }

        public int getSampleSize(int bitmapWidth, int bitmapHeight) {
            return getMaxSizeSampleSize(bitmapWidth, bitmapHeight, maxPixels);
        }

        public static int getMaxSizeSampleSize(int bitmapWidth,
                int bitmapHeight, long maxPixels) {
            // 1L makes the product long, so large dimensions do not overflow int.
            long bitmapPixels = 1L * bitmapWidth * bitmapHeight;
            // Smallest power of two keeping pixels ≤ maxPixels. Example: 15,000,000 / 3,000,000 =
            // 5, sqrt ≈ 2.24, log2 ≈ 1.16, ceil gives 2, so sample 4. Never below 1.
            return Math.max(1, (int) Math.pow(2, Math.ceil(Util.log2(Math.sqrt(bitmapPixels / (double) maxPixels)))));
        }

    }

    public static class MinSizeDownsampler implements Downsampler {
        private long minPixels;

        public MinSizeDownsampler(long minPixels) {
            this.minPixels = minPixels;
        }

        public int getSampleSize(int bitmapWidth, int bitmapHeight) {
            return getMinSizeSampleSize(bitmapWidth, bitmapHeight, minPixels);
        }

        public static int getMinSizeSampleSize(int bitmapWidth,
                int bitmapHeight, long minPixels) {
            long bitmapPixels = 1L * bitmapWidth * bitmapHeight;
            // Largest power of two keeping pixels ≥ minPixels. With the same numbers, floor gives
            // 1, so sample 2, leaving 3,750,000 pixels. Never below 1.
            return Math.max(1, (int) Math.pow(2, Math.floor(Util.log2(Math.sqrt(bitmapPixels / (double) minPixels)))));
        }

    }

    /**
     * Ignores the bitmap size and always returns the given sample size.
     */
    public static class ConstantDownsampler implements Downsampler {
        public final int sampleSize;

        public ConstantDownsampler(int sampleSize) {
            this.sampleSize = sampleSize;
        }

        public int getSampleSize(int bitmapWidth, int bitmapHeight) {
            return sampleSize;
        }

    }
}
