package com.welrotor.android.voicify.utils;

/**
 * One phone row of a contact: the name it is shown under and the number stored for it.
 */
public class ContactStock {

    private String name;
    private String number;

    public ContactStock(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
