package com.draratia.android.common.load;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The image loading shared by IconAdapter and ImageLoader: worker threads load each requested
 * image (local cache first, then remote) and the result is set, on the main thread, on every view
 * that is still bound to the request's key. A view rebound to another key in the meantime (list
 * rows are recycled), or given another image directly, keeps the old image off it.
 */
abstract class LoadQueue<K, E> {
	private static final String TAG = "LoadQueue";

	private final boolean mNewestFirst;
	private final int mThreadCount;
	/**
	 * Shared by the main thread and the workers, and guarded by its own monitor.
	 */
	private final LinkedList<Task> mTasks = new LinkedList<Task>();
	/**
	 * Created lazily by the first bind, under the mTasks lock.
	 */
	private Thread[] mWorkers;
	/**
	 * volatile because it is set on the main thread and read by the workers between loads.
	 */
	private volatile boolean mDestroyed = false;

	// Touched on the main thread only.
	private final Map<ImageView, Binding> mBound = new WeakHashMap<ImageView, Binding>();
	private final List<Runnable> mHeld = new ArrayList<Runnable>();
	private boolean mPaused = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * newestFirst: the latest request is loaded next (list rows: the rows now on screen), otherwise
	 * requests are loaded in order; threadCount worker threads, started on the first request.
	 */
	LoadQueue(boolean newestFirst, int threadCount) {
		mNewestFirst = newestFirst;
		// A count of zero or less still gets one worker.
		mThreadCount = Math.max(1, threadCount);
	}

	abstract Bitmap loadLocal(K key, String url, E extra);

	abstract Bitmap loadRemote(K key, String url, E extra);

	/**
	 * Main thread. Shows the loading picture (the default one when loadingResId is 0) and queues the
	 * load; a failed load shows the default picture.
	 */
	void bind(K key, String url, ImageView view, E extra, int defaultResId, int loadingResId) {
		// Set before the destroyed check, so a destroyed queue still shows a placeholder.
		view.setImageResource(loadingResId != 0 ? loadingResId : defaultResId);
		if (mDestroyed) {
			return;
		}
		// The drawable just set is remembered so show can tell whether anything was set on the
		// view since. Rebinding a view replaces its previous key.
		mBound.put(view, new Binding(key, view.getDrawable()));
		synchronized (mTasks) {
			Task task = new Task(key, url, extra, defaultResId);
			if (mNewestFirst) {
				// Newest first works as a stack: rows bound last, now on screen, load before rows
				// scrolled away.
				mTasks.addFirst(task);
			} else {
				mTasks.addLast(task);
			}
			if (mWorkers == null) {
				mWorkers = new Thread[mThreadCount];
				for (int i = 0; i < mThreadCount; i++) {
					mWorkers[i] = new Worker();
					mWorkers[i].start();
				}
			}
			// One waiting worker is woken per task.
			mTasks.notify();
		}
	}

	/**
	 * Main thread. While paused, finished loads are held back and shown on resume.
	 */
	void pause() {
		mPaused = true;
	}

	void resume() {
		mPaused = false;
		// Copied and cleared first, so a runnable that holds itself again lands in a fresh list,
		// not the one being iterated.
		List<Runnable> held = new ArrayList<Runnable>(mHeld);
		mHeld.clear();
		for (Runnable r : held) {
			r.run();
		}
	}

	/**
	 * Main thread. Drops the queued loads and ends the workers; nothing is shown afterwards.
	 */
	void destroy() {
		mDestroyed = true;
		synchronized (mTasks) {
			mTasks.clear();
			// notifyAll wakes every waiting worker, so each sees mDestroyed and ends.
			mTasks.notifyAll();
			if (mWorkers != null) {
				for (Thread t : mWorkers) {
					// The interrupt reaches workers blocked in wait. A worker inside a load ends
					// once the load returns.
					t.interrupt();
				}
			}
		}
		// Drops deliveries already posted; any posted later return on mDestroyed.
		mHandler.removeCallbacksAndMessages(null);
		mHeld.clear();
		mBound.clear();
	}

	private void show(Task task, Bitmap bitmap) {
		Iterator<Map.Entry<ImageView, Binding>> it = mBound.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ImageView, Binding> e = it.next();
			Binding b = e.getValue();
			// Every view bound to this key gets the result, for example two views bound to the
			// same key.
			if (task.key.equals(b.key)) {
				ImageView view = e.getKey();
				// The view still shows the picture bind put on it, so nothing else was set since.
				if (view.getDrawable() == b.shown) {
					if (bitmap != null) {
						view.setImageBitmap(bitmap);
					} else {
						// A failed (null) load shows the task's default picture.
						view.setImageResource(task.defaultResId);
					}
				}
				// Removed either way, so a result is applied to a binding only once. A view
				// rebound to another key no longer matches.
				it.remove();
			}
		}
	}

	private void deliver(final Task task, final Bitmap bitmap) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDestroyed) {
					return;
				}
				if (mPaused) {
					// Held unchanged and run again on resume, which repeats the destroyed and
					// paused checks.
					mHeld.add(this);
				} else {
					show(task, bitmap);
				}
			}
		});
	}

	private class Binding {
		final K key;
		final Drawable shown;

		Binding(K key, Drawable shown) {
			this.key = key;
			this.shown = shown;
		}
	}

	private class Task {
		final K key;
		final String url;
		final E extra;
		final int defaultResId;

		Task(K key, String url, E extra, int defaultResId) {
			this.key = key;
			this.url = url;
			this.extra = extra;
			this.defaultResId = defaultResId;
		}
	}

	private class Worker extends Thread {
		Worker() {
			super("image-loader");
			// Daemon threads never keep the process alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!mDestroyed) {
				Task task;
				synchronized (mTasks) {
					while (mTasks.isEmpty() && !mDestroyed) {
						try {
							mTasks.wait();
						} catch (InterruptedException e) {
							// Only destroy interrupts the workers, so the worker ends.
							return;
						}
					}
					if (mDestroyed) {
						return;
					}
					// removeFirst suits both orders, because bind chooses head or tail.
					task = mTasks.removeFirst();
				}
				Bitmap bitmap = null;
				try {
					bitmap = loadLocal(task.key, task.url, task.extra);
					// No download starts once the queue is destroyed.
					if (bitmap == null && !mDestroyed) {
						bitmap = loadRemote(task.key, task.url, task.extra);
					}
				} catch (Exception e) {
					// A load that throws counts as a miss and shows the default picture.
					Log.w(TAG, "load error " + task.url + ": " + e);
				}
				// Delivered even when null, so the views leave the loading picture.
				deliver(task, bitmap);
			}
		}
	}
}
