/*
 * Defines notifications in two parts: the available notificators, and the notifications that use
 * them. Each notification has a name and an array of per-notificator settings. Each of those
 * settings names a notificator by notificatorName and adds a template name, a subject and a table
 * reference name. All three arrays default to empty, so the getters return a non-null array unless
 * a setter was given null. Nothing here checks that a notificatorName matches one of the
 * configured notificators.
 */
package com.garnolor.rdm.manager.config.notifications;

import com.garnolor.rdm.manager.notificator.IRdmNotificatorConfig;

/**
 * Defines list of notificators and list of notification using those notificators.
 */
public class RdmNotificationsConfig {
    /** List of notifications configuration. */
    public static class RdmNotificationNotificationConfig {
        /** Name (description) of the notification. */
        private String name;
        /** Array of notificator. */
        private RdmNotificationNotificatorConfig[] notificators = new RdmNotificationNotificatorConfig[0];

        /**
         * Returns the array itself, so changes made to its elements change this configuration.
         */
        public RdmNotificationNotificatorConfig[] getNotificators() {
            return notificators;
        }

        public void setNotificators(final RdmNotificationNotificatorConfig[] notificators) {
            this.notificators = notificators;
        }
        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }
    }

    /** Configuration of notificators for a concrete notification. */
    public static class RdmNotificationNotificatorConfig {
        /** Notificator name. */
        private String notificatorName;

        /** Notification template name. */
        private String template;

        /** Subject of the notification. */
        private String subject;

        /** Name of the table reference. */
        private String refName;

        public String getTemplate() {
            return template;
        }

        public void setTemplate(final String template) {
            this.template = template;
        }

        public String getRefName() {
            return refName;
        }

        public void setRefName(final String refName) {
            this.refName = refName;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(final String subject) {
            this.subject = subject;
        }

        public String getNotificatorName() {
            return notificatorName;
        }

        /**
         * The parameter is called name, but it sets notificatorName, the value that names which
         * notificator this entry uses.
         */
        public void setNotificatorName(final String name) {
            this.notificatorName = name;
        }
    }

    /**
     * This field is declared before notifications, but both are initialized during construction,
     * so the field order does not change their empty defaults.
     */
    private IRdmNotificatorConfig[] notificators = new IRdmNotificatorConfig[0];

    public IRdmNotificatorConfig[] getNotificators() {
        return notificators;
    }

    public void setNotificators(final IRdmNotificatorConfig[] notificators) {
        this.notificators = notificators;
    }

    public RdmNotificationNotificationConfig[] getNotifications() {
        return notifications;
    }

    public void setNotifications(final RdmNotificationNotificationConfig[] notifications) {
        this.notifications = notifications;
    }

    private RdmNotificationNotificationConfig[] notifications = new RdmNotificationNotificationConfig[0];
}
