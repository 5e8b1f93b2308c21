// Stand-in for the Renren Connect SDK's exception type; see README.
package com.meltavex.api.connect.android.exception;

public class RenrenException extends Exception {

    public RenrenException(int errorCode, String errorMessage, String orgResponse) {
        super(errorMessage);
    }
}
