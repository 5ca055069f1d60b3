package com.mivorio.dev455392.app980266;

/**
 * Details of a track for the track-info dialog
 */
public class TrackInfo {
    /**
     * Fields start null until set; year is kept as text.
     */
    public String artist;
    public String album;
    public String year;
}
