package cn.norlator.infrastructure.retention;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Single-thread retention scheduler stopped through {@link AutoCloseable}. */
public final class ScheduledRetentionRunner implements AutoCloseable {
    private final RetentionService retention;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().name("retention-cleaner-", 0).factory());

    public ScheduledRetentionRunner(final RetentionService retention) {
        this.retention = retention;
    }

    /** Runs an immediate compensation pass and then repeats it with the given delay. */
    public void start(final Duration interval) throws Exception {
        if (interval.isZero() || interval.isNegative()) {
            throw new IllegalArgumentException("retention interval must be positive");
        }
        // The first pass runs on the caller's thread and its exception propagates, so a failing
        // startup pass stops start before anything is scheduled.
        this.retention.runStartupCompensation();
        // Fixed delay means the next pass starts only after the previous one ends, so passes never
        // overlap on the single thread.
        this.scheduler.scheduleWithFixedDelay(() -> {
            try {
                this.retention.runStartupCompensation();
            } catch (final Exception ignored) {
                // A failed pass is retried on the next scheduled run.
            }
        }, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // This interrupts a pass that is still running, so that pass may end partway through its
        // list.
        this.scheduler.shutdownNow();
    }
}
