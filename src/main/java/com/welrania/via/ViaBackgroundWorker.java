package com.welrania.via;

import com.welrania.utils.collections.LongSet;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Allows to process jobs either in parallel in background threads, or
 * sequentially one after another in the background.
 * 
 * <p>If jobs are submitted with {@link #runInBackground(Runnable)}, then all
 * jobs are run in order, one after another, in the background. To wait for all
 * jobs to finish, call {@link #waitUntilFinished()}.
 * 
 * <p>If jobs are submitted with
 * {@link #runIndependentInBackground(Runnable)}, then all jobs are run in
 * parallel (i.e. possibly in a background thread pool) and not necessarily in
 * sequential order. This method is useful for jobs that do not depend on any
 * other job and that are guaranteed to terminate. If these jobs may run
 * forever, then it is not possible to call {@link #waitUntilFinished()}
 * later.
 *
 */
public abstract class ViaBackgroundWorker {
	
	private static final Logger log = LogManager.getLogger(ViaBackgroundWorker.class);
	
	/**
	 * Sequential jobs wait here until every lower id has finished. Copy-on-write lets reschedule
	 * read the list while other threads add to it.
	 */
	private static final CopyOnWriteArrayList<Job> jobs = new CopyOnWriteArrayList<Job>();
	private static final AtomicLong jobCounter = new AtomicLong(0);
	/**
	 * Holds ids of finished jobs. Zero is added at class load so the marker can start at 0 and the
	 * first real id, 1, follows it.
	 */
	private static final LongSet finishedJobs = new LongSet();
	private static final Object finishedLock = new Object();
	
	/** The id up to which all jobs are finished. */
	private static volatile int finishedMarker = 0;

	/**
	 * The pool has at most 4 threads and fewer on machines with fewer processors.
	 */
	private static final int numberOfThreads = Math.min(4, Runtime.getRuntime()
			.availableProcessors());

	private static final ExecutorService executor = Executors
			.newFixedThreadPool(numberOfThreads);

	static {
		// the index 0 job does not really exist. this is nice to avoid some
		// special cases, because now the first job index is 1
		finishedJobs.add(0);
	}
	
	private static class Job implements Runnable {
		
		private final long id;
		private final Runnable runnable;

		public Job(long id, Runnable runnable) {
			this.id = id;
			this.runnable = runnable;
		}

		@Override
		public void run() {
			String name = runnable.getClass().getCanonicalName();
			if (name == null) {
				name = runnable.toString();
			}
			
			log.info("Start processing job [" + id + "]: " + name);
			try {
				runnable.run();
				log.info("Finished processing job [" + id + "]: " + name);
			} finally {
				// the run job is done
				synchronized (finishedJobs) {
					finishedJobs.add(id);
				}
				
				// reschedule waiting jobs
				reschedule();
			}
		}

	}

	/**
	 * Runs jobs independent in background. Jobs which do not depend on each
	 * other can be started at the same time.
	 * 
	 * @param runnable
	 * @return the ID to identify that job, e.g. used for waiting.
	 */
	public static long runIndependentInBackground(Runnable runnable) {
		// Independent jobs go straight to the pool but still draw from the shared counter. So a
		// later sequential job, and waitUntilFinished, also wait until this job ends.
		final long id = jobCounter.incrementAndGet();
		executor.execute(new Job(id, runnable));
		return id;
	}

	/** Executes a command in the background (any later submitted job has to wait for the stuff ongoing in background). */
    public static long runInBackground(Runnable runnable) {
        // Taking the id before adding the job keeps the ids in the list rising, which the ready
        // test in reschedule relies on.
        final long id = jobCounter.incrementAndGet();
        jobs.add(new Job(id, runnable));
        reschedule();
        return id;
    }

    /**
     * Waits until all jobs on the list are finished. Be carefull when using
     * this method; it is quite simple to create deadlocks with that ;-) .
     * 
     * @throws InterruptedException
     */
    public static void waitUntilFinished() throws InterruptedException {
        // Only jobs submitted before this call are waited for; later ones may still be running on
        // return.
        final long id = jobCounter.get();
        
        // checking inside the lock ensures no notification is missed
        synchronized (finishedLock) {
        	// The loop re-checks after every wake-up, so a notifyAll or a spurious wake-up before
        	// the marker reaches id just waits again.
        	while (finishedMarker < id) {
        		finishedLock.wait();
        	}
        }

    }

    /**
     * This is synchronized on the class, so finishing workers and submitters never move the marker
     * or take jobs concurrently.
     */
    private static synchronized void reschedule() {
        // update the finished marker
        while (finishedJobs.contains(finishedMarker + 1)) {
        	finishedMarker++;
        }
        
        synchronized (finishedLock) {
        	finishedLock.notifyAll();
		}

        // maybe other job can now be scheduled
        int n = jobs.size();
        for (int i = 0; i < n; i++) {
            Job job = jobs.get(i);
            // A job is ready only when its id directly follows the marker, so sequential jobs
            // never overlap with any earlier job.
            boolean isReady = finishedMarker == job.id - 1;
            if (isReady) {
                // submit job
            	jobs.remove(i);
                executor.execute(job);
                // update counters
                i--;
                n--;
            }
        }
        
    }

}
