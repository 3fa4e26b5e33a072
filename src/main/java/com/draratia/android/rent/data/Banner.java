/*
 * Holds one banner entry parsed from a JSON response and carries it between Android components as
 * a Parcelable. decode reads the top-level "data" array and appends one Banner per element to the
 * caller's list. writeToParcel and the private Parcel constructor move the same eight fields in
 * one fixed order, so each Banner survives being passed through an Intent or Bundle.
 */
package com.draratia.android.rent.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner implements Parcelable {
    /**
     * Key of the top-level array that decode walks; the name, package, verbose name, image,
     * download, description and display keys below are read from each element of that array.
     */
    public final static String JSON_DATA = "data";

    public final static String JSON_NAME = "name";
    public final static String JSON_PACKAGE = "package";
    public final static String JSON_VERBOSE_NAME = "verbose_name";
    public final static String JSON_IMAGE_URL = "image_url";
    public final static String JSON_DOWNLOAD_URL = "download_url";
    public final static String JSON_DESCRIPTION = "description";
    public final static String JSON_ACTION = "action";
    public final static String JSON_ACTION_URL = "action_url";
    public final static String JSON_DISPLAY = "display";

    public static String ACTION_DOWNLOAD = "download";
    public static String ACTION_API = "api";
    public static String ACTION_API_LIST = "api_list";

    public String packageName;
    public String name;
    public String verboseName;
    public String imageUrl;
    public String downloadUrl;
    public String description;
    public String display;
    /**
     * Starts at -1 and decode never assigns it, so parsed banners keep -1; it is the only field
     * carried through a Parcel as an int rather than a string.
     */
    public int resourceId = -1;

    public Banner() {
        // do nothing
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the private Parcel constructor exactly,
     * because Parcel values are read back by position; a new field has to be added at the same
     * place in both methods.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeString(name);
        out.writeString(verboseName);
        out.writeString(imageUrl);
        out.writeString(downloadUrl);
        out.writeString(description);
        out.writeString(display);
        out.writeInt(resourceId);
    }

    /**
     * Required by the Parcelable contract so Android can rebuild single Banner instances and
     * Banner arrays from a Parcel.
     */
    public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    private Banner(Parcel in) {
        packageName = in.readString();
        name = in.readString();
        verboseName = in.readString();
        imageUrl = in.readString();
        downloadUrl = in.readString();
        description = in.readString();
        display = in.readString();
        resourceId = in.readInt();
    }

    /**
     * Appends to data rather than replacing its contents, so entries already in the list are kept.
     * Returns false when the text is not a JSON object, has no "data" array, or an element is not
     * an object; any items parsed before the failing element stay in the list.
     */
    public static boolean decode(String jsonStr, List<Banner> data) throws Exception {
        boolean success = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObj.getJSONArray(JSON_DATA);
            int length = jsonArray.length();

            for (int i = 0; i < length; ++i) {
                jsonObj = jsonArray.getJSONObject(i);
                Banner item = new Banner();
                // org.json's isNull is true both for a missing key and for an explicit JSON null,
                // so either case leaves the field null; non-string values are turned into their
                // string form by getString.
                if (!jsonObj.isNull(JSON_NAME)) {
                    item.name = jsonObj.getString(JSON_NAME);
                }
                if (!jsonObj.isNull(JSON_PACKAGE)) {
                    item.packageName = jsonObj.getString(JSON_PACKAGE);
                }
                if (!jsonObj.isNull(JSON_VERBOSE_NAME)) {
                    item.verboseName = jsonObj.getString(JSON_VERBOSE_NAME);
                }
                if (!jsonObj.isNull(JSON_IMAGE_URL)) {
                    item.imageUrl = jsonObj.getString(JSON_IMAGE_URL);
                }
                if (!jsonObj.isNull(JSON_DOWNLOAD_URL)) {
                    item.downloadUrl = jsonObj.getString(JSON_DOWNLOAD_URL);
                }
                if (!jsonObj.isNull(JSON_DESCRIPTION)) {
                    item.description = jsonObj.getString(JSON_DESCRIPTION);
                }
                if (!jsonObj.isNull(JSON_DISPLAY)) {
                    item.display = jsonObj.getString(JSON_DISPLAY);
                }

                data.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

}
