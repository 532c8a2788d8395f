package cn.norlator.core.student;

/** A course's choices for cloud processing and for recording its lessons. */
public record CourseProcessingPolicy(CloudPolicy cloudPolicy, boolean recordingAuthorized) {
    public enum CloudPolicy {
        /**
         * The cloud choice is kept per course, apart from recording authorization.
         */
        CLOUD_ALLOWED, ASK_EACH_TIME, LOCAL_ONLY
    }
}
