// Stand-in for the platform's basedata opening parameters: a bill's, for a basedata form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
