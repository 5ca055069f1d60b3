package com.mivorio.dev455392.app980266;

/**
 * What a track-info lookup found: a stream's Shoutcast status, or a file's metadata as its
 * description
 */
public class AudioResult {
    /**
     * Its public counters are writable, so a change to them would show in every empty result.
     */
    private static final AudioResult EMPTY = new AudioResult("");

    private final String description;
    /**
     * Non-zero when the stream is online
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public AudioResult(String description) {
        // null becomes "", so description() never returns null.
        this.description = description != null ? description : "";
    }

    /**
     * @return the shared empty result, which callers compare by identity
     */
    public static AudioResult empty() {
        return EMPTY;
    }

    /**
     * @return the stream's song title or the file's metadata, "" if none
     */
    public String description() {
        return description;
    }
}
