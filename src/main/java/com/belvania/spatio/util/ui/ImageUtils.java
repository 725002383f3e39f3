package com.belvania.spatio.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.preference.PreferenceManager;

import com.belvania.spatio.MyApp;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.util.AndroidHttpClient;
import com.belvania.spatio.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * A class with several utilities for images.
 */
public class ImageUtils {
	private static final String TAG = "IMAGE.UTILS";
	
	/** Leave the picture unchanged (do not add frame or round corners). */
	public static final int TYPE_ORIGINAL = -1;
	/** Add rounded corners to the picture. */
	public static final int TYPE_ROUNDED = 0;
	/** Add frame to the picture. */
	public static final int TYPE_FRAMED = 1;
	/** Scale and crop the picture to the requested size. */
	public static final int TYPE_CENTER_CROP = 2;
	/** Fit the picture into the requested size. */
	public static final int TYPE_FIT_CENTER = 3;
	/**
	 * resizePicture has no case for TYPE_XY_CROP, so a drawable passed with this type comes back
	 * unchanged and is not saved.
	 */
	public static final int TYPE_XY_CROP = 4;
	
	/**
	 * Get the local picture Uri.
	 */
	public static Uri getPictureUri(String baseDir, String imgUrl) {
		Uri uri = null;
		try {
			// Check if we have a sd card available
			boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (externalStorageAvailable) {
				// get file path
				StringBuilder target = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
				// Uri.encode also escapes '/', so the whole URL becomes one file name directly
				// under baseDir. savePicture builds the same path, and the two must stay in step
				// for a saved picture to be found.
				target.append(baseDir).append(Uri.encode(imgUrl));
				String path = target.toString();
				
				// check whether the image is already available locally
				File myFile = new File(path);
				if (myFile.exists()) {
					// The Uri is a bare file path with no scheme. It is null when there is no
					// mounted card, when the file is missing, or on any error.
					uri = Uri.parse(path);
				}
			}
		} catch (Throwable t) {
			Utils.printLogInfo(TAG, "getPictureUri() throwable: ", t.getMessage());
		}
		
		return uri;
	}

	/**
	 * Saves a picture (specified as a BitmapDrawable) in the user's sd card.
	 */
	public static void savePicture(String baseDir, String imgUrl, Drawable bmp, boolean overwrite) {
		try {
			// Check if we have a sd card available
			boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (externalStorageAvailable) {
				// get file path and  possibly save it to the filesystem
				File dir = Environment.getExternalStorageDirectory();
				StringBuilder target = new StringBuilder(dir.getAbsolutePath());
				target.append(baseDir).append(Uri.encode(imgUrl));
				File file = new File(target.toString());
				
				// With overwrite false, an existing file is kept as it is and the drawable is not
				// written.
				if (overwrite || !file.exists()) {
					// create the path dir, if not done already
					file.getParentFile().mkdirs();
					
					// save the file to the sd card
					FileOutputStream out = new FileOutputStream(file);
					try {
						((BitmapDrawable)bmp).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
				}
			}
		} catch (Throwable t) {
			Utils.printStackTrace(t);
		}
	}
	
	/**
	 * Download a picture from a provided url.
	 * @param imgUrl    - a string describing the url to download from (no other validations performed)
	 */
	public static BitmapDrawable getPicture(String imgUrl) {
		// Negative sizes turn off sampling, so the picture is decoded at full size.
		return getPicture(imgUrl, -1, -1);
	}
	/**
	 * Download a picture from a provided url.
	 * @param imgUrl    - a string describing the url to download from (no other validations performed)
	 * @param reqWidth  - the requested pic width (ignored if less than 0)
	 * @param reqHeight - the requested pic height (ignored if less than 0)
	 */
	public static BitmapDrawable getPicture(String imgUrl, int reqWidth, int reqHeight) {
		BitmapDrawable d = null;
		
		if (imgUrl != null) {
			long t = System.currentTimeMillis();
			
			// get the picture from the url
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android", true);
			HttpGet getRequest = null;
			try {
				// toASCIIString percent-encodes non-ASCII characters. A malformed URL throws
				// URISyntaxException, which is logged and gives null.
				getRequest = new HttpGet(new URI(imgUrl).toASCIIString());
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 returns null. The finally block still closes the
				// client.
				if (statusCode != HttpStatus.SC_OK) { 
					Utils.printLogInfo(TAG, "Error ", statusCode, " while retrieving bitmap from ", imgUrl);
					return null;
				}
				
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					BufferedHttpEntity buffEntity = new BufferedHttpEntity(entity);
					InputStream inputStream = null;
					try {
						inputStream = buffEntity.getContent();
						// Sampling is used only when both sizes are non-negative. A single
						// negative size falls back to a full decode.
						if ((reqWidth >= 0) && (reqHeight >= 0)) {
							d = new BitmapDrawable(MyApp.getContext().getResources(),
									decodeSampledBitmapFromStream(inputStream, reqWidth, reqHeight));
						} else {
							d = (BitmapDrawable)Drawable.createFromResourceStream(MyApp.getContext().getResources(), null,
									new BufferedInputStream(inputStream, 16 * 1024), null);
						}
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						buffEntity.consumeContent();
					}
				}
			} catch (Throwable e) {
				// Aborting releases the connection before the client is closed.
				if (getRequest != null) getRequest.abort();
				Utils.printLogInfo(TAG, "Error while retrieving bitmap from ", imgUrl, ": ", e.getMessage());
			} finally {
				if (client != null) client.close();
			}
			Utils.printLogInfo(TAG, "getPicture: ", System.currentTimeMillis() - t, " ms");
			if (d == null) Utils.printLogInfo(TAG, "getPicture: null bitmap");
			else Utils.printLogInfo(TAG, "getPicture: ", d.getIntrinsicWidth(), "x", d.getIntrinsicHeight());
		}
		
		return d;
	}

    /** Calculate the right sample size for proportional aspect ratio. */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	// Raw image dimensions
    	final int height = options.outHeight;
    	final int width = options.outWidth;
    	int inSampleSize = 1;

    	// Example: a 1000x800 raw image with a 200x300 request gives round(800/300)=3 and
    	// round(1000/200)=5, so 3 is chosen. A request size of 0 gives an Infinity ratio, which
    	// rounds to Integer.MAX_VALUE, so the other dimension decides.
    	if ((height > reqHeight) || (width > reqWidth)) {
    		// Calculate ratios of requested height and width to the raw image height and width
    		final int heightRatio = Math.round((float) height / (float) reqHeight);
    		final int widthRatio = Math.round((float) width / (float) reqWidth);

    		// Choose the smallest ratio as inSampleSize value, 
    		// this will guarantee a final image with both dimensions larger than or equal to the requested height, width
    		inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
    	}

    	return inSampleSize;
    }
    
    /** Decode and sample down a bitmap from a stream to the requested width and height. */
    private static Bitmap decodeSampledBitmapFromStream(InputStream is, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// mark/reset lets the bounds pass and the real decode share one stream. The bounds pass
		// must read no more than the 1024-byte mark limit, or reset() fails. In that case the
		// IOException is only logged, and the second decode continues from wherever the first pass
		// stopped.
		if (!is.markSupported()) is = new BufferedInputStream(is, 16 * 1024);
    	is.mark(1024);
		BitmapFactory.decodeStream(is, null, options);
		try {
			is.reset();
		} catch (IOException e) {
			Utils.printStackTrace(e);
		}

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		Utils.printLogInfo(TAG, "getPicture: inSampleSize ", options.inSampleSize);
		
    	// Decode from the stream with inSampleSize set
    	options.inJustDecodeBounds = false;
    	// Returns null if the data cannot be decoded.
    	return BitmapFactory.decodeStream(is, null, options);
    }
	
	/**
	 * Download the picture from the web and store it locally, 
	 * after also scaling it for optimal display.
	 */
	public static BitmapDrawable downloadPicture(String imgUrl, int imgWidth, int imgHeight, 
			float imgDensity, String baseDir, String fileName, Drawable frame, int type) {
		// Sampling uses the sizes before density is applied. resizePicture multiplies by
		// imgDensity afterwards.
		BitmapDrawable d = getPicture(imgUrl, imgWidth, imgHeight);
		if (d != null) {
			d = ImageUtils.resizePicture(d, imgWidth, imgHeight, imgDensity, baseDir, fileName, frame, type);
		}
		
		return d;
	}
	
	/**
	 * Resize a picture and optionally store it locally.
	 */
	public static BitmapDrawable resizePicture(BitmapDrawable d, int imgWidth, int imgHeight, float imgDensity, 
			String baseDir, String fileName, Drawable frame, int type) {
		if (d != null) {
			switch (type) {
			case TYPE_FRAMED:
			case TYPE_FIT_CENTER:{
				try {
					// Adding 0.5 rounds to the nearest pixel. Example: 50 * 1.33 + 0.5 = 67.0,
					// which gives 67.
					int iWidth = (int)((imgWidth * imgDensity) + 0.5f);
					int iHeight = (int)((imgHeight * imgDensity) + 0.5f);
					// get the request drawable based on the original differentiated by the type
					BitmapDrawable d1 = ImageUtils.getFramedDrawable(frame, d, iWidth, iHeight, imgDensity);
					if (d1 != null) {
						d = d1;
						if (fileName != null) {
							ImageUtils.savePicture(baseDir, fileName, d, false);
						}
					}
				} catch (Throwable t) {
					Utils.printLogInfo(TAG, "Error while resizing bitmap ", fileName, ": ", t.getMessage());
					Utils.printStackTrace(t);
					// On any failure the caller gets null, not the original drawable.
					d = null;
				}
			} break;
			
			case TYPE_ROUNDED: 
			case TYPE_CENTER_CROP: {
				try {
					// Corners use a 3dp radius, for example 3 * 2.0 + 0.5 gives 6px. Center crop
					// uses radius 0, which disables the mask.
					int roundPx = type == TYPE_ROUNDED ? (int)(Utils.CORNER_SIZE * imgDensity + 0.5f) : 0;
					// A negative size stays -1, so getRoundedDrawable derives it from the aspect
					// ratio. Only one of the two may be negative.
					int reqWidth = imgWidth < 0 ? -1 : (int)((imgWidth * imgDensity) + 0.5f);
					int reqHeight = imgHeight < 0 ? -1 : (int)((imgHeight * imgDensity) + 0.5f);
					// get the request drawable based on the original differentiated by the type
					BitmapDrawable d1 = ImageUtils.getRoundedDrawable(d, reqWidth, reqHeight, roundPx);
					if (d1 != null) {
						d = d1;
						if (fileName != null) {
							ImageUtils.savePicture(baseDir, fileName, d, false);
						}
					}
				} catch (Throwable t) {
					Utils.printLogInfo(TAG, "Error while resizing bitmap ", fileName, ": ", t.getMessage());
					Utils.printStackTrace(t);
					d = null;
				}
			} break;
			
			// Types with no case here return the drawable unchanged.
			case TYPE_ORIGINAL: 
				// save the file to the file system if a storage path is provided
				if (fileName != null) {
					ImageUtils.savePicture(baseDir, fileName, d, false);
				}
				break;
			}
		}
		
		return d;
	}
	
	/**
	 * With a frame, the content is inset 3dp on the left and top and 6dp on the right and bottom.
	 * At density 2 the content area is width-18 by height-18.
	 */
	public static BitmapDrawable getFramedDrawable(Drawable frame, BitmapDrawable d, int width, int height, float density) {
    	int offsetLeft = (frame == null) ? 0 : (int)((3 * density) + 0.5f);
    	int offsetTop = (frame == null) ? 0 : (int)((3 * density) + 0.5f);
    	int offsetRight = (frame == null) ? 0 : (int)((6 * density) + 0.5f);
    	int offsetBottom = (frame == null) ? 0 : (int)((6 * density) + 0.5f);
		// get original dimensions
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
    	
    	// The drawable is returned as it is when there is no frame and the size already matches.
    	if ((frame != null) || (w != width) || (h != height)) {
    		// get drawable's intrinsic dimensions and crop/resize
    		int nW = width - offsetLeft - offsetRight, nH = height - offsetTop - offsetBottom, oW, oH;
    		float sc;
    		// the crop dx, dy offsets (in case of imbalanced proportions)
    		int dx, dy;
    		// An image smaller than the content area is never upscaled. The output shrinks to the
    		// image plus the frame insets.
    		if ((w < nW) && (h < nH)) {
    			sc = 1;
    			dx = 0;
    			dy = 0;
    			oW = w + offsetLeft + offsetRight;
    			oH = h + offsetTop + offsetBottom;
    		} else if ((w == h) && (nW == nH)) {
    			sc = ((float)nH) / h;
    			dx = 0;
    			dy = 0;
    			oW = width;
    			oH = height;
    		} else if ((w * nH) > (nW * h)) {
    			sc = ((float)nW) / w;
    			dx = (int)((nW - w * sc) * 0.5f + 0.5f);
    			dy = 0;
    			oW = width;
    			oH = nW * h / w + offsetTop + offsetBottom;
    		} else {
    			sc = ((float)nH) / h;
    			dx = 0;
    			dy = (int)((nH - h * sc) * 0.5f + 0.5f);
    			oW = nH * w / h + offsetLeft + offsetRight;
    			oH = height;
    		}

    		// init the translation matrix
			Matrix m = new Matrix();
			m.setScale(sc, sc);
    		// The translation is applied after the scale, so the offsets are in output pixels, not
    		// scaled ones.
    		m.postTranslate(dx + offsetLeft, dy + offsetTop);
	        
	        Bitmap output = Bitmap.createBitmap(oW, oH, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);

	        final Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        paint.setDither(true);
	        paint.setFilterBitmap(true);

	        if (frame != null) {
	        	// The frame is stretched over the whole output and drawn first, so the picture
	        	// lies on top of it.
	        	frame.setBounds(0, 0, oW, oH);
	        	frame.draw(canvas);
	        }

	        d.setTargetDensity(canvas);
	        canvas.drawBitmap(d.getBitmap(), m, paint);
	        
	        // The source bitmap is not recycled. The new drawable wraps a separate bitmap.
	        d = new BitmapDrawable(MyApp.getContext().getResources(), output);
    	} else {
        	Utils.printLogInfo(TAG, "no need to scale");
    	}
        
        return d;
	}
	
	/** Returns a scaled bitmap resized to the requested width and height, with rounded corners. */
	public static BitmapDrawable getRoundedDrawable(BitmapDrawable d, 
			int width, int height, int roundPx) {
    	// get original dimensions
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
    	
    	// A non-zero radius forces a redraw even when the size already matches.
    	if ((w != width) || (h != height) || (roundPx != 0)) {
    		// get drawable's intrinsic dimensions and crop
    		int oW = width, oH = height;
    		final float sc; 
    		final float dx;
    		final float dy;
    		if ((w == h) && (width == height)) {
    			sc = ((float)height) / h;
    			dx = 0;
    			dy = 0;
    		} else if ((w * height) > (width * h)) {
    			sc = ((float)height) / h;
				// With a negative width, the output width follows the scaled image, so nothing is
				// cropped.
				if (width < 0 ) oW = (int)(w * sc);
    			dx = (int)((oW - w * sc) * 0.5f + 0.5f);
	    		dy = 0;
    		} else {
    			sc = ((float)width) / w;
    			if (height < 0 ) oH = (int)(h * sc);
    			dx = 0;
	    		dy = (int)((oH - h * sc) * 0.5f + 0.5f);
    		}
    		
    		// init the translation matrix
			Matrix m = new Matrix();
			m.setScale(sc, sc);
    		m.postTranslate(dx, dy);
	        
	        Bitmap output = Bitmap.createBitmap(oW, oH, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);

	        final Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        paint.setDither(true);
	        paint.setFilterBitmap(true);

	        // The opaque rounded rectangle acts as a mask. SRC_IN then keeps bitmap pixels only
	        // where the mask was painted. Only the paint's alpha matters here.
	        if (roundPx > 0) {
	        	canvas.drawARGB(0, 0, 0, 0);
	        	paint.setColor(0xff424242); // 0x FF rrggbb (use 0x00 for transparency)
	        	canvas.drawRoundRect(new RectF(0, 0, oW, oH), roundPx, roundPx, paint);
	        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        }

	        d.setTargetDensity(canvas);
	        canvas.drawBitmap(d.getBitmap(), m, paint);
	        
	        d = new BitmapDrawable(MyApp.getContext().getResources(), output);
    	} else {
        	Utils.printLogInfo(TAG, "no need to scale/crop");
    	}
        
        return d;
	}
	
	/**
	 * Writes a JPEG with the same file name into the app cache folder on external storage. The
	 * input path is returned unchanged when the rotation is 0, when no card is mounted, or on any
	 * error.
	 */
	public static String rotate(String photoUrl, int rotation) {
		String newPhotoUrl = photoUrl;
		if (rotation != 0) {
			// Check if we have a sd card available
			boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (externalStorageAvailable) {
				// get file path and  possibly save it to the filesystem
				File dir = Environment.getExternalStorageDirectory();
				StringBuilder target = new StringBuilder(dir.getAbsolutePath());
				
				try {
					// get source bitmap
					Bitmap sourceBmp = BitmapFactory.decodeFile(photoUrl);
					
					// do the rotation
		            Matrix mt = new Matrix();
		            mt.postRotate(rotation);
		            int width = sourceBmp.getWidth(), height = sourceBmp.getHeight();
		            Bitmap newBmp = Bitmap.createBitmap(sourceBmp, 0, 0, width, height, mt, true);

		            // save the result
		            target.append("/Android/data/com.belvania.spatio/cache/");
		            // A path without '/' gives index 0, so the whole string is used as the file
		            // name.
		            target.append(photoUrl.substring(photoUrl.lastIndexOf('/')+1));
					File file = new File(target.toString());
					// create the path dir, if not done already
					file.getParentFile().mkdirs();
					// save the file to the sd card
					FileOutputStream out = new FileOutputStream(file);
					try {
			            newBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			            out.flush();
					} finally {
			            out.close();
					}
		            
		            // finally recycle any unused memory for pre-Honeycomb
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			            newBmp.recycle();
			            sourceBmp.recycle();
		            }
		            newPhotoUrl = target.toString();
				} catch (Throwable t) {
					Utils.printLogInfo("IMG_ROTATE", t.getMessage());
				}
			}
		}
		
		return newPhotoUrl;
	}
	
	public static String compress(Context ctx, String photoUrl) {
		String newPhotoUrl = photoUrl;
		// The size is stored as a string. "0" turns compression off.
		String photoSize = PreferenceManager.getDefaultSharedPreferences(ctx).getString(Keys.KEY_PHOTO_SIZE, "0");
		int targetSize = Integer.parseInt(photoSize);
		if (targetSize != 0) {
			// Check if we have a sd card available
			boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (externalStorageAvailable) {
				// get file path and  possibly save it to the filesystem
				File dir = Environment.getExternalStorageDirectory();
				StringBuilder target = new StringBuilder(dir.getAbsolutePath());
				
				try {
					// get source bitmap
					Bitmap sourceBmp = BitmapFactory.decodeFile(photoUrl);
					
					// calculate target sizes and scale
					float sourceHeight = sourceBmp.getHeight();
					float sourceWidth = sourceBmp.getWidth();
					float currSize = sourceHeight > sourceWidth ? sourceHeight : sourceWidth;
					// The longest side is scaled to targetSize, and smaller images are scaled up.
					// Example: 3000x2000 with a target of 1024 gives scale 0.3413, so the result
					// is 1024x682.
					float scale = targetSize/currSize;
		            Bitmap newBmp =  Bitmap.createScaledBitmap(sourceBmp, (int)(sourceWidth*scale), (int)(sourceHeight*scale), true);
		            
		            // finally recycle any unused memory for pre-Honeycomb
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			            sourceBmp.recycle();
		            }

		            // save the result
		            target.append("/Android/data/com.belvania.spatio/cache/");
		            target.append(photoUrl.substring(photoUrl.lastIndexOf('/')+1));
		            // Both inserts go before the last '.', so "img.jpg" with size 1024 becomes
		            // "img_1024.jpg". The underscore must be inserted first.
		            target.insert(target.lastIndexOf("."), '_');
		            target.insert(target.lastIndexOf("."), photoSize);
					File file = new File(target.toString());
					// create the path dir, if not done already
					file.getParentFile().mkdirs();
					// save the file to the sd card
					FileOutputStream out = new FileOutputStream(file);
					try {
			            newBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			            out.flush();
					} finally {
			            out.close();
					}
		            
		            // finally recycle any unused memory for pre-Honeycomb
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			            newBmp.recycle();
		            }
		            newPhotoUrl = target.toString();
				} catch (Throwable t) {
					Utils.printLogInfo("IMG_COMPRESS", t.getMessage());
				}
			}
		}
		
		return newPhotoUrl;
	}
}
