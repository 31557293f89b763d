/*
 * Request body holding the media ids to look up; starts as an empty list.
 */
package ir.jallavan.vod.domain.model.output;

import java.util.ArrayList;

public class GetMediaListByIdInput {
    public ArrayList<String> media_ids = new ArrayList<>();
}
