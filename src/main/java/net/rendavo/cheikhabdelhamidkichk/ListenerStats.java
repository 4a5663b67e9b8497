package net.rendavo.cheikhabdelhamidkichk;

/**
 * Listener statistics of a SHOUTCAST v1 server, as read from its /7.html page. The page body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ListenerStats {
    /**
     * Every counter is zero and the title is empty.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** Bitrate in kbps. */
    public int bitrate;
    private String songTitle = "";

    ListenerStats() {
    }

    /**
     * The shared "no stats" instance. Callers compare with it by reference, so it is always the
     * same object.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The stream's current song title; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html body. Returns null when the text, once its tags are stripped, is not the
     * seven comma-separated fields of such a page.
     */
    static ListenerStats parse(String html) {
        // Tags are stripped first, so "<body>12,1,40,500,9,128,Artist, Song</body>" yields seven
        // fields. The limit of 7 keeps later commas in the title, giving "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, for example an empty body, means this is not a 7.html page.
        if (fields.length < 7) {
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
