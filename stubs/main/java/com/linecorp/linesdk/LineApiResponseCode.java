// Part of a plain sign-in stand-in for the LINE SDK: how a login ended.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
