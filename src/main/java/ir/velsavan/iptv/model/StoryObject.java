package ir.velsavan.iptv.model;

import java.util.ArrayList;

/**
 * A story as the story screens show it: who posted it and when, its picture or video (file,
 * thumbnail and snapshot urls, duration in seconds for a video), its width/height ratio, its
 * viewer count and its widgets.
 */
public class StoryObject {

    public enum StoryTypeEnum {
        Picture,
        Video
    }

    public String id;
    public String profile_id;
    public StoryTypeEnum story_type;
    public long create_date;
    public int viewer_count;
    public float w_h_ratio;
    public ArrayList<WidgetStoryObject> widget_story_list;
    public String full_file_url;
    public String full_thumbnail_url;
    public String full_snapshot_url;
    public int duration;
}
