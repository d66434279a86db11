// Stand-in for com.google.android.gms.vision.face.FaceDetector (play-services-vision), which no
// registry here serves, and whose detection runs in Google Play services. This detector finds no
// face in a frame unless one was given to it with give(Face): the next detect returns the given
// faces once.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private static final List<Face> GIVEN = new ArrayList<>();

    private FaceDetector() {
    }

    /**
     * Makes the next detect, of any detector, find this face.
     */
    public static void give(Face face) {
        synchronized (GIVEN) {
            GIVEN.add(face);
        }
    }

    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        synchronized (GIVEN) {
            for (Face face : GIVEN)
                faces.put(face.getId(), face);
            GIVEN.clear();
        }
        return faces;
    }

    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
