// Stand-in for the manufacturing data app's calendar helper: a work centre's production calendar
// (mpdm_workcentre.calendar) and working days on it (an mpdm_calendar row lists its rest dates).
package kd.bd.mpdm.common.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarHelper {

    /** The production calendar of a work centre, or 0. */
    public static Long getProductCalendarIdByWorkCenterId(Long workCenterId) {
        DynamicObject centre = QueryServiceHelper.queryOne("mpdm_workcentre", "calendar", new QFilter[]{new QFilter("id", "=", workCenterId)});
        return centre == null ? 0L : centre.getLong("calendar");
    }

    /** The date that lies dayOffset working days from the given one (back when negative), rest dates skipped. */
    public static Date getRecentlyWorkDate(Long workCenterId, String dateType, String calendarType, Long calendarId, Date from, int dayOffset) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Set<String> restDays = new HashSet<>();
        for (DynamicObject rest : QueryServiceHelper.query("mpdm_calendar", "restentry.restdate",
                new QFilter[]{new QFilter("id", "=", calendarId)})) {
            if (rest.getDate("restentry.restdate") != null) {
                restDays.add(day.format(rest.getDate("restentry.restdate")));
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        int step = dayOffset < 0 ? -1 : 1;
        for (int moved = 0; moved < Math.abs(dayOffset); ) {
            c.add(Calendar.DAY_OF_MONTH, step);
            if (!restDays.contains(day.format(c.getTime()))) {
                moved++;
            }
        }
        return c.getTime();
    }
}
