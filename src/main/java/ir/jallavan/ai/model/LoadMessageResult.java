/*
 * Loaded message objects plus paging state; hasContinue defaults to true, so a new result reports
 * more pages.
 */
package ir.jallavan.ai.model;

import java.util.ArrayList;

import org.melriria.messenger.MessageObject;

public class LoadMessageResult {
    public ArrayList<MessageObject> messageObjects = new ArrayList<>();
    public boolean hasContinue = true;
    public String nextStartId;
}
