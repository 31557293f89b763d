package ir.jallavan.rghapp.rubinoPostSlider;

import ir.jallavan.rubinonew.model.RubinoProfileObject;

/**
 * A profile tagged on a post's media (or invited as collaborator), with its place as fractions of
 * the media's width and height.
 */
public class PostTagObject {
    public Integer tagId;
    public String profileId;
    public RubinoProfileObject profileObject;
    public PostTagType tagType;
    public float xPositionPercent = 0.5f;
    public float yPositionPercent = 0.5f;
}
