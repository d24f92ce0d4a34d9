/*
 * Builds the app-wide image loading objects when the process starts and hands them out to the rest
 * of the app. onCreate sizes images to the longer screen side and wires a ResourcesManger into an
 * ImageViewLoader. onLowMemory replaces both with fresh instances, and onTerminate shuts down the
 * lazy loader and the manager. getLazyImageLoader rebuilds the lazy loader if onTerminate has
 * cleared it. The nested thread prunes expired and idle connections of an HTTP connection manager
 * every few seconds until it is shut down.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.LazyImageLoader;
import com.melvavan.resdroid.core.ResourcesManger;
import com.melvavan.resdroid.images.ImageViewLoader;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;

public class PaperquidApplication extends Application {

	private static final String TAG = "melvavan-" + PaperquidApplication.class.getSimpleName();
	private static final int MAX_CONNECTIONS = 40;
	private static final int MAX_ROUTE_CONNECTIONS = 8;

	/**
	 * Number of threads used for lazy image loading
	 */
	private static final int LAZY_IMAGE_LOADING_THREADS = 6;
	
	public static final boolean DEBUG = false;

	private ImageViewLoader imagesLoader;
	
	private ResourcesManger resourcesManager;
	
	private LazyImageLoader lazyImageLoader;
	
	private int imagesMaxSize;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.lazyImageLoader = new LazyImageLoader(LAZY_IMAGE_LOADING_THREADS);
	    WindowManager wm = ( WindowManager ) getApplicationContext().getSystemService( Context.WINDOW_SERVICE ); 
	    Display display = wm.getDefaultDisplay();
	    // The longer side becomes both size bounds, so 480x800 gives 800 and one limit fits either
	    // orientation.
	    this.imagesMaxSize = display.getWidth() > display.getHeight()  ? display.getWidth() : display.getHeight();
	    
	    this.resourcesManager = new ResourcesManger( getApplicationContext() );
	    this.resourcesManager.setDefaultExpireTime( 5 * 60 * 1000 );
	    this.imagesLoader = new ImageViewLoader( this.resourcesManager, this.imagesMaxSize, this.imagesMaxSize );
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w( TAG, "Werewolf. Werewolf? There. What? There wolf. There memory low." );
		this.lazyImageLoader.lowMemory();
		this.resourcesManager.shutdown();
		// A shut down manager fetches nothing more: later images load through a fresh manager and
		// loader, and the old loader's memory cache goes with it.
		final ResourcesManger resourcesManager = new ResourcesManger( getApplicationContext() );
		resourcesManager.setDefaultExpireTime( this.resourcesManager.getDefaultExpireTime() );
		this.resourcesManager = resourcesManager;
		// Fetch the loader through getImagesLoader each time, since a reference kept from before
		// low memory still points at the old, shut down manager.
		this.imagesLoader = new ImageViewLoader( resourcesManager, this.imagesMaxSize, this.imagesMaxSize );
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		this.lazyImageLoader.shutdown();
		// Cleared so that getLazyImageLoader builds a new one if it is asked after termination.
		this.lazyImageLoader = null;
		this.resourcesManager.shutdown();
	}
	
	public ImageViewLoader getImagesLoader() {
		return this.imagesLoader;
	}
	
	/**
	 * Monitors the connection manager and clean up the idle connections
	 * 
	 */
	public static class IdleConnectionMonitorThread extends Thread {

		private final ClientConnectionManager connMgr;
		/**
		 * Volatile so the run loop sees a flag set from another thread; shutdown sets it before
		 * notifyAll, so the woken loop exits on its next check.
		 */
		private volatile boolean shutdown;

		public IdleConnectionMonitorThread(ClientConnectionManager connMgr) {
			super();
			this.connMgr = connMgr;
		}

		@Override
		public void run() {
			try {
				while (!shutdown) {
					synchronized (this) {
						// Waits up to five seconds or until shutdown's notifyAll; even when woken
						// by shutdown, one more cleanup pass runs before the loop checks the flag.
						wait(5000);
						// Close expired connections
						connMgr.closeExpiredConnections();
						// Optionally, close connections
						// that have been idle longer than 30 sec
						connMgr.closeIdleConnections(30,
								TimeUnit.SECONDS);
					}
				}
			} catch (InterruptedException ex) {
				// terminate
			}
		}

		public void shutdown() {
			shutdown = true;
			synchronized (this) {
				notifyAll();
			}
		}

	}

	public void setStartUpRunning(boolean running) {
	}

	public boolean isStartUpRunning() {
		return false;
	}
	
	public LazyImageLoader getLazyImageLoader() {
		if (null == lazyImageLoader) {
			this.lazyImageLoader = new LazyImageLoader(LAZY_IMAGE_LOADING_THREADS);
		}
		return lazyImageLoader;
	}

}
