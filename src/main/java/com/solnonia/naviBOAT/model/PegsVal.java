/*
 * Maps the getPegsData reply: an Integer code, a Boolean status and a Message. The Message holds
 * the owner info (name, event id, coordinates) and the pegs and polylines as GeoJSON strings,
 * which callers must parse themselves.
 */
package com.solnonia.naviBOAT.model;

public class PegsVal {
    public Integer code;
    public Boolean status;
    public Message message;

    public Integer getCode() {
        return code;
    }
    public Boolean getStatus() {
        return status;
    }
    public Message getMessage() {
        return message;
    }
        
    public static class Message {
        public PegOwnerInfo peg_owner_info;
        public String pegs_geojson;
        public String polylines_geojson;

        public PegOwnerInfo getPegOwnerInfo() {
            return peg_owner_info;
        }

    }

    public class PegOwnerInfo {
        public String name;
        public String id_event;
        public String general_coordinates;
    }
}
