package com.galtevex.weyiandroid.libs;

import org.json.JSONObject;

/**
 * One image of a text block, the image counterpart of AudioObject. imageObject holds "FileName",
 * "MimeType" and "ImageData" (Base64 PNG).
 */
public class ImageObject{
    public int deviceVersionId;
    public int ImageId;
    public boolean needUpdate;
    public boolean finishDownload;
    public JSONObject imageObject;
}
