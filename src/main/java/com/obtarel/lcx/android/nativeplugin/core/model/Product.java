package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.math.BigDecimal;

/**
 * A product on sale. ProductDetail holds the store's own JSON of the product, which purchase
 * hands back to the store.
 */
public class Product {
    private String ProductId;
    private String Title;
    private BigDecimal Price;
    private String CurrencyCode;
    private String LocalizedPrice;
    private String Description;
    private String ProductDetail;

    public Product(String productId, String title, BigDecimal price, String currencyCode, String localizedPrice, String description, String productDetail) {
        ProductId = productId;
        Title = title;
        Price = price;
        CurrencyCode = currencyCode;
        LocalizedPrice = localizedPrice;
        Description = description;
        ProductDetail = productDetail;
    }

    public String getProductDetail() {
        return ProductDetail;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
