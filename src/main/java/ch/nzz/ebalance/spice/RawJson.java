package ch.nzz.ebalance.spice;

/**
 * The Class RawJson.
 */
public class RawJson {

    /** The json string. */
    private String jsonString;

    /**
     * Instantiates a new raw json.
     */
    public RawJson() {
        super();
    }

    /**
     * Gets the json string.
     * 
     * @return the json string
     */
    public String getJsonString() {
        // Holds null until set. The requests here always set it, at least to an empty string.
        return jsonString;
    }

    /**
     * Sets the json string.
     * 
     * @param jsonString
     *            the new json string
     */
    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    @Override
    public String toString() {
        // Returns the raw string itself, so it can be null.
        return this.getJsonString();
    }

}
