/*
 * Hands out the ids of a batch of new schedule plans, taken from the id service at once.
 */
package kd.mmc.pfcs.common.util;

import kd.bos.db.DB;

public class MpsPlanIDGen {
    private final long[] ids;
    private int next;

    public MpsPlanIDGen(int count) {
        ids = DB.genGlobalLongIds(count);
    }

    /**
     * 下一个计划id
     */
    public long next() {
        return ids[next++];
    }
}
