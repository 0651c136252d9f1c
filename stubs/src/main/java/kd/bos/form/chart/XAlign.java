// Stand-in for the platform's horizontal alignment of a chart part.
package kd.bos.form.chart;

public enum XAlign {
    left
}
