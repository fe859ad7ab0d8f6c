/*
 * Notification record with read-only getters and no setters. The no-argument constructor leaves
 * every field null, including category. The full constructor replaces a null category with
 * general, the same fallback NotificationAdapter applies when binding, so both paths show the
 * default badge.
 */
package com.norveren.app;

public class NotificationModel {
    private String id;
    private String title;
    private String message;
    private String category; // Örn: "camera", "vehicle", "solar"
    private String timestamp;
    private String imageUrl;

    public NotificationModel() {}

    public NotificationModel(String id, String title, String message, String category, String timestamp, String imageUrl) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.category = category != null ? category : "general";
        this.timestamp = timestamp;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCategory() {
        return category;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
