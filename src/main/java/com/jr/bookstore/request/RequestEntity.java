/*
 * Builds the parameter object whose encrypted text can serve as the input form field of the
 * request interfaces: callers fill a Builder, call build, then call toEncodedString. That method
 * turns the fields into JSON with Gson, encrypts the JSON through AESOperator and URL-encodes the
 * result as UTF-8. Gson reads the private fields by reflection, so each field name is the JSON key
 * the server sees, and renaming a field changes the wire format. Fields left null are dropped from
 * the JSON, while the int fields pageIndex and pageSize always appear.
 */
package com.jr.bookstore.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jr.bookstore.util.AESOperator;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Every field is final and set only by the private constructor from a Builder. No Java code here
 * reads the fields back; they exist to be serialized by Gson.
 */
public class RequestEntity {
    //数据搜索，分页查询相关标签
    private final int pageIndex;
    /**
     * pageIndex and pageSize are primitive ints, so Gson always writes them, and the Builder
     * defaults both to 1. For example, a search built with only setKeyword still sends pageIndex 1
     * and pageSize 1.
     */
    private final int pageSize;
    private final String isDiscount;
    private final String newBook;
    private final String isPeriodical;
    private final String typeId;
    private final String specialTypeId;
    private final String proId;
    private final String bookId;
    private final String chapterId;
    private final String id;
    private final String programa;
    private final String keyword;

    //登录，注册相关标签
    private final String phoneNumber;
    private final String smsCheckCode;
    /**
     * password, pwd, newPwd and oldPwd are separate JSON keys. The builder never copies one into
     * another, so only the keys that were set are sent.
     */
    private final String password;
    private final String account;
    private final String pwd;
    private final String ip;
    private final String email;
    private final String userName;
    private final String companyName;
    private final String remark;
    private final String userId;
    private final String newPwd;
    private final String token;
    private final String nickName;
    private final String sex;

    //上传头像相关标签
    private final String extName;
    /**
     * Gson writes a byte array as a JSON array of numbers, so bytes 0x01 and 0xFF become [1,-1].
     * An image therefore grows to several characters per byte before encryption.
     */
    private final byte[] imgData;

    //购物车相关标签
    private final String resourceId;
    private final String proCount;
    private final String proPrice;
    private final String source;
    private final String resourceType;
    private final String resourceTypeSpec;
    private final String resourceTypeId;
    /**
     * This list is serialized as an array of objects. For example, addCarId("7") then
     * addCarId("9") gives "carIds":[{"id":"7"},{"id":"9"}], and a null list leaves the key out.
     */
    private final ArrayList<SubEntity> carIds;

    //订单相关标签
    private final String payType;
    private final String priceSum;
    private final String orderId;
    private final String payStatus;

    //地理位置标签
    private final String key;
    private final String longitude;
    private final String latitude;

    //第三方登录标签
    private final String type;
    private final String openid;
    private final String accessToken;

    //更新地址相关标签
    private final String isRecommend;

    //绑定书籍相关标签
    private final String orderNumber;

    //修改密码相关标签
    private final String oldPwd;

    //阅读的时候的特殊传值
    private final String sectionId;
    private final String thesisId;
    private final String itemId;

    //发票相关标签
    private final String invoiceStatus;
    private final String invoiceType;
    private final String taxNumber;
    /**
     * phone is a different JSON key from phoneNumber; setting one does not fill the other.
     */
    private final String phone;
    private final String address;

    //古籍
    private final String cnBookTypeId;
    private final String introduce;

    /**
     * The constructor is private, so instances come only from Builder.build. It copies each
     * builder field by reference, so the imgData array and carIds list are shared with the
     * builder, not copied.
     */
    private RequestEntity(Builder builder) {
        pageIndex = builder.pageIndex;
        pageSize = builder.pageSize;
        isDiscount = builder.isDiscount;
        newBook = builder.newBook;
        isPeriodical = builder.isPeriodical;
        typeId = builder.typeId;
        specialTypeId = builder.specialTypeId;
        proId = builder.proId;
        bookId = builder.bookId;
        chapterId = builder.chapterId;
        id = builder.id;
        programa = builder.programa;
        keyword = builder.keyword;
        phoneNumber = builder.phoneNumber;
        smsCheckCode = builder.smsCheckCode;
        password = builder.password;
        account = builder.account;
        pwd = builder.pwd;
        ip = builder.ip;
        email = builder.email;
        userName = builder.userName;
        companyName = builder.companyName;
        remark = builder.remark;
        userId = builder.userId;
        newPwd = builder.newPwd;
        token = builder.token;
        nickName = builder.nickName;
        sex = builder.sex;
        extName = builder.extName;
        imgData = builder.imgData;
        resourceId = builder.resourceId;
        proCount = builder.proCount;
        proPrice = builder.proPrice;
        source = builder.source;
        resourceType = builder.resourceType;
        resourceTypeSpec = builder.resourceTypeSpec;
        resourceTypeId = builder.resourceTypeId;
        carIds = builder.carIds;
        payType = builder.payType;
        priceSum = builder.priceSum;
        orderId = builder.orderId;
        payStatus = builder.payStatus;
        key = builder.key;
        longitude = builder.longitude;
        latitude = builder.latitude;
        type = builder.type;
        openid = builder.openid;
        accessToken = builder.accessToken;
        isRecommend = builder.isRecommend;
        orderNumber = builder.orderNumber;
        oldPwd = builder.oldPwd;
        sectionId = builder.sectionId;
        thesisId = builder.thesisId;
        itemId = builder.itemId;
        invoiceStatus = builder.invoiceStatus;
        invoiceType = builder.invoiceType;
        taxNumber = builder.taxNumber;
        phone = builder.phone;
        address = builder.address;
        cnBookTypeId = builder.cnBookTypeId;
        introduce = builder.introduce;
    }

    /**
     * Produces the transmitted string in three steps: JSON, then encryption, then URL encoding.
     * Any exception is printed and swallowed, so the method returns whatever encodedString held at
     * the failure: empty if encryption threw, or the encrypted but unencoded text if only the URL
     * step threw.
     */
    public String toEncodedString() {
        String paramsString;
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Gson's default settings omit null fields, so a request built with only setBookId("5")
        // serializes to pageIndex 1, pageSize 1 and bookId "5". setBookId("") would instead send
        // "bookId":"".
        paramsString = gson.toJson(this);
        String encodedString = "";
        try {
            encodedString = AESOperator.getInstance().encrypt(paramsString);
            // Encoding must come after encryption, because encoding the JSON first would leave the
            // cipher text raw. URLEncoder escapes everything except letters, digits and .-*_ and
            // turns spaces into +, so a +, / or = in the cipher text becomes %2B, %2F or %3D.
            encodedString = URLEncoder.encode(encodedString, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedString;
    }

    /**
     * Collects values through chained setters that each return this. A setter called twice keeps
     * the last value, passing null removes the key from the JSON, and passing an empty string
     * sends the key with an empty value. One builder can build several entities, each from its
     * values at that moment.
     */
    public static final class Builder {
        //数据搜索，分页查询相关标签
        private int pageIndex = 1;
        /**
         * Both paging values default to 1 and are sent even when a call does not page.
         */
        private int pageSize = 1;
        private String isDiscount;
        private String newBook;
        private String isPeriodical;
        private String typeId;
        private String specialTypeId;
        private String proId;
        private String bookId;
        private String chapterId;
        private String id;
        private String programa;
        private String keyword;

        //登录，注册相关标签
        private String phoneNumber;
        private String smsCheckCode;
        private String password;
        private String account;
        private String pwd;
        private String ip;
        private String email;
        private String userName;
        private String companyName;
        private String remark;
        private String userId;
        private String newPwd;
        private String token;
        private String nickName;
        private String sex;

        //上传头像相关标签
        private String extName;
        private byte[] imgData;

        //商品、购物车相关标签
        private String resourceId;
        private String proCount;
        private String proPrice;
        private String source;
        private String resourceType;
        private String resourceTypeSpec;
        private String resourceTypeId;
        /**
         * Stays null until setCarIds or the first addCarId, so a builder that never touches it
         * sends no carIds key.
         */
        private ArrayList<SubEntity> carIds;

        //订单相关标签
        private String payType;
        private String priceSum;
        private String orderId;
        private String payStatus;

        //地理位置标签
        private String key;
        private String longitude;
        private String latitude;

        //第三方登录标签
        private String type;
        private String openid;
        private String accessToken;

        //更新地址标签
        private String isRecommend;

        //绑定书籍相关标签
        private String orderNumber;

        //修改密码相关标签
        private String oldPwd;

        //阅读相关
        private String sectionId;
        private String thesisId;
        private String itemId;

        //发票
        private String invoiceStatus;
        private String invoiceType;
        private String taxNumber;
        private String phone;
        private String address;

        //古籍
        private String cnBookTypeId;
        private String introduce;

        /**
         * There is no range check: zero or negative values go into the JSON as given.
         */
        public Builder setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
            return this;
        }

        /**
         * As with setPageIndex, the value is not validated; a value of 0 is sent as 0.
         */
        public Builder setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder setIsDiscount(String isDiscount) {
            this.isDiscount = isDiscount;
            return this;
        }

        public Builder setNewBook(String newBook) {
            this.newBook = newBook;
            return this;
        }

        public Builder setIsPeriodical(String isPeriodical) {
            this.isPeriodical = isPeriodical;
            return this;
        }

        public Builder setTypeId(String typeId) {
            this.typeId = typeId;
            return this;
        }

        public Builder setSpecialTypeId(String specialTypeId) {
            this.specialTypeId = specialTypeId;
            return this;
        }

        public Builder setProId(String proId) {
            this.proId = proId;
            return this;
        }

        public Builder setBookId(String bookId) {
            this.bookId = bookId;
            return this;
        }

        public Builder setChapterId(String chapterId) {
            this.chapterId = chapterId;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setPrograma(String programa) {
            this.programa = programa;
            return this;
        }

        public Builder setKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setSmsCheckCode(String smsCheckCode) {
            this.smsCheckCode = smsCheckCode;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setAccount(String account) {
            this.account = account;
            return this;
        }

        public Builder setPwd(String pwd) {
            this.pwd = pwd;
            return this;
        }

        public Builder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setCompanyName(String companyName) {
            this.companyName = companyName;
            return this;
        }

        public Builder setRemark(String remark) {
            this.remark = remark;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setNewPwd(String newPwd) {
            this.newPwd = newPwd;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setNickName(String nickName) {
            this.nickName = nickName;
            return this;
        }

        public Builder setSex(String sex) {
            this.sex = sex;
            return this;
        }

        /**
         * Keeps the caller's array, not a copy, so changing its bytes before toEncodedString
         * changes what is sent.
         */
        public Builder setImgData(byte[] imgData) {
            this.imgData = imgData;
            return this;
        }

        public Builder setExtName(String extName) {
            this.extName = extName;
            return this;
        }

        public Builder setResourceId(String resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public Builder setProCount(String proCount) {
            this.proCount = proCount;
            return this;
        }

        public Builder setProPrice(String proPrice) {
            this.proPrice = proPrice;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setResourceType(String resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder setResourceTypeSpec(String resourceTypeSpec) {
            this.resourceTypeSpec = resourceTypeSpec;
            return this;
        }

        public Builder setResourceTypeId(String resourceTypeId) {
            this.resourceTypeId = resourceTypeId;
            return this;
        }

        /**
         * Stores the caller's list itself, so later addCarId calls append into that same list.
         * Passing null discards it, and the next addCarId starts a fresh list.
         */
        public Builder setCarIds(ArrayList<SubEntity> carIds) {
            this.carIds = carIds;
            return this;
        }

        public Builder setPayType(String payType) {
            this.payType = payType;
            return this;
        }

        public Builder setPriceSum(String priceSum) {
            this.priceSum = priceSum;
            return this;
        }

        public Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setPayStatus(String payStatus) {
            this.payStatus = payStatus;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setLongitude(String longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setLatitude(String latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setOpenid(String openid) {
            this.openid = openid;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setIsRecommend(String isRecommend) {
            this.isRecommend = isRecommend;
            return this;
        }

        public Builder setOrderNumber(String orderNumber) {
            this.orderNumber = orderNumber;
            return this;
        }

        public Builder setOldPwd(String oldPwd) {
            this.oldPwd = oldPwd;
            return this;
        }

        public Builder setSectionId(String sectionId) {
            this.sectionId = sectionId;
            return this;
        }

        public Builder setThesisId(String thesisId) {
            this.thesisId = thesisId;
            return this;
        }

        public Builder setItemId(String itemId) {
            this.itemId = itemId;
            return this;
        }

        public Builder setInvoiceStatus(String invoiceStatus) {
            this.invoiceStatus = invoiceStatus;
            return this;
        }

        public Builder setInvoiceType(String invoiceType) {
            this.invoiceType = invoiceType;
            return this;
        }

        public Builder setTaxNumber(String taxNumber) {
            this.taxNumber = taxNumber;
            return this;
        }

        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setCnBookTypeId(String cnBookTypeId) {
            this.cnBookTypeId = cnBookTypeId;
            return this;
        }

        public Builder setIntroduce(String introduce) {
            this.introduce = introduce;
            return this;
        }

        /**
         * Creates the list on first use, then appends one SubEntity holding the id. Duplicates are
         * kept, and a null id gives an empty {} entry because Gson drops the null. For example,
         * addCarId("3") twice sends [{"id":"3"},{"id":"3"}].
         */
        public Builder addCarId(String id) {
            if (carIds == null) {
                carIds = new ArrayList<>();
            }
            SubEntity subEntity = new SubEntity();
            subEntity.id = id;
            carIds.add(subEntity);
            return this;
        }

        /**
         * Each call makes a new entity from the current values. The carIds list and imgData array
         * are shared, so an addCarId on this builder after build also changes an already-built
         * entity if the list existed at build time.
         */
        public RequestEntity build() {
            return new RequestEntity(this);
        }
    }

    /**
     * Gives each cart id its own JSON object with the key id. Its field is private, but addCarId
     * sets it directly, which Java allows inside the enclosing class.
     */
    public static final class SubEntity {
        private String id;
    }
}
