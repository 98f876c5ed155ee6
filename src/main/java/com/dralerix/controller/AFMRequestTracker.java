package com.dralerix.controller;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/****************************************************************************************************************************
 * Description :	Creates a new tracking work queue for the the requests based on the number of requests
 ****************************************************************************************************************************/
public class AFMRequestTracker {

	private final long KIPE_ALIVE_TIME = 0;	// Sets the amount of time an idle thread waits before terminating
	private final int CORE_POOL_SIZE = 3; 	// Sets the initial thread pool size
	private final int MAXIMUM_POOL_SIZE = 5; // Sets the maximum thread pool size
	private static AFMRequestTracker mInstance = null;
	private static ThreadPoolExecutor mExecutor;


	private AFMRequestTracker() {

		mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KIPE_ALIVE_TIME,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/********************************************************************************************************************************************************************
	 * Description:	Returns the singleton object for AFMRequestTracker and creates new 
	 * 				tracker if it has been cleaned up
	 * 
	 * 
	 * @Returns mInstance
	 ********************************************************************************************************************************************************************/
	public synchronized static AFMRequestTracker getInstance() {
		if (mInstance == null) {
			mInstance = new AFMRequestTracker();

		}
		return mInstance;
	}
	
	/********************************************************************************************************************************************************************
	 * Description	Stops the executor and sets our static mInstance to null when you no longer need this tracker
	 * 				
	 * 
	 ********************************************************************************************************************************************************************/
	public synchronized void shutdown() {
		mExecutor.shutdownNow();
		mInstance = null;
	}

	/********************************************************************************************************************************************************************
	 * Description: Sends the runnable to the executor's work queue
	 * 
	 * @param : Runnable commands the object to execute
	 * 
	 ********************************************************************************************************************************************************************/
	public void execute(Runnable runnable) {
		mExecutor.execute(runnable);
	}

}
