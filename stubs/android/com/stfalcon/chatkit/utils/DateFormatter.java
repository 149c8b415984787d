// Stand-in for chatkit's DateFormatter (library not served): formats the date headers of the message list.
package com.stfalcon.chatkit.utils;

import java.util.Date;

public class DateFormatter {
    public interface Formatter {
        String format(Date date);
    }
}
