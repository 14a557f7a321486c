/*
 * Holds the daily calorie figure read from a JSON response. Jackson fills it through the annotated
 * setter and skips any other keys.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Calories implements Serializable{
    
    /**
     * Stays 0 when the response has no daily key, because Jackson only calls the setter for keys
     * it finds.
     */
    private int daily;
    
    @JsonProperty("daily")
    public int getDaily() {
        return daily;
    }

    @JsonProperty("daily")
    public void setDaily(int daily) {
        this.daily = daily;
    }
}
