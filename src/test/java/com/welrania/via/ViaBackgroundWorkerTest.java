package com.welrania.via;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ViaBackgroundWorkerTest {

	/** A background job that fails with an exception still lets the jobs after it run. */
	@Test
	void jobAfterAFailedJobRunsAndWaitingEnds() {
		AtomicBoolean ran = new AtomicBoolean();
		// This job fails with an exception; the next one must still run.
		ViaBackgroundWorker.runInBackground(() -> {
			throw new IllegalStateException("data could not be read");
		});
		ViaBackgroundWorker.runInBackground(() -> ran.set(true));

		// Preemptive, so a wait that never ends fails the test after 20 s instead of blocking the
		// build.
		assertTimeoutPreemptively(Duration.ofSeconds(20), ViaBackgroundWorker::waitUntilFinished);
		assertTrue(ran.get());
	}
}
