/*
 * Holds four static int fields, not final, each set to a literal value.
 */
package app;

public abstract class AttrRes {

    public static int attr_7f010018 = 2130771992;

    public static int attr_7f010019 = 2130771993;

    public static int attr_7f01001a = 2130771994;

    public static int attr_7f01001b = 2130771995;

}
