/*
 * Maps replies from the users.php calls: a Boolean status, an Integer code and a Message with user
 * info, subscription days and subscription info.
 */
package com.solnonia.naviBOAT.model;

    public class SubscriptionUsers {



    public Boolean status;

    public Message message;

    public Integer code;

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
        public UserInfo user_info;
        public String subscription_days;
        public SubscriptionInfo subscription_info;


        public UserInfo getUserInfo() {
            return user_info;
        }


        public String getSubscriptionDays() {
            return subscription_days;
        }


        public SubscriptionInfo getSubscriptionInfo() {
            return subscription_info;
        }


    }
    /**
     * Every field here is a String, including is_trial and active, so callers compare text; Gson
     * turns JSON numbers into these strings.
     */
    public class UserInfo {

        public String id_device;

        public String email;

        public String is_trial;

        public String expired_date;

        public String date_created;

        public String type_device;

        public String active;

        public String id_nav_device;

    }
    public class SubscriptionInfo{
        public String expired_date;

        public String is_trial;

        /**
         * The only numeric field in the model; a missing key leaves it null.
         */
        public Integer days_left;

    }
}
