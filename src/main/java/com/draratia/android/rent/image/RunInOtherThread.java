package com.draratia.android.rent.image;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread that runs the posted jobs one after another, in the order they were posted.
 */
class RunInOtherThread {
	private final LinkedBlockingQueue<Runnable> mJobs = new LinkedBlockingQueue<Runnable>();

	/**
	 * A daemon, so it does not keep the process alive. An interrupt ends the loop at the next
	 * take, after the current job.
	 */
	private final Thread mWorker = new Thread("RunInOtherThread") {
		@Override
		public void run() {
			while (true) {
				Runnable job;
				try {
					job = mJobs.take();
				} catch (InterruptedException e) {
					return;
				}
				try {
					job.run();
				} catch (Exception e) {
					// a failed job must not stop the worker
					e.printStackTrace();
				}
			}
		}
	};

	public RunInOtherThread() {
		mWorker.setDaemon(true);
	}

	public void start() {
		mWorker.start();
	}

	/**
	 * The queue is unbounded, so offer never blocks or drops; a null job throws. Jobs posted
	 * before start wait until it is called.
	 */
	public void post(Runnable job) {
		mJobs.offer(job);
	}
}
