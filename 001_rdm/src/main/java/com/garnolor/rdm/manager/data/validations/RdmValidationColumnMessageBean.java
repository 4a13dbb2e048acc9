/*
 * Wraps a column validation message and its LOCAL or SERVER origin, converts it to and from JSON
 * through the message helpers of RdmValidationResultBean, and gives it value equality. equals and
 * hashCode read the same parts: the type, the message key, and the s, d and n of each value in
 * order. So beans that compare equal also hash alike.
 */
package com.garnolor.rdm.manager.data.validations;

import com.garnolor.rdm.commons.client.messages.RdmMessageObjectTO;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.utils.RdmMessageTOFormatter;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One validation message of a column with its origin. Two beans are equal when they have the
 * same type and messages with the same key and the same values, so sets of beans drop repeated
 * messages.
 */
public class RdmValidationColumnMessageBean {
    private final RdmMessageTO message;
    private final RdmValidationColumnMessageType type;

    public RdmValidationColumnMessageBean(RdmMessageTO message, RdmValidationColumnMessageType type) {
        this.message = message;
        this.type = type;
    }

    public RdmMessageTO getMessage() {
        return message;
    }

    public RdmValidationColumnMessageType getType() {
        return type;
    }

    /**
     * Writes {"message": ..., "type": "SERVER"}; a null message or type leaves its key out.
     */
    public JSONObject serialize() throws JSONException {
        JSONObject o = new JSONObject();
        if (message != null) {
            o.put("message", RdmValidationResultBean.serializeMessage(message));
        }
        if (type != null) {
            o.put("type", type.name());
        }
        return o;
    }

    /**
     * Reverse of serialize. Returns null for a null object.
     */
    public static RdmValidationColumnMessageBean deserialize(JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        // A missing type reads as null. A name that is no constant of the enum makes valueOf throw
        // IllegalArgumentException, so stored type names must match the enum.
        String t = o.optString("type", null);
        return new RdmValidationColumnMessageBean(RdmValidationResultBean.deserializeMessage(o.optJSONObject("message")),
                t == null ? null : RdmValidationColumnMessageType.valueOf(t));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RdmValidationColumnMessageBean)) {
            return false;
        }
        RdmValidationColumnMessageBean other = (RdmValidationColumnMessageBean) obj;
        // The type is an enum, so identity comparison is exact. The message is compared by content
        // rather than by reference, so two separately built messages with the same key and values
        // match.
        return type == other.type && messagesEqual(message, other.message);
    }

    @Override
    public int hashCode() {
        // Starts from the type's hash and folds in the key and then each value with factor 31, the
        // same parts messagesEqual compares. A null message leaves just the type's hash.
        int h = Objects.hashCode(type);
        if (message != null) {
            h = 31 * h + Objects.hashCode(message.getKey());
            if (message.getValues() != null) {
                for (RdmMessageObjectTO v : message.getValues()) {
                    // A null value adds 0, matching messagesEqual, where two nulls at the same
                    // index count as equal.
                    h = 31 * h + (v == null ? 0 : Objects.hash(v.getS(), v.getD(), v.getN()));
                }
            }
        }
        return h;
    }

    private static boolean messagesEqual(RdmMessageTO m1, RdmMessageTO m2) {
        // Two null messages are equal; a null and a non-null one are not.
        if (m1 == null || m2 == null) {
            return m1 == m2;
        }
        if (!Objects.equals(m1.getKey(), m2.getKey())) {
            return false;
        }
        RdmMessageObjectTO[] v1 = m1.getValues();
        RdmMessageObjectTO[] v2 = m2.getValues();
        if (v1 == null || v2 == null) {
            return v1 == v2;
        }
        if (v1.length != v2.length) {
            return false;
        }
        // Values are compared by position, so the same values in another order make the messages
        // differ; e.g. values (a, b) and (b, a) are unequal.
        for (int i = 0; i < v1.length; i++) {
            if (v1[i] == null || v2[i] == null) {
                if (v1[i] != v2[i]) {
                    return false;
                }
            } else if (!Objects.equals(v1[i].getS(), v2[i].getS()) || !Objects.equals(v1[i].getD(), v2[i].getD())
                    || !Objects.equals(v1[i].getN(), v2[i].getN())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // The origin in brackets comes before the formatted message, e.g. [SERVER] followed by the
        // message text.
        return "[" + type + "] " + RdmMessageTOFormatter.format(message);
    }
}
