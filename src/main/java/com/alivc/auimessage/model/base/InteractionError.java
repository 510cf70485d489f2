/*
 * A messaging failure with a code and message; toString gives, for example,
 * InteractionError{code=E1, msg=timeout}.
 */
package com.alivc.auimessage.model.base;

public class InteractionError {

    public String code;

    public String msg;

    public InteractionError(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "InteractionError{code=" + code + ", msg=" + msg + "}";
    }
}
