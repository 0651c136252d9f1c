// Stand-in for the platform's states a bill opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
