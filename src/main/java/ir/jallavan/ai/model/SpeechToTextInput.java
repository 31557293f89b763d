/*
 * Request carrying voice data as a string for transcription.
 */
package ir.jallavan.ai.model;

public class SpeechToTextInput {
    public String voice_data;
}
