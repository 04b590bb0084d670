/*
 * Holds only constants: names for analytics events and their parameter keys, plus fixed lists of
 * the labels some of those parameters can take. There is no logic here.
 */
package com.welberex.utils;

public abstract class FlurryAnalyticsHelper {

    public static final String ApiKey = "YOUR_FLURRY_API_KEY";

    /**
     * AppViewEvent is built from this prefix, which gives "App info".
     */
    public static final String App = "App";

    public static final String AppViewEvent = App + " info";
    public static final String AppDownloadingStartEvent = "Downloading started";
    public static final String AppDownloadingStopEvent = "Downloading stoped";
    public static final String AppPaymentCanceled = "App payment canceled";
    public static final String AppPaymentFailed = "App payment failed";
    public static final String AppPaymentPending = "App payment pending";
    public static final String AppPaymentSuccess = "App payment success";
    public static final String AppPlayEvent = "Start app";
    public static final String AppBuyEvent = "Buy app";
    public static final String AppShareEvent = "App share";
    public static final String AppUninstallEvent = "Uninstall app";
    public static final String AppViewScreenshots = "App view screenshots";

    /**
     * Declared with the TabEvent_TAB key and the label list below it. The sorting constants follow
     * the same key-and-labels layout for category, type and subtype.
     */
    public static final String TabEvent = "Market view tabs";
    public static final String TabEvent_TAB = "Tab";
    /**
     * Three tab labels, kept in this order.
     */
    public static final String[] TabEvent_TABMas = {"Available", "Installed", "Browse"};

    
    public static final String SortingEvent = "Sorting Games";
    public static final String SortingEvent_Category = "Category";
    /**
     * Five category labels, starting with "All games".
     */
    public static final String[] SortingEvent_CategoryMas = {"All games", "Arcade and Action", "Logic and Puzzle", "Casual",
            "HOG"};
    public static final String SortingEvent_Type = "Type";
    /**
     * Eight sorting type labels, starting with "No Sorting".
     */
    public static final String[] SortingEvent_TypeMas = {"No Sorting", "Just In", "Hot", "Hottest hits", "Specials",
            "Free", "Paid", "User Defined"};
    public static final String SortingEvent_Subtype = "Subtype";
    /**
     * Six audience subtype labels.
     */
    public static final String[] SortingEvent_SubtypeMas = {"Popular with men", "Popular with women", "Great for kids",
            "Popular with twentysomethings", "Popular with thirtysomethings", "Popular with people older than 40"};
}
