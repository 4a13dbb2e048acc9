/*
 * Collects compiler messages in the order they are added and records whether any of them had ERROR
 * severity.
 */
package com.garnolor.rdm.sql.parser.compile;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Container for {@link CompilerMessage} objects.
 */
public class CompilerMessages {

	private final Collection<CompilerMessage> messages = new ArrayList<>();

	private boolean error;

	public void addMessage(CompilerMessage msg) {
		this.messages.add(msg);
		// The flag stays set: once an ERROR arrives, later warnings or infos can't clear it.
		if (!this.error) {
			this.error = msg.getCompilerSeverity() == CompileSeverity.ERROR;
		}
	}

	public CompilerMessage[] getMessages() {
		return this.messages.toArray(new CompilerMessage[0]);
	}

	public boolean isError() {
		return this.error;
	}
}
