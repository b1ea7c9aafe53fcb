/*
 * Lets greenDAO keep a Boolean property in a text column as "1" or "0".
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores a Boolean as "1" (true) or "0" (false); null stays null.
 */
public class ZeroOrOneConverter implements PropertyConverter<Boolean, String> {

    @Override
    public Boolean convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // Any stored text other than "1", such as "0" or "true", reads back as false.
        return databaseValue.equals("1");
    }

    @Override
    public String convertToDatabaseValue(Boolean entityProperty) {
        if (entityProperty == null) {
            return null;
        }
        return entityProperty ? "1" : "0";
    }
}
