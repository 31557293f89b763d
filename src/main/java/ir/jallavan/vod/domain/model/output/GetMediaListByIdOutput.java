/*
 * Response holding the media entities returned for an id lookup; null until assigned.
 */
package ir.jallavan.vod.domain.model.output;

import java.util.ArrayList;

public class GetMediaListByIdOutput {
    public ArrayList<VodMediaEntity> media;
}
