package com.solnonia.naviBOAT.model;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

/**
 * Parses the registerUser reply, whose data may be a JSON object or an array; getMessage extracts
 * the message string from either shape.
 */
public class RegisterResponse {
    public Boolean success;
    // either a single message map (the Data shape, as Gson reads it) or a list of message maps
    public Object data;

    public Boolean isSuccess() {
        return success;
    }
    /**
     * Gson fills an Object field with a LinkedTreeMap for a JSON object and with a List for an
     * array. Only the first element of a list is read, and an empty list or a non-map element
     * falls into the catch and yields null.
     */
    public String getMessage() {
        if(data instanceof LinkedTreeMap){
            return (String)((LinkedTreeMap) data).get("message");
        }
        else if(data instanceof List)
            try {
                return (String)((LinkedTreeMap)((List) data).get(0)).get("message");
            } catch (Exception e) {
                return null;
            }
        return null;
    }

    public class Data {
        public String code;
        public String message;

        public Boolean getSuccess() {
            return isSuccess();
        }
        public String getCode() {
            return code;
        }
        public String getMessage() {
            return message;
        }
    }
}
