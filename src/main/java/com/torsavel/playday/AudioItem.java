/*
 * One playlist track: its path, title, description and type, all public and changeable.
 */
package com.torsavel.playday;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String path;
    public String title;
    public String description;
    public String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
