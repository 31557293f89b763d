package ir.velsavan.iptv.model;

import java.util.ArrayList;

/**
 * A poll widget of a story: the question, the choices with their vote counts, the number of
 * answers, the user's choice (-1 for none) and whether it still takes votes.
 */
public class StoryPollObject {

    public String content;
    public ArrayList<String> choices_list;
    public ArrayList<Integer> choices_count_list;
    public int answer_count;
    public int selection_index = -1;
    public WidgetStoryObject.StateEnum state;
}
