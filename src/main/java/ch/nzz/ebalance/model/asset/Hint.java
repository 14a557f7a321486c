/*
 * Holds one hint text, which Jackson reads and writes under the JSON key de_CH through the
 * annotated accessors.
 */
package ch.nzz.ebalance.model.asset;

import org.codehaus.jackson.annotate.JsonProperty;

public class Hint {
			private String chLanguageString;

			@JsonProperty("de_CH")
			public String getChLanguageString() {
				return chLanguageString;
			}

			@JsonProperty("de_CH")
			public void setChLanguageString(String chLanguageString) {
				this.chLanguageString = chLanguageString;
			}

}
