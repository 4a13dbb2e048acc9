/*
 * Holds the outcome of validating one row as two arrays: global messages, and per-column message
 * groups. It converts that outcome to and from a JSON string. serialize writes a "globalMessages"
 * array of message objects and a "columnMessages" array built by each column bean. The private
 * deserialize reads those two arrays back. The public varargs deserialize parses several such
 * strings and merges them through an RdmValidationResultContainer into one bean. serializeMessage
 * and deserializeMessage encode a single message as a "key" plus a "values" array whose entries
 * carry optional "s", "d" and "n" fields.
 */
package com.garnolor.rdm.manager.data.validations;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.client.messages.RdmMessageObjectTO;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.manager.data.RdmColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RdmValidationResultBean {
    //----------------------------------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------------------------------

    private RdmMessageTO[] globalMessages;

    /**
     * Either array may be null; serialize then omits the matching JSON key, and deserialize leaves
     * the field null when the key is absent, so null and empty survive a round trip as different
     * values.
     */
    private RdmValidationColumnMessagesBean[] columnMessages;

    //----------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------

    public RdmValidationResultBean() {
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------

    private static RdmValidationResultBean deserialize(String serialized) throws JSONException {
        RdmValidationResultBean validationResultBean = new RdmValidationResultBean();
        JSONObject jsonObject = new JSONObject(serialized);

        // optJSONArray returns null when the key is missing, which leaves the field null rather
        // than an empty array.
        JSONArray globalMessagesJson = jsonObject.optJSONArray("globalMessages");
        if (globalMessagesJson != null) {
            int l = globalMessagesJson.length();
            validationResultBean.globalMessages = new RdmMessageTO[l];
            for (int i = 0; i < l; i++) {
                validationResultBean.globalMessages[i] = deserializeMessage(globalMessagesJson.getJSONObject(i));
            }
        }


        JSONArray columnMessagesJson = jsonObject.optJSONArray("columnMessages");
        if (columnMessagesJson != null) {
            int l = columnMessagesJson.length();
            validationResultBean.columnMessages = new RdmValidationColumnMessagesBean[l];
            for (int i = 0; i < l; i++) {
                validationResultBean.columnMessages[i] = RdmValidationColumnMessagesBean.deserialize(columnMessagesJson.optJSONObject(i));
            }
        }

        return validationResultBean;
    }


    /**
     * Merges every non-null string into one container, so messages for the same column name coming
     * from different strings end up in a single column group. Global messages keep their input
     * order. Column groups come out in the container map's key order. The gpk only seeds the
     * container and is not stored in the returned bean. A parse failure in any string aborts the
     * whole merge.
     */
    public static RdmValidationResultBean deserialize(long gpk, String... serializedVRs) {
        final RdmValidationResultContainer bc = new RdmValidationResultContainer(gpk);

        try {
            for (String s : serializedVRs) {
                if (s != null) {
                    RdmValidationResultBean b = deserialize(s);
                    if (b.getGlobalMessages() != null) {
                        for (RdmMessageTO m : b.getGlobalMessages()) {
                            bc.addGlobalMessage(m);
                        }
                    }
                    if (b.getColumnMessages() != null) {
                        for (RdmValidationColumnMessagesBean c : b.getColumnMessages()) {
                            for (RdmValidationColumnMessageBean m : c.getMessages()) {
                                bc.addColumnMessage(c.getName(), m.getMessage(), m.getType());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Any malformed input surfaces as RdmSqlException rather than a checked JSONException.
            throw new RdmSqlException(e);
        }
        return bc.create();
    }

    /**
     * Builds one column bean per map key, in the map's iteration order. Each bean receives that
     * key's message list.
     */
    public void setColumnMessages(Map<String, List<RdmValidationColumnMessageBean>> column2Messages) {
        RdmValidationColumnMessagesBean[] columnsMessages = new RdmValidationColumnMessagesBean[column2Messages.keySet().size()];
        int i = 0;
        for (String columnName : column2Messages.keySet()) {
            RdmValidationColumnMessagesBean cb = columnsMessages[i] = new RdmValidationColumnMessagesBean();
            cb.setName(columnName);
            cb.setMessages(column2Messages.get(columnName));
            i++;
        }
        setColumnMessages(columnsMessages);
    }

    /**
     * Asks the row validator result for its global messages, then asks it once per column for that
     * column's messages. A column group is created only when the validator returned at least one
     * message, so columns without messages are absent rather than empty.
     */
    public RdmValidationResultBean(final IRdmRowValidator.IRdmRowValidatorResult r, RdmColumn[] columns) {
        List<RdmMessageTO> lGlobalMessages = new ArrayList<>();
        r.getGlobalMsg(lGlobalMessages);
        setGlobalMessages(lGlobalMessages.toArray(new RdmMessageTO[0]));

        List<RdmValidationColumnMessagesBean> lColumnMessages = new ArrayList<>();
        for (RdmColumn c : columns) {
            List<RdmValidationColumnMessageBean> msgs = new ArrayList<>();
            r.getValidationMsg(msgs, c.getName());
            if (msgs.size() > 0) {
                lColumnMessages.add(new RdmValidationColumnMessagesBean(c.getName(), msgs));
            }
        }

        setColumnMessages(lColumnMessages.toArray(new RdmValidationColumnMessagesBean[0]));
    }

    public String serialize() {
        JSONObject o = new JSONObject();
        // The array is attached to the object before it is filled, which works because put stores
        // the array reference and later puts into it still show up in the output.
        JSONArray globalMessagesJson = new JSONArray();
        try {
            if (globalMessages != null) {
                o.put("globalMessages", globalMessagesJson);
                for (RdmMessageTO gm : globalMessages) {
                    globalMessagesJson.put(serializeMessage(gm));
                }
            }

            if (columnMessages != null) {
                JSONArray columnMessagesJson = new JSONArray();
                o.put("columnMessages", columnMessagesJson);
                for (RdmValidationColumnMessagesBean cm : columnMessages) {
                    columnMessagesJson.put(cm.serialize());
                }
            }
            return o.toString();
        } catch (JSONException e1) {
            // A failing put is turned into an unchecked exception, so callers of serialize need
            // not handle JSONException.
            throw new RuntimeException(e1);
        }
    }

    public RdmMessageTO[] getGlobalMessages() {
        return globalMessages;
    }

    public void setGlobalMessages(RdmMessageTO[] globalMessages) {
        this.globalMessages = globalMessages;
    }

    public RdmValidationColumnMessagesBean[] getColumnMessages() {
        return columnMessages;
    }

    public void setColumnMessages(RdmValidationColumnMessagesBean[] columnMessages) {
        this.columnMessages = columnMessages;
    }


    /**
     * Returns null when the object is null or has no "values" array, even if a key is present. A
     * missing "key" comes back as the empty string through optString. Each "d" is read as epoch
     * milliseconds from the value's text; for example, 1000 becomes new Date(1000). "n" is cast to
     * Number, so a non-numeric "n" throws ClassCastException.
     */
    public static RdmMessageTO deserializeMessage(JSONObject object) throws JSONException, ClassCastException {
        if (object == null) {
            return null;
        }
        String key = object.optString("key");

        JSONArray jsonValues = object.optJSONArray("values");

        if (jsonValues == null) {
            return null;
        }
        RdmMessageObjectTO[] values = new RdmMessageObjectTO[jsonValues.length()];
        for (int i = 0; i < jsonValues.length(); i++) {
            RdmMessageObjectTO o = new RdmMessageObjectTO();
            JSONObject jsonObject = jsonValues.getJSONObject(i);
            if (jsonObject != null) {
                if (jsonObject.has("s")) {
                    o.setS(jsonObject.getString("s"));
                }
                if (jsonObject.has("d")) {
                    o.setD(new Date(Long.parseLong(jsonObject.get("d").toString())));
                }
                if (jsonObject.has("n")) {
                    o.setN((Number) jsonObject.get("n"));
                }
                values[i] = o;
            }
        }
        return new RdmMessageTO(key, values);



    }

    /**
     * Returns null for a null message. A null key or null values list is left out of the object.
     * Each value becomes an object holding only its non-null fields, so a value with all fields
     * null becomes {}. Dates are written as getTime() milliseconds, which matches how
     * deserializeMessage reads them.
     */
    public static JSONObject serializeMessage(RdmMessageTO message) throws JSONException {
        if(message == null){
            return null;
        }
        JSONObject o = new JSONObject();
        if(message.getKey() != null){
            o.put("key", message.getKey());
        }

        if(message.getValues() != null){
            JSONArray arr = new JSONArray();
            o.put("values", arr);
            for(RdmMessageObjectTO value: message.getValues()){
                JSONObject object = new JSONObject();
                if(value.getS() != null){
                    object.put("s", value.getS());
                }
                if(value.getD() != null){
                    object.put("d", value.getD().getTime());
                }
                if(value.getN() != null){
                    object.put("n", value.getN());
                }
                arr.put(object);
            }
        }
        return o;
    }
}
