// Stand-in for the org.json copy bundled in the weibo4android SDK: the platform org.json under its name.
package weibo4android.org.json;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {

    public JSONObject(String json) throws JSONException {
        super(json);
    }
}
