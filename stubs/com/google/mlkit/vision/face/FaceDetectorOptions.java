/*
 * Stand-in for ML Kit's FaceDetectorOptions (ML Kit face detection is not served on Maven Central):
 * only what feature/video/FaceDetection.kt calls. Modes are kept but the stand-in detector has
 * only one mode.
 */
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int CONTOUR_MODE_NONE = 1;

    final float minFaceSize;

    private FaceDetectorOptions(float minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    public static final class Builder {
        private float minFaceSize = 0.1f;

        public Builder setPerformanceMode(int mode) { return this; }
        public Builder setClassificationMode(int mode) { return this; }
        public Builder setLandmarkMode(int mode) { return this; }
        public Builder setContourMode(int mode) { return this; }

        public Builder setMinFaceSize(float size) {
            minFaceSize = size;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(minFaceSize);
        }
    }
}
