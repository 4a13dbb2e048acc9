/*
 * Carries one user's statement text and agreement flag. RdmStateBean creates and updates these and
 * stores the username in canonical form.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.CaseCapableString;

import java.util.Collection;

public class RdmStatementBean {

	private String statement;
	private String username;
	private boolean agree;



	public RdmStatementBean() {
	}



	public RdmStatementBean(String username,String statementText,boolean agree) {
		this.username = username;
		this.statement = statementText;
		this.agree = agree;
	}



	public String getStatement() {
		return statement;
	}



	public void setStatement(String statement) {
		this.statement = statement;
	}



	public String getUsername() {
		return username;
	}



	public void setUsername(String username) {
		this.username = username;
	}



	public void setAgree(boolean agree) {
		this.agree = agree;
	}



	public boolean isAgree() {
		return agree;
	}



	/**
	 * Canonicalizes each candidate name and returns true on the first one equal to the stored
	 * username; an empty collection gives false.
	 */
	public boolean isInUsernames(Collection<CaseCapableString> usernames) {
		return usernames.stream().
				map((user) -> CaseCapableString.getCanonicalValue(user)).
				anyMatch((user) -> username.equals(user)
				);
	}

}
