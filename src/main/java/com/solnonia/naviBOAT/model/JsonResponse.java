package com.solnonia.naviBOAT.model;

/**
 * Reply of checkValidateToken and sendReport, e.g. {"data": {"status": 200}}. Field names match
 * the JSON keys.
 */
public class JsonResponse {
    public Data data;

    public Data getData() {
        return data;
    }

    public class Data {
        public Integer status;

        public Integer getStatus() {
            return status;
        }
    }
}
