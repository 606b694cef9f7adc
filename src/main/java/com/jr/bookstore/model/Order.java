/*
 * One order, which also serves as its own line item: an order can hold a list of Order objects for
 * the products bought together. All fields are strings and are returned as stored. The exceptions
 * are the product name, which passes through Tools.transHtmlContent, and isUnder, which is reduced
 * to a boolean.
 */
package com.jr.bookstore.model;

import android.text.TextUtils;

import com.jr.bookstore.pub.Tools;

import java.util.ArrayList;

public class Order {
    private String id;
    private String createBy; // 创建者

    private String orderId; // 订单号相关
    private String orderNumber; // 多部文件购买，有多个订单号，需在前台处理，取其一用作区分多部次
    private String orderSource; // 订单来源：微信小程序、APP
    private String orderDate; // 订单的创建日期
    private String payStatus; // 支付状态：1为已支付，0为未支付

    private String invoiceStatus; // 发票状态

    private String proId; // 部号、产品 ID
    private String proName; // 部名
    private String proPrice; // 部价
    private String proCount; // 购买数量
    private String proImgUrl; // 部图

    private String type; // 部类型

    private String resourceType; // 权限来源
    private String downloadUrl; // 下载地址
    private String priceSum; // 订单的总价
    private String isUnder; // 是否下架

    /**
     * Line items of this order; null until addItem is first called.
     */
    private ArrayList<Order> items;

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getId() {
        return id;
    }

    public CharSequence getProName() {
        return proName == null ? "" : Tools.transHtmlContent(proName);
    }

    public String getProImgUrl() {
        return proImgUrl;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getOrderSource() {
        return orderSource;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public String getProId() {
        return proId;
    }

    public String getProPrice() {
        return proPrice;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getCreateBy() {
        return createBy;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProCount() {
        return proCount;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getPriceSum() {
        return priceSum;
    }

    public String getType() {
        return type;
    }

    public boolean isUnder() {
        // Only "1" counts as taken down.
        return TextUtils.equals(isUnder, "1");
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public ArrayList<Order> getItems() {
        // When the list is null, a new empty list is returned but not stored, so adding to it
        // leaves the order unchanged; addItem is the way to add items.
        return items == null ? new ArrayList<Order>() : items;
    }

    /**
     * Creates the list on first use, so the first call turns a null list into one holding a single
     * item.
     */
    public void addItem(Order item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }
}
