/*
 * Joins a collection of users into one string, each rendered as its name plus its email in
 * parentheses when one is present, with entries separated by a comma and a space. IUserInfo
 * supplies the name and email that formatUsers reads.
 */
package com.garnolor.rdm.utils;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.shared.sql.CaseCapableString;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Utility class to transfer data in various formats.
 */
public class DataFormatter {
    public static final String MULTI_VALUE_SEPARATOR = ", ";

    /**
     * FORMAT: user1 (user1mail), user2 (user2email)
     */
    public static String formatUsers(Collection<IUserInfo> users) {
        Collection<String> list = new ArrayList<String>();

        StringBuilder sb = new StringBuilder();

        for (IUserInfo user : users) {
            // One builder is reused for every user, so its length is reset here to drop the
            // previous user's text.
            sb.setLength(0);
            sb.append(user.getName());

            final String email = user.getEmail();
            // A user with a null email gets only the name, e.g. "ann" rather than "ann (mail)".
            if (email != null) {
                sb.append(" (").append(email).append(")");
            }

            list.add(sb.toString());
        }

        return StringUtil.join(list, MULTI_VALUE_SEPARATOR);
    }

    public interface IUserInfo {
        CaseCapableString getName();

        String getEmail();
    }
}
