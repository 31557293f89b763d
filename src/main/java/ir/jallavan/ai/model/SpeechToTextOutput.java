/*
 * Holds the transcript text returned by speech recognition.
 */
package ir.jallavan.ai.model;

public class SpeechToTextOutput {
    public String transcript;
}
