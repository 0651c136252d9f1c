// Stand-in for the manufacturing data app's calendar service (ICalendarService): the days of a work
// centre's production calendar (mpdm_workcentre.calendar), "1" a working day and "0" a rest date of
// the calendar (restentry.restdate).
package kd.bd.mpdm.mservice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarServiceImpl {

    /** {issuccessful, msg, data: [{workdateentry: {"yyyy-MM-dd": "1"|"0"}}]} for the days from..to. */
    public JSONObject getCalendarData(Long workCentreId, String dateType, String calendarType, Long calendarId, Date from, Date to) {
        JSONObject result = new JSONObject();
        Set<String> restDays = restDays(workCentreId);
        if (restDays == null) {
            result.put("issuccessful", false);
            result.put("msg", "工作中心未设置生产日历。");
            return result;
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject workDates = new JSONObject();
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        for (String d = day.format(from); ; d = day.format(c.getTime())) {
            workDates.put(d, restDays.contains(d) ? "0" : "1");
            if (d.equals(day.format(to)) || c.getTime().after(to)) {
                break;
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        JSONObject data = new JSONObject();
        data.put("workdateentry", workDates);
        JSONArray dataArr = new JSONArray();
        dataArr.add(data);
        result.put("issuccessful", true);
        result.put("data", dataArr);
        return result;
    }

    /** "1" for a working day, "0" for a rest date; null when the work centre has no calendar. */
    public String getWorkDateType(Long workCentreId, String dateType, String calendarType, Long calendarId, Date date) {
        Set<String> restDays = restDays(workCentreId);
        return restDays == null ? null : restDays.contains(new SimpleDateFormat("yyyy-MM-dd").format(date)) ? "0" : "1";
    }

    /** The rest dates of the work centre's calendar; null when it has none. */
    private static Set<String> restDays(Long workCentreId) {
        DynamicObject centre = QueryServiceHelper.queryOne("mpdm_workcentre", "calendar", new QFilter[]{new QFilter("id", "=", workCentreId)});
        if (centre == null || centre.getLong("calendar") == 0) {
            return null;
        }
        Set<String> restDays = new HashSet<>();
        for (DynamicObject rest : QueryServiceHelper.query("mpdm_calendar", "restentry.restdate",
                new QFilter[]{new QFilter("id", "=", centre.getLong("calendar"))})) {
            if (rest.getDate("restentry.restdate") != null) {
                restDays.add(new SimpleDateFormat("yyyy-MM-dd").format(rest.getDate("restentry.restdate")));
            }
        }
        return restDays;
    }
}
