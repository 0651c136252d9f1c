// Stand-in for the platform's vertical alignment of a chart part.
package kd.bos.form.chart;

public enum YAlign {
    bottom
}
