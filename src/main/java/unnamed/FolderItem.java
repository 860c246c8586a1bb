package unnamed;

import java.util.ArrayList;

/** A folder that holds videos, with the videos it holds. */
public class FolderItem {

    private final String name;
    /**
     * Public and not final. The list screen reads a folder's videos from here.
     */
    public ArrayList<VideoItem> videoList;

    public FolderItem(String name, ArrayList<VideoItem> videoList) {
        this.name = name;
        this.videoList = videoList;
    }

    public String getname() {
        return name;
    }
}
