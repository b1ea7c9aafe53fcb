package com.dorlero.android.lib.template.domain.entity;

/**
 * Something a user can buy and keep in the download box.
 */
public abstract class Product {

    public abstract String getProductId();
}
