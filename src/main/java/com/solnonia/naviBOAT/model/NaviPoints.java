/*
 * Gson model for one navipoint collection as returned by listNavipoints and editNavipoints. It
 * holds the name, post ID, GeoJSON text, collection id, parent collection id and post status. The
 * static nested Response models the createNavipoints reply: a success flag plus a Data carrying a
 * message and the new id.
 */
package com.solnonia.naviBOAT.model;

public class NaviPoints  {

    public String navipoint_collection_name;
    public Integer ID;

    public String navipoint_geojson;

    public String navipoint_collection_id;

    public String post_status;

    public String navipoint_parent_collection_id;


    public String getCollectionName() {
        return navipoint_collection_name;
    }
    public Integer getPostId() {
        return ID;
    }
    public String getStatus() {
        return post_status;
    }

    public String getCollectionParentId() {
        return navipoint_parent_collection_id;
    }

    public String getCollectionId() {
        return navipoint_collection_id;
    }
    public String getGeoJson() {
        return navipoint_geojson;
    }

    public class NaviPointsCreate {
    }
    public static class Response {

        public Boolean success;
        public Data data;

        public Data getData(){
            return data;
        }
        /**
         * Returns the Boolean field itself, so it is null when success is absent, and unboxing it
         * then throws.
         */
        public Boolean isSuccess() {
            return success;
        }


        public class Data {
            public String message;
            public Integer id;

            public String getMessage(){
                return message;
            }

        }
    }



}
