// Stand-in for the platform's ways to show a form.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
