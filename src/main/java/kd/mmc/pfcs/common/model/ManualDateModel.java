/*
 * One day of a scheduling window, as the manual scheduling trees and columns show it: the day as
 * text (yy/M/d) and the day with its weekday.
 */
package kd.mmc.pfcs.common.model;

public class ManualDateModel {
    private final String dateStr;
    private final String dateOfWeekStr;

    public ManualDateModel(String dateStr, String dateOfWeekStr) {
        this.dateStr = dateStr;
        this.dateOfWeekStr = dateOfWeekStr;
    }

    public String getDateStr() {
        return dateStr;
    }

    public String getDateOfWeekStr() {
        return dateOfWeekStr;
    }
}
