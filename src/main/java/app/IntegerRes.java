/*
 * Groups static int fields that other code reads by name; all but the last are literals, and
 * notificationIcon takes its drawable id from the generated R class when IntegerRes is first
 * loaded. None of them is final, so a write anywhere changes the value every reader sees.
 */
package app;

import com.pelveto.app.R;

public abstract class IntegerRes {

    public static int integer_7f060056 = 2131099734;

    public static int integer_7f060057 = 2131099735;

    public static int integer_7f060058 = 2131099736;

    public static int integer_7f060059 = 2131099737;

    public static int integer_7f06005a = 2131099738;

    public static int integer_7f06006b = 2131099755;

    public static int integer_7f06006c = 2131099756;

    public static int integer_7f060078 = 2131099768;

    public static int integer_7f0600bd = 2131099837;

    public static int integer_7f0600be = 2131099838;

    public static int integer_7f0600e8 = 2131099880;

    public static int integer_7f0600f0 = 2131099888;

    public static int integer_7f0600f1 = 2131099889;

    public static int integer_7f0600f2 = 2131099890;

    public static int integer_7f0600f8 = 2131099896;

    public static int integer_7f060109 = 2131099913;

    public static int integer_7f06010c = 2131099916;

    public static int integer_7f06010d = 2131099917;

    public static int integer_7f06010e = 2131099918;

    /**
     * Unlike the literals above, this value follows the R class of the build, so it stays correct
     * if the resource table changes.
     */
    public static int notificationIcon = R.drawable.notification_icon;

}
