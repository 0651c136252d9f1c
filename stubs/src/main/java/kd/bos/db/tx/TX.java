// Stand-in for the platform's transactions: a new transaction takes a snapshot of the store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
