/*
 * Holds a named state, a validity flag and a growing array of per-user statements. addStatement
 * finds the user through getStatement, then either overwrites that user's entry or appends a new
 * one. In both cases it stores the canonical username. Once the state is marked invalid,
 * addStatement refuses further input.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.CaseCapableString;

import java.util.Collection;

public class RdmStateBean {

	private String state;
	private boolean valid = true;
	private RdmStatementBean[] statements;



	public RdmStateBean() {
	}



	public RdmStateBean(String state) {
		this.state = state;
	}



	public String getState() {
		return state;
	}



	public void setState(String state) {
		this.state = state;
	}



	public RdmStatementBean[] getStatements() {
		return statements;
	}



	public void setStatements(RdmStatementBean[] statements) {
		this.statements = statements;
	}



	public boolean doesNotWaitForOneOfUsers(Collection<CaseCapableString> usernames) {
		// With no statements the result is false, even for an empty username collection. When
		// statements exist, an empty collection counts as a match.
		if(statements == null) return false;
		if(usernames.size() == 0) return true;
		for (RdmStatementBean s : statements) {
			if(s.isInUsernames(usernames))
				return true;
		}
		return false;
	}



	public RdmStatementBean getStatement(CaseCapableString username) {
		if(statements == null) return null;
		for (RdmStatementBean s : statements) {
			if(username.equals(s.getUsername()))
				return s;
		}
		return null;
	}



	/**
	 * Updates the statement of the given user, or appends a new one if the user has none yet.
	 */
	public void addStatement(String statementText,boolean agree,CaseCapableString username) {
		if(!valid)
			throw new IllegalStateException("Attempt to insert statement to a non-valid state");
		
		RdmStatementBean statement  =  getStatement(username);
		if(statement != null) {
			statement.setAgree(agree);
			statement.setStatement(statementText);
			// Rewrites the stored name in canonical form, so later isInUsernames checks compare
			// canonical values on both sides.
			statement.setUsername(CaseCapableString.getCanonicalValue(username));
			return;
		}
		// The array grows by exactly one: null becomes length 1, and length 3 becomes 4. Old
		// entries are copied to the front and the new one goes last.
		RdmStatementBean newStatements[] = new RdmStatementBean[statements == null ? 1 : statements.length+1];
		if(statements != null) {
			System.arraycopy(statements, 0, newStatements, 0, statements.length);
		}
		newStatements[newStatements.length-1] = new RdmStatementBean(CaseCapableString.getCanonicalValue(username), statementText, agree);
		statements = newStatements;
	}



	public boolean isValid() {
		return valid;
	}



	public void setValid(boolean valid) {
		this.valid = valid;
	}

}
