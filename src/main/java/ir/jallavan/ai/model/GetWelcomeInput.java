/*
 * Welcome request with a location id string and a Location value.
 */
package ir.jallavan.ai.model;

public class GetWelcomeInput {
    public String location_id;
    public Location location;
}
