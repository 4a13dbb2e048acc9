/*
 * Caps how many messages each user gets per session. Registered notifications are queued per
 * username, and every registration also adds its keys to a per-session summary counter. Once a
 * user's queue is full, the next registration discards that user's queue and marks the user as
 * over the limit. At finish, users within the limit get each queued message through the wrapped
 * IRdmNotificatorImpl. Users over the limit get one summary message built from their key counts,
 * but only if a summary creator was given.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RdmLimitedNotificator implements IRdmNotificator {
	private final IRdmNotificatorImpl notificator;
	private final int maxMessagesPerSession;

	public RdmLimitedNotificator(IRdmNotificatorImpl notificator, int maxMessagesPerSession) {
		super();
		this.notificator = notificator;
		// A zero or negative limit means unlimited; for example, 0 becomes Integer.MAX_VALUE.
		this.maxMessagesPerSession = maxMessagesPerSession <= 0 ? Integer.MAX_VALUE : maxMessagesPerSession;
	}

	/**
	 * One user's state within one session; once messagesLimitExceeded is set it stays set, and the
	 * list stays empty.
	 */
	private static class UsernameMessages {
		private Collection<NotInitializedMessage> messages = new ArrayList<RdmLimitedNotificator.NotInitializedMessage>();
		private boolean messagesLimitExceeded = false;
	}

	@Override
	public IRdmNotificatorSession createSession(IRdmNotificatorSummaryCreator summaryCreator) {
		return new Session(summaryCreator);
	}
	private class NotInitializedMessage {
		private final IRdmNotificationCreator creator;
		private final CaseCapableString username;
		
		NotInitializedMessage(IRdmNotificationCreator creator, CaseCapableString username) {
			this.creator = creator;
			this.username = username;
		}
		
		/**
		 * Text and subject are read from the creator only here, at send time; init already ran
		 * during registration.
		 */
		public void sendMessage() throws RdmException {
			notificator.send(username, creator.getMessage(), creator.getSubject());
		}
	}
	
	private class Session implements IRdmNotificatorSession {
		
		private IRdmNotificatorSummaryCreator summaryCreator;
		private RdmNotificatorSummaryObjects usersSummaryObjects = new RdmNotificatorSummaryObjects();
		private Map<CaseCapableString, UsernameMessages> usernameToMessages = new HashMap<>();
		
		Session(IRdmNotificatorSummaryCreator summaryCreator) {
			this.summaryCreator = summaryCreator;
		}

		@Override
		public boolean registerNotification(CaseCapableString username, Collection<IRdmNotificationKey> keys, IRdmNotificationCreator notificationCreator) throws RdmException {
			// Counts are updated before the limit check, so the summary also covers notifications
			// that were never queued.
			usersSummaryObjects.updateKeyCounts(keys, username);
			UsernameMessages usernameMessages = usernameToMessages.get(username);
			if (usernameMessages == null) {
				usernameMessages = new UsernameMessages();
				usernameToMessages.put(username, usernameMessages);
			}
			
			if (!usernameMessages.messagesLimitExceeded) {
				// With a limit of 2, the first two registrations are queued and return true. The
				// third finds size 2, marks the user as over the limit, discards both messages and
				// returns false, and so does every later registration.
				if (usernameMessages.messages.size() < maxMessagesPerSession) {
					// init runs only for notifications that get queued; if it throws, the message
					// is not added.
					notificationCreator.init();
					usernameMessages.messages.add(new NotInitializedMessage(notificationCreator, username));
					return true;
				} else {
					usernameMessages.messagesLimitExceeded = true;
					usernameMessages.messages.clear();	
				}
			}
			return false;
		}

		@Override
		public void finish(boolean success) throws RdmExecException {
			for (Map.Entry<CaseCapableString, UsernameMessages> e : usernameToMessages.entrySet()) {
				UsernameMessages usernameMessages = e.getValue();
				final CaseCapableString username = e.getKey();
				// An over-limit user gets nothing when summaryCreator is null. An exception from
				// the summary send is not caught, so it ends finish before the remaining users.
				if (usernameMessages.messagesLimitExceeded) {
					if (summaryCreator != null) {
						IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjects summaryObjects = usersSummaryObjects.getSummaryObjects(username);
						String message = summaryCreator.getMessage(summaryObjects);
						String subject = summaryCreator.getSubject(summaryObjects);
						notificator.send(username, message, subject);
					}
				} else {
					// A failure in one queued message is printed and skipped, so the other
					// messages still go out.
					for (NotInitializedMessage m : usernameMessages.messages) {
						try {
							m.sendMessage();
						} catch (RdmException | RdmSqlException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			
		}
		
	}
}
