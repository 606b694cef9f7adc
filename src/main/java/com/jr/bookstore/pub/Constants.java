/*
 * Groups fixed values shared across the app: three string-backed enums whose getValue() gives the
 * value sent in requests, plus sign-in platform keys and a list page size.
 */
package com.jr.bookstore.pub;

/**
 * 定义一些常量
 */
public class Constants {

    /**
     * Chooses how book content is requested; DownloadBookService sends DOWNLOAD's value as the
     * request type when it fetches a book's full table of contents.
     */
    public enum ResourceTypeSpec {
        ONLINE("online"),
        DOWNLOAD("download");

        private String value;

        ResourceTypeSpec(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ResourceType {
        BOOK("resource_book"), STANDARD("standard"), IMAGE("resource_picture"), VIDEO("resource_video");

        private String value;

        ResourceType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PayStatus {
        PAID("payment_success");

        private String value;

        PayStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_PARTNER_ID = "";
    public static final int DATA_NUM_PER_PAGE = 20;

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
}
