/*
 * Runs Task objects on a fixed set of daemon worker threads that all take work from one shared
 * LinkedList. That list also serves as the lock and wait/notify monitor for the running flag.
 * Tasks may be queued before start(), but nothing runs until start() launches the threads. quit()
 * stops the workers and drops pending work.
 */
package org.renralor.android.flottainfo.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Feladatsor adott számú háttérszállal. A doInBackground a háttérszálon, az onPostExecute a fő
 * szálon fut.
 */
public class AsyncTaskQueue {

	public static abstract class Task {
		public abstract void doInBackground();

		public void onPostExecute() {
		}
	}

	private final LinkedList<Task> tasks = new LinkedList<Task>();
	private final Thread[] threads;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running = false;

	public AsyncTaskQueue(int threadCount, int priority) {
		threads = new Thread[threadCount];
		for (int i = 0; i < threadCount; i++) {
			threads[i] = new Thread() {
				public void run() {
					work();
				}
			};
			threads[i].setPriority(priority);
			threads[i].setDaemon(true);
		}
	}

	public void start() {
		synchronized (tasks) {
			running = true;
		}
		for (Thread t : threads) t.start();
	}

	/**
	 * Leállítja a szálakat, a még el nem kezdett feladatok elvesznek
	 */
	public void quit() {
		synchronized (tasks) {
			running = false;
			tasks.clear();
			tasks.notifyAll();
		}
	}

	public void addNewTask(Task task) {
		synchronized (tasks) {
			tasks.addLast(task);
			// notify wakes one waiting worker, which is enough because only one task was added.
			tasks.notify();
		}
	}

	public void addNewTaskFirst(Task task) {
		synchronized (tasks) {
			tasks.addFirst(task);
			tasks.notify();
		}
	}

	/**
	 * Ha a feladat még várakozik, a sor elejére kerül
	 */
	public void bringToFront(Task task) {
		synchronized (tasks) {
			// remove fails once a worker has taken the task, so a running or finished task is left
			// alone.
			if (tasks.remove(task)) tasks.addFirst(task);
		}
	}

	private void work() {
		while (true) {
			final Task task;
			synchronized (tasks) {
				while (running && tasks.isEmpty()) {
					try {
						tasks.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				// Checked after waking, so a quit() while a worker waited ends it; a worker busy
				// with a task finishes it and posts its result first.
				if (!running) return;
				task = tasks.removeFirst();
			}
			try {
				task.doInBackground();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Posted even when doInBackground threw, so onPostExecute must cope with an incomplete
			// result.
			handler.post(new Runnable() {
				public void run() {
					task.onPostExecute();
				}
			});
		}
	}
}
