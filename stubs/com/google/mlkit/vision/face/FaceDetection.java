/*
 * Stand-in for ML Kit's FaceDetection entry point (ML Kit face detection is not served on Maven
 * Central): hands out the stand-in FaceDetector.
 */
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
