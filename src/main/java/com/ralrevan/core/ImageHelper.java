/*
 * Loads, decodes, displays and stores images for the app. Display goes through the shared
 * Universal Image Loader singleton, which is configured once by whichever ImageHelper is built
 * first. displayImageWithStates turns local paths into file URIs and toggles an image view and a
 * progress bar around each load. loadBitmap looks for a user's avatar in memory, then in a file
 * named by the MD5 of the username, then over the network. For the network case it either hands
 * off to a BitmapDownloader thread or decodes a sampled copy on the calling thread and saves it.
 * The other methods decode files with power-of-two sampling and rotation, write bitmaps as JPEG,
 * and resolve a picked image's Uri to a path.
 */
package com.ralrevan.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.models.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Wraps one app-wide image loader and the app's session and message store; built from a context
 * whose application must be RalreVan or the cast throws.
 */
public class ImageHelper { 
	Context context = null;
	RalreVan app = null;
	SessionState store = null;
	RalreVanDatabaseHelper cache = null;
	ImageLoader imageLoader = null;
	
	public ImageHelper(Context con) {
		context = con;
		app = (RalreVan) context.getApplicationContext();
		store = app.getUserSession();
		cache = app.getMessageStore();
		imageLoader = initLoader(context);
	} //constructor(context)
	
	//**************************************************************************************************************************************
	// ImageLoader //
	//**************************************************************************************************************************************
	public ImageLoader initLoader(Context context) {				
		// The loader is a process-wide singleton, so only the first call builds a configuration.
		// Later calls with other contexts reuse that configuration unchanged.
		if (!ImageLoader.getInstance().isInited()) {			
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
			ImageLoader.getInstance().init(config);
		} //if
		
		imageLoader = ImageLoader.getInstance();		
		
		return imageLoader;
	} //initLoader(context)
	
	/**
	 * Builds a new options object on each call. The app icon stands in while loading and after a
	 * failure. Images decode as RGB_565, which uses two bytes per pixel, and are scaled with
	 * ImageScaleType.NONE_SAFE. They are cached in memory and on disk, and EXIF orientation is
	 * taken into account.
	 */
	public DisplayImageOptions buildDisplayOptions() {
		return new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_app)
			.showImageOnFail(R.drawable.icon_app)
			.imageScaleType(ImageScaleType.NONE_SAFE)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
	} //buildDisplayOptions()
	
	public void displayImage(Context context, String uri, ImageView imageView) {
		displayImageWithStates(context, uri, imageView, null, null, null);
	} //displayImage(context,uri,imageView)
	
	public void displayImage(Context context, String uri, ImageView imageView, ProgressBar progress) {
		displayImageWithStates(context, uri, imageView, progress, null, null);
	} //displayImage(context,uri,imageView,progressbar)
	
	public void displayImageWithStates(Context context, String uri, ImageView imageView, ProgressBar progress, String downloading, String emptyUri) {
		// A null or empty uri returns at once, so the view keeps whatever it showed and the
		// progress bar is not touched.
		if (uri == null || uri.isEmpty())
			return;			
				
		//local paths need the file:// scheme
		if (uri.startsWith("/data/") && !uri.startsWith("/data/data/")) {
			uri = "file://" + uri;	
		} //if
		
		if(uri.startsWith("/data/data/")) {
			uri = "file://" + uri;	
		} //if(/data/data/)
		
		if(uri.startsWith("/storage")) {
			uri = "file://" + uri;	
		} //if(/storage) 
		
		imageLoader.displayImage(uri, imageView, buildDisplayOptions(), new ImageLoadingListener() {
	            @Override
	            public void onLoadingStarted(String uri, View view) {
	            	// Hiding with INVISIBLE keeps the view's layout space while the progress bar
	            	// shows. Each of the three end callbacks below undoes this, so the view
	            	// reappears after success, failure (showing the fail image) or cancellation.
	            	if(imageView != null)
	            		imageView.setVisibility(View.INVISIBLE);
	            	
	            	if(progress != null)
	            		progress.setVisibility(View.VISIBLE);	
							
	            }

	            @Override
	            public void onLoadingComplete(String imageUri, View view,
	                    Bitmap loadedImage) {
	            	if(imageView != null)
	            		imageView.setVisibility(View.VISIBLE);
	            	
	            	if(progress != null)
	            		progress.setVisibility(View.GONE);
	            } //onLoadingComplete(uri,view,bitmap)

	            @Override
	            public void onLoadingFailed(String imageUri, View view,
	                    FailReason failReason) {
	            	if(imageView != null)
	            		imageView.setVisibility(View.VISIBLE);
	            	
	            	if(progress != null)
	            		progress.setVisibility(View.GONE);	            	
	            } //onLoadingFailed()

	            @Override
	            public void onLoadingCancelled(String imageUri, View view) {            	           	          
	            	if(imageView != null)
	            		imageView.setVisibility(View.VISIBLE);
	            	
	            	if(progress != null)
	            		progress.setVisibility(View.GONE);
	            }
	        }); //imageLoader.displayImage(...)
	} //displayImageWithStates(context,uri,imageview,progressbar,downloading,emptyuri)	
	
	//**************************************************************************************************************************************
	// Bitmap stuff //
	//**************************************************************************************************************************************	
	public boolean saveBitmap(Bitmap bitmap, String filename, File dir) {
		boolean success = false;		
		
		// Missing directories are created first. A file of the same name already in dir is
		// overwritten.
		if (!dir.exists()) {
			dir.mkdirs();
		} //if	
		
		File file = new File(dir, filename);
		
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    
            // JPEG at quality 90 drops any alpha channel. Success is reported only after the
            // stream is flushed and closed; any exception returns false.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();
            
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } //catch(Exception)
        
        return success;
	} //saveBitmap
	
	public Bitmap loadBitmap(User user, ImageView imageView, boolean shouldDownload) {
		Bitmap bitmap = null;
		
		try {
			// Lookup order is the avatar already on the user, then a file in the user images
			// directory named by the MD5 of the username, then a download. A null user or an empty
			// username returns null.
			if (user != null && user.getAvatar() != null) {
				bitmap = user.getAvatar();
			} else if (user != null && user.getUsername() != null && !user.getUsername().isEmpty()) {
				String filename = AppUtils.md5(user.getUsername());
				File file = new File(AppUtils.getUserImagesPath(context) + "/" + filename);
				
				if(file.exists()) {
					bitmap = BitmapFactory.decodeFile(file.toString());
			    
				    // A decoded file also refreshes the session store. An existing account with
				    // that name gets the bitmap; otherwise the given user gets it and is added as
				    // a new account.
				    User userAccount = store.findAccountByName(user.getUsername());
				    
				    if(userAccount != null) {
				    	userAccount.setAvatar(bitmap);
				    } else {
				    	user.setAvatar(bitmap);
				    	store.addAccount(user);
				    }					
				} else {
					String url = AppUtils.getImageUrl(context, user.getUsername(), 150, false);
					
					// With shouldDownload, the work moves to a new thread and this call returns
					// null. The downloader later saves the file under the same MD5 name, sets the
					// user's avatar and updates imageView. Otherwise the image is fetched, decoded
					// at size 150 and saved on the calling thread, then returned, but the user's
					// avatar is not set.
					if(shouldDownload) {
						BitmapDownloader bitmapDownloader = 
							new BitmapDownloader(context, null, url, filename, imageView, user);
						new Thread(bitmapDownloader).start();					
					} else {
						bitmap = decodeSampledBitmap(url, 150);
						
						if(bitmap != null) {
							if(!filename.isEmpty()) {
								saveBitmap(bitmap, filename, AppUtils.getUserImagesDir(context));
							} //if
						} //if
					} //if
				} //if
			} //if
		} catch (Exception e) {
			e.printStackTrace();
		} //catch(Exception)		
		
		// Only a bitmap found synchronously is shown here; the threaded path sets the view itself.
		if(imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} //if
		
		return bitmap;
	} //loadBitmap	
	
	public void loadRemoteImage(final Activity activity, final String imageName, final int size, final View imageView, final View progressView) { 	
		// All the work runs on a new thread, and the result is posted to the activity's UI thread;
		// nothing is returned to the caller.
		new Thread(new Runnable() {			
			@Override
			public void run() {			
				try {
					// The image name, the size and a true flag go to AppUtils.getImageUrl. The
					// request carries the same device-id header as BitmapDownloader.
					URL url = new URL(AppUtils.getImageUrl(context, imageName, size, true));				
					HttpGet request = new HttpGet(url.toURI());								
					
					request.setHeader("IMEI", AppUtils.getDeviceUniqueId(context));
					
					HttpClient httpClient = new DefaultHttpClient();
					
					HttpResponse response = httpClient.execute(request);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
					
					InputStream inputStream = bufferedHttpEntity.getContent();					
					
					if(inputStream.available() > 0) {
					    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					    
					    // Without an activity, when decoding fails, or after any exception,
					    // nothing is posted and the progress view stays as it was.
					    if(activity != null) {					    	
					    	if(bitmap != null) {				    		
					    		activity.runOnUiThread(new Runnable() {									
									@Override
									public void run() {										
										if(imageView != null) {											
											if (imageView instanceof ImageView) {
												((ImageView)imageView).setImageBitmap(bitmap);
											} else if (imageView instanceof ImageButton) {
												((ImageButton)imageView).setImageBitmap(bitmap);
											} //if..else									
										} //if
										
										if (progressView != null) {
											progressView.setVisibility(View.GONE);
										} //if
									} //run()	
								});
					    	} //if				
					    } //if
					} //if
				} catch (Exception e) {
					e.printStackTrace();
				} //catch(Exception)
			} //run
		}).start(); //new Thread()	
	} //loadRemoteImage	
	
	public Bitmap decodeSampledBitmap(String url, int reqWidth) {
		Bitmap inputBitmap = null;
		
		try {
			//decode image size			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into options and decodes no pixels. The URL
			// is opened twice, once for each pass.
			options.inJustDecodeBounds = true;		
			options.inScaled = false;
			
			InputStream stream = (InputStream) new URL(url).getContent();
			BitmapFactory.decodeStream(stream, null, options);
			
			stream.close();
			
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			
			//Determine how much to scale down the image			
			int scale = 1;
			
			// Halves both sides while each half still reaches reqWidth. Example: a 1200x800 image
			// with reqWidth 150 goes to 600x400 (scale 2), then 300x200 (scale 4), then stops
			// because 100 < 150, so it decodes at about 300x200. A reqWidth of zero or less keeps
			// scale 1. Failed bounds give -1 sizes, which also stop the loop at once.
			if(reqWidth > 0) {
				while(true) {
					if(imageWidth / 2 < reqWidth || imageHeight / 2 < reqWidth) {
						break;
					} //if
					
					imageWidth /= 2;
					imageHeight /= 2;
					scale *= 2;
				} //while
			} //if
			
			//decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inScaled = false;
			
			stream = (InputStream) new URL(url).getContent();
			inputBitmap = BitmapFactory.decodeStream(stream, null, o2);
			
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} //catch(Exception)
		
		return inputBitmap;
	} //decodeSampledBitmap
	
	//**************************************************************************************************************************************
	// Image file stuff //
	//**************************************************************************************************************************************	
	public static String getPathFromUri(Activity activity, Intent data) { 		
		// data and its Uri must be non-null, because these lines sit outside both try blocks and a
		// null throws to the caller. The Uri's own path is kept as the last fallback.
		Uri uri = data.getData();
		
		String path = uri.getPath();
		
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		
		try {
			// managedQuery ties the cursor to the activity, which requeries it on restart, so the
			// activity lets go of it before it is closed; the second attempt uses the content
			// resolver directly.
			Cursor cursor = activity.managedQuery(uri, filePathColumn, null, null, null);
				
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        String filename = cursor.getString(columnIndex);
		        activity.stopManagingCursor(cursor);
		        cursor.close();
		        
		        if(AppUtils.isNotEmpty(filename)) {
		        	return filename;
		        } //if
			} //if
		} catch (Exception e) {
			e.printStackTrace();
		} //catch
		
		//try again
		try {
			// Reached when the managed query throws, finds no row or gives an empty value. If this
			// query fails too, the Uri's own path is returned.
			ContentResolver contentResolver = activity.getContentResolver();
			
			Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
				
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        String filename = cursor.getString(columnIndex);
		        cursor.close();
		        
		        if(AppUtils.isNotEmpty(filename)) {
		        	return filename;
		        }
			} //if
		} catch (Exception e) {
			e.printStackTrace();
		} //catch
		
		return path;
	} //getPathFromUri	
	
	public Bitmap decodeRotatedFile(String file, int width, int height, int rotateSetting) {
		//calculate inSampleSize	
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This is a bounds-only decode: decodeFile returns null here and only fills outWidth and
		// outHeight for calculateInSampleSize.
		options.inJustDecodeBounds = true;
		
		Bitmap inputBitmap = BitmapFactory.decodeFile(file, options);
		
		//Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		
		inputBitmap = BitmapFactory.decodeFile(file, options);
		
		// Matrix.setRotate takes degrees, so 90 or 270 swaps the output's width and height. A file
		// that cannot be decoded leaves inputBitmap null, and the getWidth call then throws.
		Matrix mat = new Matrix();
		mat.setRotate(rotateSetting);
		
		Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), mat, true);
		
		return outputBitmap;

	} //decodeRotatedFile(file,width,height,rotateSetting)
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		//Raw height and with of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
				
		// Example: a 4000x3000 image with 1000x750 requested gives halves of 2000x1500. The loop
		// doubles to 2 because 1500 > 750 and 2000 > 1000, then stops because 1500 / 2 = 750 is
		// not above 750. So 2 is returned and the image decodes at 2000x1500. An image within both
		// limits returns 1.
		if(height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			
			//calculate the largest inSampleSize value that is a power of 2 and keeps both
			//height and width larger than the requested height and width
			
			while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		} //if
		
		return inSampleSize;
	} //calculateInSampleSize(options,reqWidth,reqHeight)
} //ImageHelper
