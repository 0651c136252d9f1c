// Stand-in for the platform's multi-language text, as code reads it: the current language's text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
