package ir.velsavan.iptv.model;

/**
 * Where a widget sits on a story, as fractions (0..1) of the story's size: its centre x, y, its
 * width and height, and its rotation in degrees.
 */
public class StoryPositionObject {

    public float x;
    public float y;
    public float width;
    public float height;
    public float rotation;

    public static StoryPositionObject fromNormalized(float x, float y, float width, float height, float rotation) {
        StoryPositionObject position = new StoryPositionObject();
        position.x = x;
        position.y = y;
        position.width = width;
        position.height = height;
        position.rotation = rotation;
        return position;
    }
}
