/*
 * Holds constants for the server package: a validation code, an upload URL, the endpoint URLs that
 * Server calls, and the JSON field names used in requests and responses.
 */
package com.welrilix.blu_user.server;

public class Config {
    // Validation code
    public static final String VALIDATION_CODE = "VALIDATION_CODE_PLACEHOLDER";
    public static final String FILE_UPLOAD_URL = "http://www.vendor.example/Android/Blu/fileUpload.php";

    /**
     * These are package-private, so only classes in this package, such as Server, can read them;
     * Server appends URL-encoded path segments to each one.
     */
    public static class Urls {
        final static String GET_PAYMENT = "http://www.blu.vendor.example/index.php/Subscriptions/get";
        final static String GET_ACCOUNTS = "http://www.blu.vendor.example/index.php/Subscriptions/getAccounts";
        final static String ADD_ACCOUNT = "http://www.blu.vendor.example/index.php/Subscriptions/addAccount";
    }

    /**
     * Response looks up SUCCESS, MESSAGE, TOTAL_ACCOUNTS and ALLOWABLE_ACCOUNTS by these names, so
     * changing a value changes which field is read from the server's JSON.
     */
    public static class Fields {
        // Payment
        public static final String PAYMENT_SUBSCRIPTION_EXPIRED = "expired";
        public static final String PAYMENT_SUBSCRIPTION_EXPIRY_DATE = "expiry_date";

        public static final String PAYMENT_TYPE = "payment_type";
        public static final String PAYMENT_AMOUNT = "mc_gross";

        // Database
        public static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String SUBSCRIPTION_ID = "subscr_id";
        public static final String ALLOWABLE_ACCOUNTS = "allowable_accounts";

        // Response
        public static final String ACCOUNTS = "accounts";
        public static final String TOTAL_ACCOUNTS = "total_accounts";
        public static final String SUCCESS = "success";
        public static final String ERROR = "error";
        public static final String ERROR_CODE = "error_code";


        public static final String MESSAGE = "message";
    }
}
