/*
 * Tracks whether authorized course recording is active and decides a start outcome from policy,
 * protected-content state and a device probe. It also offers a capture-device lookup and a
 * timeline conversion.
 */
package cn.norlator.infrastructure.recording;

import cn.norlator.core.student.CourseProcessingPolicy;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

public final class AuthorizedCourseRecordingService {
    public enum StartState {
        STARTED, LINK_ONLY, VB_CABLE_MISSING, PROTECTED_CONTENT_STOPPED
    }

    private final AtomicBoolean active = new AtomicBoolean();

    public StartState start(
            CourseProcessingPolicy policy, URI officialCourseLink,
            Supplier<Optional<String>> authorizedDeviceProbe, boolean protectedOrBlackFrame) {
        // Checks run in order. No authorization gives LINK_ONLY without touching state, and
        // protected or black frames force recording off before the probe runs.
        if (!policy.recordingAuthorized()) { return StartState.LINK_ONLY; }
        if (protectedOrBlackFrame) {
            active.set(false);
            return StartState.PROTECTED_CONTENT_STOPPED;
        }
        Optional<String> device = authorizedDeviceProbe.get();
        // A missing device leaves the active flag as it was.
        if (device.isEmpty()) { return StartState.VB_CABLE_MISSING; }
        active.set(true);
        return StartState.STARTED;
    }

    public void stop() { active.set(false); }
    public boolean active() { return active.get(); }

    public static Optional<String> detectVbCableCaptureEndpoint() {
        // Returns the first mixer whose lowercased name contains either fixed substring, or empty
        // when none does.
        return Arrays.stream(AudioSystem.getMixerInfo())
                .map(Mixer.Info::getName)
                .filter(name -> name.toLowerCase().contains("cable output")
                        || name.toLowerCase().contains("vb-audio"))
                .findFirst();
    }

    public static long originalTimelineMillis(long capturedMillis, double playbackSpeed) {
        if (capturedMillis < 0 || playbackSpeed < 1.0 || playbackSpeed > 2.0) {
            throw new IllegalArgumentException("capture timeline inputs are invalid");
        }
        // Scales capture time back to the source timeline: 60000 ms captured at 1.5 speed gives
        // 90000 ms. Speeds outside 1.0 to 2.0 are rejected.
        return Math.round(capturedMillis * playbackSpeed);
    }
}
