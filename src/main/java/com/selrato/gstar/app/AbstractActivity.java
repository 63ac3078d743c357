/*
 * Runs background work for activities through two process-wide queues and three threads.
 * postRequest adds a Request; the worker thread runs its Runnable and adds its Response, or an
 * ErrorResponse on failure. The notification thread takes responses and posts each to the handler,
 * where isSuitableResponse filters it and onResponse handles it. A third thread ticks registered
 * PeriodicTasks about every THREAD_WAIT ms. setupAppStaff must run before setupServiceThreads,
 * since the threads read the static queues; a thread keeps looping only while it is in
 * aliveThreads, so clearing that set stops all of them.
 */
package com.selrato.gstar.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public @SuppressLint("Registered") class AbstractActivity extends Activity {
	/**
	 * Static, so every activity instance uses the same queues once setupAppStaff has created them.
	 */
	protected static Queue<Request> requestQueue;
	protected static Queue<Response> responseQueue;
	/**
	 * Milliseconds a thread sleeps when its queue is empty, and between periodic rounds.
	 */
	static final int THREAD_WAIT = 10;
	
	/**
	 * Bound to the thread that constructs the activity, normally the main thread, so posted
	 * responses run there.
	 */
	protected Handler handler = new Handler();	
	List<PeriodicTask> periodicTasks = Collections.synchronizedList(new ArrayList<PeriodicTask>()); 
	protected static boolean staticFieldInitialized = false;
	/**
	 * Membership here is the permission to keep running, checked by shouldThreadStop at the top of
	 * each loop pass.
	 */
	protected Collection<Object> aliveThreads = new HashSet<Object>();
	
	
	protected Loggable log = new Loggable(){
		public void w(String tag, String msg){Log.w(tag, msg);}
		public void v(String tag, String msg){Log.v(tag, msg);}
		public void i(String tag, String msg){Log.i(tag, msg);}
		public void e(String tag, String msg){Log.e(tag, msg);}
		public void d(String tag, String msg){Log.d(tag, msg);}
	};	
	
	
	/** DO NOT set abstract to onResponse */
	public void onResponse(Response resp) {
		return;
	}

	/**
	 * Accepts every response by default; it, onResponse and onErrorInResponseHandling are all
	 * called on the handler's thread.
	 */
	public boolean isSuitableResponse(Response resp) {
		return(true);
	}
	
	public void onErrorInResponseHandling(Response resp, Exception e) {
		return;
	}
	
	
	protected void setupAppStaff() {
		// The flag is static, so the queues are created once per process and later activities
		// reuse them, including anything still queued.
		if (!isStaticFieldInitialized()) {
			setRequestQueue(new LinkedBlockingQueue<Request>());
			setResponseQueue(new LinkedBlockingQueue<Response>());
			setStaticFieldInitialized();
		}
	}
	
	
	protected void setupServiceThreads() {		 
		// Each thread is registered as alive before it starts, so its first shouldThreadStop check
		// does not end it at once.
		Thread workerThread = createWorkerThread();
		Thread notificationThread = createNotificationThread();
		Thread periodicThread = createPeriodicThread();
		
		addAliveThread(workerThread);
		addAliveThread(notificationThread);
		addAliveThread(periodicThread);
		
		workerThread.start();			
		notificationThread.start();		
		periodicThread.start();		
	}
	

	protected Thread createWorkerThread() {
		return(new Thread(new Runnable(){
		public void run() {
					while(!shouldThreadStop(Thread.currentThread())) {
						if (getRequestQueue().isEmpty()) {
							try {Thread.sleep(THREAD_WAIT);}catch(InterruptedException e){}
							continue;
						}
						
						Request req = getRequestQueue().poll();

						// A throwing request is logged and queued as an ErrorResponse, and the
						// loop ends, so this worker runs no further requests; on success
						// req.getResponse() is queued after the runnable finishes.
						try {
						req.getRunnable().run();
						} catch (Exception e) {
							for (StackTraceElement s : e.getStackTrace()) {
								loge("- " + s.toString());
							}
							e.printStackTrace();

							getResponseQueue().add(new ErrorResponse(e));
							break;
						}
						getResponseQueue().add(req.getResponse());						
					} //while
				}
			}));
	}
	
	
	protected Thread createNotificationThread() {
		return(new Thread(new Runnable(){
			public void run() {
				try {
						while(!shouldThreadStop(Thread.currentThread())) {
							if (getResponseQueue().isEmpty()) {
								try {Thread.sleep(THREAD_WAIT);}catch(InterruptedException e){}
								continue;
							}
							final Response resp = getResponseQueue().poll();
							// The response is handed to the handler; an exception from
							// isSuitableResponse or onResponse goes to onErrorInResponseHandling
							// with the same response and does not escape.
							handler.post(new Runnable(){
								public void run() {
									try {
										if (isSuitableResponse(resp)) {
											onResponse(resp);
										}
									} catch (Exception e) {
										onErrorInResponseHandling(resp, e);
									}
								}});							
						}
					} catch (Exception e) {
						loge("Exception in notificationthread: " + e.toString());
					}
				}
			}));
	}

	protected Thread createPeriodicThread() {
		return(new Thread(new Runnable() {
			public void run() {
				while(!shouldThreadStop(Thread.currentThread())) {
					try {Thread.sleep(THREAD_WAIT);}catch(InterruptedException e){}
					try {
						// An exception from any task is swallowed and ends this round. The
						// remaining tasks are tried again on the next pass.
						// The list's own lock keeps a task from being added or removed mid-round.
						synchronized (periodicTasks) {
							Iterator<PeriodicTask> iter = periodicTasks.iterator(); 
							while (iter.hasNext()) {
								PeriodicTask task = iter.next();
								task.tick();
							}
						}
					} catch (Exception e) {
					}
				}
			}
			}));
	}
	
	protected Queue<Request> getRequestQueue() {
		return requestQueue;
	}

	protected void setRequestQueue(Queue<Request> queue) {
		AbstractActivity.requestQueue = queue;
	}

	protected Queue<Response> getResponseQueue() {
		return responseQueue;
	}

	protected void setResponseQueue(Queue<Response> respQueue) {
		AbstractActivity.responseQueue = respQueue;
	}
	protected boolean isStaticFieldInitialized() {
		return staticFieldInitialized;
	}

	protected void setStaticFieldInitialized() {
		AbstractActivity.staticFieldInitialized = true;
	}
	
	protected void postRequest(Request req) {
		getRequestQueue().add(req);
	}
	
	protected ErrorResponse createErrorResponse(Exception e) {
		return(new ErrorResponse(e));
	}
	
	public void unregisterPeriodicTask(String id) {
		// Matches are removed in a second pass because removing inside the for-each would throw
		// ConcurrentModificationException.
		List<PeriodicTask> tobeRemoved = new ArrayList<PeriodicTask>();  
		
		for(PeriodicTask task : periodicTasks) {			
			if (task.id.equals(id)) {
				tobeRemoved.add(task);
			}
		}
		
		for (PeriodicTask t : tobeRemoved) {
			periodicTasks.remove(t);
		}
	}
	
	public void registerPeriodicTask(String id, int interval, Runnable task) {
		// Removing first keeps ids unique: registering an existing id replaces that task, and the
		// new one runs on its next tick because neverUsed starts true.
		unregisterPeriodicTask(id);
		periodicTasks.add(new PeriodicTask(id, interval, task));
	}	
	
	public void setTaskActive(String id, boolean newState) {
		// Inactive tasks stay registered and tick skips them until they are set active again.
		for(PeriodicTask task : periodicTasks) {			
			if (task.id.equals(id)) {
				task.active = newState;
			}
		}
	}
	
	// use the object as Set element
	protected void addAliveThread(Object thread) {
		synchronized(aliveThreads) {
			aliveThreads.add(thread);
		}			
	}
	
	protected void clearAliveThreads() {
		synchronized(aliveThreads) {
			aliveThreads.clear();
		}			
	}	
	
	protected boolean shouldThreadStop(Object thread) {	
		synchronized(aliveThreads) {
			// Thread objects compare by identity, so a thread stops once its object is absent, as
			// after clearAliveThreads, and it notices at its next loop check.
			return(!aliveThreads.contains(thread));	
		}
	}
	
	protected void stopActivityService() {
		stopServiceThreads();
		clearServiceQueue();

	}
	
	protected void stopServiceThreads() {
		clearAliveThreads();
	}
	
	protected void clearServiceQueue() {
		if (requestQueue != null) requestQueue.clear();
		if (responseQueue != null) responseQueue.clear();
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Navigating away stops this activity's threads and empties the shared queues, dropping
		// pending requests and responses.
		stopActivityService();
		super.startActivity(intent);
	}

	protected void logd(String msg) {getLog().d(getTag(), msg);}
	protected void loge(String msg) {getLog().e(getTag(), msg);}
	
	/**
	 * Uses the runtime simple class name, so each subclass logs under its own tag.
	 */
	protected String getTag() {return(this.getClass().getSimpleName());}
	protected Loggable getLog() {return(log);}
	
	
	/**
	 * interface for logging
	 * 
	 */
	public interface Loggable {
		public void w(String tag, String msg);
		public void v(String tag, String msg);
		public void i(String tag, String msg);
		public void e(String tag, String msg);
		public void d(String tag, String msg);
	}
	

	/**
	 * Queued by the worker in place of the normal response when a request throws; receivers get
	 * the cause from getException.
	 */
	protected static class ErrorResponse implements Response {
		Exception exception;
		
		public ErrorResponse(Exception exception) {
			this.exception = exception;
		}

		public Exception getException() {
			return exception;
		}		
	}
	
	/**
	 * class to hold timer task data
	 * 
	 *
	 */
	protected static class PeriodicTask {
		public String id;
		public int interval;
		public Runnable task;
		public long lastExecTime;
		public boolean neverUsed = true;
		public boolean active = true;
		
		public PeriodicTask(String id, int interval, Runnable task) {
			this.id = id;
			this.interval = interval;
			this.task = task;
		}
		
		
		public void tick() {
			// Example with interval 500: the first tick runs the task, and later ticks run it only
			// after more than 500 ms since the previous run ended, because lastExecTime is taken
			// after run.
			if (active && ((neverUsed) || ((System.currentTimeMillis() - lastExecTime) > interval))) {
				task.run();
				lastExecTime = System.currentTimeMillis();
				neverUsed = false;
			}
		}
	}

}
