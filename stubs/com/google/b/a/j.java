/*
 * Stand-in for the phone number parser: j.a_2 is a parsed number, handing on to libphonenumber.
 */
package com.google.b.a;

import com.google.i18n.phonenumbers.Phonenumber;

public class j {
    public static class a_2 {
        private final Phonenumber.PhoneNumber number;

        a_2(Phonenumber.PhoneNumber number) {
            this.number = number;
        }

        /** The country calling code. */
        public int a() {
            return number.getCountryCode();
        }

        /** The national number. */
        public long b() {
            return number.getNationalNumber();
        }
    }
}
