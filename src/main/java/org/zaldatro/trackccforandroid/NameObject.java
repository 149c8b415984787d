/*
 * Plain value holder pairing a NameType with a display name, an image resource id and a checked
 * flag that setChecked or toggle change. NameType gives each kind a fixed integer code, and
 * fromInteger maps a stored code back to its constant.
 */
package org.zaldatro.trackccforandroid;

import java.util.HashMap;
import java.util.Map;

public class NameObject {
    public NameObject(NameType type, String name) {
        this.type = type;
        this.name = name;
        // 0 stands for no image, since Android never assigns resource id 0.
        this.imageResource = 0;
    }

    public enum NameType {
        SchoolTerm(0),
        Grade(1),
        Gender(2),
        AdminScope(3),
        SchoolClass(4),
        Teacher(5);

        /*
         * Maps each integer value to its enum constant.
         */
        private static final Map<Integer,NameType> intToEnum = new HashMap<Integer, NameType>();
        static { // Initialize map from integer value to enum constant
            // Filled once when the enum class loads, so fromInteger finds every constant; a code
            // shared by two constants would keep only the later one.
            for (NameType result : values())
                intToEnum.put(result.toInteger(), result);
        }

        // Returns NameType instance associated with int, or null if not present in map
        public static NameType fromInteger(int type) {
            // Codes outside 0 to 5, such as 6 or -1, give null.
            return intToEnum.get(type);
        }

        private final int intValue;
        NameType(int type) {
            this.intValue = type;
        }

        public int toInteger() {
            return intValue;
        }
    }

    private NameType type;
    private String name;
    private int imageResource;
    private boolean checked;

    public NameType getType() {
        return type;
    }

    public void setType(NameType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggle() {
        this.checked = !this.checked;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }
}
