package com.velrator.fragmentedtriptracklib.images;

/**
 * Row of dbImages: a URL key, the local file caching it, and a type.
 */
public class DbImage {

    private int id;
    private String key;
    private String path;
    private String type;

    public DbImage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
