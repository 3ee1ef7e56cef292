/*
 * Pairs the language code stored in preferences with its label.
 */
package app.model;

public class LanguageOption {
    public String code;
    public String label;
    public LanguageOption(String code, String label){
        this.code = code;
        this.label = label;
    }
}
