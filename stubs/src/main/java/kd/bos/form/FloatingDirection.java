// Stand-in for the platform's directions a drawer form floats in from.
package kd.bos.form;

public enum FloatingDirection {
    TopCenter
}
