/*
 * Holds the username and password as plain strings for Jackson to write under the keys username
 * and password; nothing here checks or encodes them.
 */
package ch.nzz.ebalance.model.request;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Request body of the login.
 */
public class LoginData {

	private String username;
	private String password;

	@JsonProperty("username")
	public String getUsername() {
		return username;
	}

	@JsonProperty("username")
	public void setUsername(String username) {
		this.username = username;
	}

	@JsonProperty("password")
	public String getPassword() {
		return password;
	}

	@JsonProperty("password")
	public void setPassword(String password) {
		this.password = password;
	}
}
