// Stand-in for the Renren Connect SDK's request-parameter base class; see README.
package com.meltavex.api.connect.android.common;

import android.os.Bundle;

import com.meltavex.api.connect.android.exception.RenrenException;

public abstract class RequestParam {

    public abstract Bundle getParams() throws RenrenException;
}
