/*
 * The lock of the schedule workbench: one user may have one workbench open per production org. The
 * page that holds the (user, org) lock is kept in the app cache of pfcs; taking and releasing it
 * run under one mutex, so two pages never take the same lock.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.IFormView;

public class ScheduleBenchLockUtils {

    private static final String APP_ID = "pfcs";

    private static final Object MUTEX = new Object();

    /**
     * 页面锁定用户在该组织的排产工作台
     */
    public static void lock(IFormView view, long userId, long orgId) {
        synchronized (MUTEX) {
            String lockKey = getLockKey(userId, orgId);
            String holder = AppCache.get(APP_ID).get(lockKey, String.class);
            if (holder == null || holder.equals(view.getPageId())) {
                AppCache.get(APP_ID).put(lockKey, view.getPageId());
            }
        }
    }

    /**
     * 页面释放其持有的锁，其他页面的锁不动
     */
    public static void unLock(String pageId, long userId, long orgId) {
        synchronized (MUTEX) {
            String lockKey = getLockKey(userId, orgId);
            if (pageId != null && pageId.equals(AppCache.get(APP_ID).get(lockKey, String.class))) {
                AppCache.get(APP_ID).remove(lockKey);
            }
        }
    }

    /**
     * 用户在该组织是否已打开排产工作台
     */
    public static boolean judgeIsLock(long userId, long orgId) {
        synchronized (MUTEX) {
            return AppCache.get(APP_ID).get(getLockKey(userId, orgId), String.class) != null;
        }
    }

    private static String getLockKey(long userId, long orgId) {
        return "schedulebench_lock_" + userId + "_" + orgId;
    }
}
