// Stand-in for the platform's object helpers.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {

    /** null or an empty collection. */
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof Collection && ((Collection<?>) o).isEmpty();
    }
}
