/*
 * Downloads one image on whatever thread runs it, decodes it, and hands the bitmap to a model
 * object and an image view. The constructor gathers the app, an ImageHelper and the app's main
 * handler. run then fetches the URL, saves the bitmap to a directory chosen by the target's type
 * when a file name is given, sets it on the target, and last posts a task that sets it on the
 * view. Any exception is printed and leaves the target and the view unchanged.
 */
package com.ralrevan.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.ralrevan.RalreVan;
import com.ralrevan.models.Event;
import com.ralrevan.models.Notification;
import com.ralrevan.models.Post;
import com.ralrevan.models.UserProfile;
import com.ralrevan.models.User;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapDownloader implements Runnable {
	private Context context = null;
	private RalreVan app = null;
	private ImageHelper imageHelper = null;
	private Handler handler = null;
	private Object target = null;
	private Bitmap bitmap = null;
	private String url = "";
	private String fileName = "";
	private ImageView imageView = null;
	
	/**
	 * The bitmap argument only seeds the field, and run replaces it with the downloaded one. The
	 * context's application must be RalreVan, or the cast throws.
	 */
	public BitmapDownloader(Context con, Bitmap bmp, String tempUrl, String tempName, ImageView view, Object targ) {		
		context = con;
		app = (RalreVan) context.getApplicationContext();
		imageHelper = new ImageHelper(context);
		handler = app.getMainHandler();
		
		bitmap = bmp;
		url = tempUrl;
		fileName = tempName;
		imageView = view;
		target = targ;
	} //constructor

	@Override
	public void run() {
		try {
			URL urlObject = new URL(url);
			
			HttpGet request = new HttpGet(urlObject.toURI());
			// Every request carries the device id from AppUtils in an "IMEI" header.
			request.setHeader("IMEI", AppUtils.getDeviceUniqueId(context));
				
			HttpClient client = new DefaultHttpClient();
			
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
			InputStream inputStream = bufferedHttpEntity.getContent();					
			
			// An empty body, as reported by available(), skips decoding, so nothing is saved or
			// shown.
			if(inputStream.available() > 0) {
				bitmap = BitmapFactory.decodeStream(inputStream);
				
				if(bitmap != null) {
					// Each target type has its own save directory. An empty fileName skips the
					// disk write, but the target still gets the bitmap. A target of any other type
					// gets nothing.
					if(target != null) {				
						if(target instanceof User) {
							if(!fileName.isEmpty()) {
								imageHelper.saveBitmap(bitmap, fileName, AppUtils.getUserImagesDir(context));
							} //if
						
							((User)target).setAvatar(bitmap);
						} else if(target instanceof UserProfile) {
							if(!fileName.isEmpty()) {
								imageHelper.saveBitmap(bitmap, fileName, AppUtils.getUserImagesDir(context));
							} //if
						
							((UserProfile)target).setAvatar(bitmap);
						} else if(target instanceof Event) {
							if(!fileName.isEmpty()) {
								imageHelper.saveBitmap(bitmap, fileName, AppUtils.getMeetupImagesDir(context));
							} //if
						
							((Event)target).setThumbnail(bitmap);
						} else if(target instanceof Notification) {
							if(!fileName.isEmpty()) {
								imageHelper.saveBitmap(bitmap, fileName, AppUtils.getNotificationImagesDir(context));
							} //if
							
							((Notification)target).setAvatar(bitmap);
						} else if(target instanceof Post) {
							if(!fileName.isEmpty()) {
								imageHelper.saveBitmap(bitmap, fileName, AppUtils.getQuestionImagesDir(context));
							} //if
							
							((Post)target).setProfileBitmap(bitmap);
						} //if...else
					} //if			
					
					// The view is touched only through the handler, because run is started on a
					// worker thread by loadBitmap. With no view or no handler, the target still
					// keeps the bitmap set above.
					if(imageView != null && handler != null) {
						Runnable r = new Runnable() {
							@Override
							public void run() {						
								imageView.setImageBitmap(bitmap);
							} //run()
						}; //r
						
						handler.post(r);
					} //if
				} //if(bitmap)
			} //if(inputStream)
		} catch (Exception e) {
			e.printStackTrace();
		} //catch(Exception)		
	} //run()
} //BitmapDownloader
