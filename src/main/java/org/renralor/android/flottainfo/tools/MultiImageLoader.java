/*
 * Loads bitmaps for ImageViews on a background task queue, shares one load among all views that
 * ask for the same key, and keeps results in a size-bounded ObjectCache. bindImage either shows a
 * cached bitmap at once or puts up a placeholder and joins or creates an AsyncLoadRequest; loading
 * tracks requests by key and bindings tracks which request each view waits on. When a task
 * finishes, onPostExecute fills the views that still show the same object, caches the result and
 * notifies the listener. Subclasses supply loadImage.
 */
package org.renralor.android.flottainfo.tools;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class MultiImageLoader<K> {
    
	/**
	 * One pending load: the views waiting for it and the task that produces the bitmap.
	 */
	private static class AsyncLoadRequest
	{
		List<ImageView> imageViews;
		AsyncTaskQueue.Task task;
	}

	private AsyncTaskQueue taskQueue = null;

	private class CachedBitmap extends ObjectCache.CachedObject{

		public Bitmap bitmap;
		
		public int getObjectSize() {
			// Estimates four bytes per pixel, so 100 x 50 gives 20000; a null bitmap counts as
			// zero.
			return (bitmap == null) ? 0 : bitmap.getWidth() * bitmap.getHeight() * 4;
		}
	}
	
	private class ImageLoaderTask extends AsyncTaskQueue.Task
	{
		private Bitmap bitmap = null;
		private Object obj;
		private K key;
		
		public ImageLoaderTask(Object obj, K key)
		{		
			this.obj = obj;
			this.key = key;
		}
		
		public void doInBackground() {
			Bitmap result = null;
			// Exceptions from loadImage are only printed, leaving a null bitmap that onPostExecute
			// treats as a failed load.
			try {
				result = loadImage(obj, key);
			} 
			catch (Exception e) {
				e.printStackTrace();		
			}
			bitmap = result;
		}
		
		public void onPostExecute()
		{
			AsyncLoadRequest request = loading.remove(key);
			if(request != null)
			{
				List<ImageView> imageViews = request.imageViews;
				for(ImageView imageView : imageViews)
				{
					if(imageView != null) 
					{
						bindings.remove(imageView);

						// Tags are compared by identity, so a view rebound to another object while
						// this load ran keeps its newer image.
						if(imageView.getTag() == obj)
						{
							if(bitmap != null)
							{
								imageView.setImageBitmap(bitmap);
							}
							else if(loadingFailedImage != null)
							{
								imageView.setImageBitmap(loadingFailedImage);
							}

							fadeAnimation.startAnimation(imageView, 250);
						}
					}
				}

				// The result is cached even when null, so later bindImage calls for this key show
				// loadingFailedImage instead of loading again.
				CachedBitmap cachedBitmap = new CachedBitmap();
				cachedBitmap.bitmap = bitmap;
				bitmapCache.put(key,cachedBitmap);

				if(imageLoadedListener != null) imageLoadedListener.imageLoaded(obj, key, bitmap);

			}
		}
	}
	
	public abstract Bitmap loadImage(Object obj, K key) throws Exception;
	
	private ObjectCache<K, CachedBitmap> bitmapCache = new ObjectCache();
	
	private Map<K,AsyncLoadRequest> loading = new HashMap();

	private Map<ImageView,AsyncLoadRequest> bindings = new HashMap();

	public static interface OnImageLoadedListener<K>
	{
		void imageLoaded(Object obj, K key, Bitmap bitmap);
	}

	private OnImageLoadedListener<K> imageLoadedListener = null;

	private Bitmap onLoadingImage;
	private Bitmap loadingFailedImage;
	private FadeAnimation fadeAnimation;
	
	public MultiImageLoader(int loaderThreadCount, Bitmap onLoadingImage, Bitmap loadingFailedImage)
	{
		this.onLoadingImage = onLoadingImage;
		this.loadingFailedImage = loadingFailedImage;
		
		// Creates and starts its own queue; the other constructor uses the given queue as it is.
		taskQueue = new AsyncTaskQueue(loaderThreadCount, 1);
		taskQueue.start();
		
		bitmapCache = new ObjectCache();
		this.fadeAnimation = new FadeAnimation();
	}

	public MultiImageLoader(AsyncTaskQueue queue, Bitmap onLoadingImage, Bitmap loadingFailedImage)
	{
		this.onLoadingImage = onLoadingImage;
		this.loadingFailedImage = loadingFailedImage;
		
		taskQueue = queue;
		
		bitmapCache = new ObjectCache();
		this.fadeAnimation = new FadeAnimation();
	}
	

	public void setBitmapCacheSize(int size)
	{
		bitmapCache.setMaxSize(size);
	}
	
	public void clearBitmapCache()
	{
		bitmapCache.clear();
	}
	
	public void removeFromCache(K key)
	{
		bitmapCache.remove(key);
	}
	
	/**
	 * Checks only entries still strongly held; an entry moved to the cache's soft references
	 * reports false here, though getFromCache may still return it.
	 */
	public boolean isInCache(K key)
	{
		return bitmapCache.contains(key);
	}	
	
	public boolean isCached(K key)
	{
		return bitmapCache.contains(key);
	}
	
	public Bitmap getFromCache(K key)
	{
		CachedBitmap cachedBitmap = bitmapCache.get(key);
		return (cachedBitmap != null) ? cachedBitmap.bitmap : null;
	}

	public void bindImage(Object obj, K key, ImageView imageView, boolean immediately)
	{		
		if(imageView != null) 
		{
			// The tag marks which object this view should now display, and onPostExecute checks it
			// before writing a bitmap.
			imageView.setTag(obj);

			AsyncLoadRequest request = bindings.get(imageView);
			// Detaches the view from any earlier pending load so that load will not overwrite it.
			if(request != null) request.imageViews.remove(imageView);
		}
		CachedBitmap cachedBitmap = bitmapCache.get(key);
		
		if(cachedBitmap != null)
		{
			if(imageView != null)
			{
				if(cachedBitmap.bitmap != null) 
					imageView.setImageBitmap(cachedBitmap.bitmap);
				else
					if(loadingFailedImage != null)
					{
						imageView.setImageBitmap(loadingFailedImage);				
					}
			}
		}
		else	
		{	
			if(onLoadingImage != null)
				if(imageView != null)
				{
					imageView.setImageBitmap(onLoadingImage);
				}

			AsyncLoadRequest request = loading.get(key);
			if(request != null)
			{
				request.imageViews.add(imageView);
				bindings.put(imageView, request);
				// The key is already loading, so the view joins that request and its task is moved
				// ahead in the queue.
				taskQueue.bringToFront(request.task);
			}
			else
			{				
				ImageLoaderTask task = new ImageLoaderTask(obj, key);
				
				List<ImageView> imageViews = new LinkedList<ImageView>();
				imageViews.add(imageView);		
				
				AsyncLoadRequest newRequest = new AsyncLoadRequest();
				newRequest.imageViews = imageViews;
				newRequest.task = task;
				bindings.put(imageView, newRequest);
				loading.put(key, newRequest);

				// immediately puts the new task at the head of the queue rather than at the tail.
				if(immediately)
				{
					taskQueue.addNewTaskFirst(task);
				}
				else
				{
					taskQueue.addNewTask(task);
				}
			}
		}
	}
	
	public void stop()
	{
		if(taskQueue != null)
		{
			taskQueue.quit();
			taskQueue = null;
		}
	}

	public OnImageLoadedListener<K> getImageLoadedListener() {
		return imageLoadedListener;
	}

	public void setOnImageLoadedListener(OnImageLoadedListener<K> imageLoadedListener) {
		this.imageLoadedListener = imageLoadedListener;
	}
}
