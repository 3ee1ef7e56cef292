/*
 * Plain holder pairing a display label with a key and value.
 */
package app.model;

public class LabeledOption {
    public String label;
    public String key;
    public String value;
}
