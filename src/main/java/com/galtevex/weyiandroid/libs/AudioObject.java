/*
 * Plain mutable holder pairing two int ids and three boolean flags with a JSONObject.
 */
package com.galtevex.weyiandroid.libs;

import org.json.JSONObject;

public class AudioObject{
    public int deviceVersionId;
    public int AudioId;
    public boolean needUpdate;
    public boolean responseOrNot;
    public boolean finishDownload;
    public JSONObject audioObject;
}
