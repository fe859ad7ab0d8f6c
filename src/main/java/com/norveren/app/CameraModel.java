/*
 * Plain data holder for a camera with an identifier and display name; the two-argument constructor
 * leaves the stream and MJPEG URLs null.
 */
package com.norveren.app;

public class CameraModel {
    public String id;
    public String name;
    public String stream_url;
    public String mjpeg_url;

    public CameraModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public CameraModel(String id, String name, String stream_url, String mjpeg_url) {
        this.id = id;
        this.name = name;
        this.stream_url = stream_url;
        this.mjpeg_url = mjpeg_url;
    }
}
