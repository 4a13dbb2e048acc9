/*
 * Groups the validation messages of one named column and converts the group to and from JSON. Each
 * message is handled by RdmValidationColumnMessageBean's serialize and deserialize, so a round
 * trip keeps the name and the order of the messages.
 */
package com.garnolor.rdm.manager.data.validations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The validation messages of one column, stored in the serialized validation result as
 * {"name": column, "messages": [...]}.
 */
public class RdmValidationColumnMessagesBean {
    private String name;
    /**
     * Starts as an empty list so deserialize can add to it directly. The two-argument constructor
     * and setMessages replace it with the caller's list as given, which may be null.
     */
    private List<RdmValidationColumnMessageBean> messages = new ArrayList<>();

    public RdmValidationColumnMessagesBean() {
    }

    public RdmValidationColumnMessagesBean(String name, List<RdmValidationColumnMessageBean> messages) {
        this.name = name;
        this.messages = messages;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RdmValidationColumnMessageBean> getMessages() {
        return messages;
    }

    public void setMessages(List<RdmValidationColumnMessageBean> messages) {
        this.messages = messages;
    }

    public JSONObject serialize() throws JSONException {
        JSONObject o = new JSONObject();
        if (name != null) {
            o.put("name", name);
        }
        // The messages key is written even when there are none, so a null or empty list serializes
        // as an empty array.
        JSONArray arr = new JSONArray();
        if (messages != null) {
            for (RdmValidationColumnMessageBean m : messages) {
                arr.put(m.serialize());
            }
        }
        o.put("messages", arr);
        return o;
    }

    /**
     * Reverse of serialize. Returns null for a null object; a missing message list reads as an
     * empty one.
     */
    public static RdmValidationColumnMessagesBean deserialize(JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        RdmValidationColumnMessagesBean b = new RdmValidationColumnMessagesBean();
        // A missing name stays null.
        b.name = o.optString("name", null);
        JSONArray arr = o.optJSONArray("messages");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // optJSONObject gives null for an entry that is not an object. deserialize turns
                // that into null and the check below skips it; e.g. [{"type":"LOCAL"}, 5] adds one
                // bean.
                RdmValidationColumnMessageBean m = RdmValidationColumnMessageBean.deserialize(arr.optJSONObject(i));
                if (m != null) {
                    b.messages.add(m);
                }
            }
        }
        return b;
    }
}
