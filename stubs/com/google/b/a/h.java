/*
 * Stand-in for the phone number parser as LogInActivity calls it (h is the parser), handing on to
 * libphonenumber.
 */
package com.google.b.a;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class h {
    private static final h INSTANCE = new h();

    public static h a() {
        return INSTANCE;
    }

    /** Parses a number; region is the default region for numbers without a leading +. */
    public j.a_2 a(String number, String region) throws g {
        try {
            return new j.a_2(PhoneNumberUtil.getInstance().parse(number, region));
        } catch (NumberParseException exception) {
            throw new g(exception.getMessage());
        }
    }
}
