/*
 * Gives access to a running application's startup context and state, its collected messages as one
 * string or as a stream, its reporter and template engine, and control over bootup: stopping it,
 * resuming it with a finish hook, or cancelling the resume.
 */
package com.garnolor.rdm.manager;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.startup.IRdmStartupFinishHook;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import com.garnolor.rdm.templates.server.manager.TemplateEngine;

import java.io.InputStream;

public interface IRdmApplication {

	public IRdmApplicationStartupContext getStartupContext();
	
	public boolean isInRepairingPublishedDataSession(CaseCapableString username);
	
	public RdmStartupState getState();
	
	public String getMessagesAsString();
	
	public InputStream getAllMessagesStream();
	
	public void close();
	
	public void stopBootup();
	
	/**
	 * The flag tells whether the resumed startup runs in a new thread instead of the caller's.
	 */
	public void resumeStartup(IRdmStartupFinishHook finishHook, boolean async);
	
	public void cancelResume();
	
	public ISimpleServerMessageReporter getReporter();
	
	public TemplateEngine<RdmFsContext> getTemplateEngine();
}
