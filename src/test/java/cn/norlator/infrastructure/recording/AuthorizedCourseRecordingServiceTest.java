package cn.norlator.infrastructure.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.CourseProcessingPolicy;
import cn.norlator.core.student.CourseProcessingPolicy.CloudPolicy;
import cn.norlator.infrastructure.recording.AuthorizedCourseRecordingService.StartState;

import java.net.URI;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AuthorizedCourseRecordingServiceTest {
    private final URI link = URI.create("https://courses.example.edu/lesson/1");
    private final CourseProcessingPolicy authorized = new CourseProcessingPolicy(CloudPolicy.LOCAL_ONLY, true);

    @Test
    void startStatesFollowAuthorizationContentAndTheCableDevice() {
        AuthorizedCourseRecordingService recording = new AuthorizedCourseRecordingService();
        // Unauthorized processing keeps only the link, even before the cable is looked for.
        assertEquals(StartState.LINK_ONLY, recording.start(
                new CourseProcessingPolicy(CloudPolicy.LOCAL_ONLY, false), link, Optional::empty, false));
        assertEquals(StartState.VB_CABLE_MISSING, recording.start(authorized, link, Optional::empty, false));
        // The stub mixer provider on the test classpath makes detection report this endpoint name.
        assertEquals(Optional.of("CABLE Output (VB-Audio Virtual Cable)"),
                AuthorizedCourseRecordingService.detectVbCableCaptureEndpoint());
        assertEquals(StartState.STARTED, recording.start(authorized, link,
                AuthorizedCourseRecordingService::detectVbCableCaptureEndpoint, false));
        assertTrue(recording.active());
        // Protected content stops a running recording, so active() turns false.
        assertEquals(StartState.PROTECTED_CONTENT_STOPPED, recording.start(authorized, link, Optional::empty, true));
        assertFalse(recording.active());
    }

    @Test
    void timelineMapsBackFromPlaybackSpeedWithinRange() {
        // 60 000 ms played at 1.5x covers 60 000 × 1.5 = 90 000 ms of the original; 2.5x is
        // outside the accepted range.
        assertEquals(90_000, AuthorizedCourseRecordingService.originalTimelineMillis(60_000, 1.5));
        assertThrows(IllegalArgumentException.class,
                () -> AuthorizedCourseRecordingService.originalTimelineMillis(60_000, 2.5));
    }
}
