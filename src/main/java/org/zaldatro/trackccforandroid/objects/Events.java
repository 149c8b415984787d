/*
 * Scope maps each of its three kinds to a fixed integer and back.
 */
package org.zaldatro.trackccforandroid.objects;

import java.util.HashMap;
import java.util.Map;

public class Events
{
    public enum Scope {
        All(0),
        Student(1),
        SchoolClass(2);

        private final int intValue;
        Scope(int intValue) {
            this.intValue = intValue;

        }

        /**
         * Built once at class load, so fromInteger returns null for any integer other than 0, 1 or
         * 2.
         */
        private static final Map<Integer,Scope> intToEnum = new HashMap<Integer,Scope>();
        static
        {
            for(Scope s : values())
                intToEnum.put(s.toInteger(), s);
        }

        public static Scope fromInteger(int i) {
            return intToEnum.get(i);
        }

        public int toInteger() {
            return intValue;
        }


    }

    // Repeat is defined in EventRegistration rather than here.

}
