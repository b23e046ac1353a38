/*
 * Parses a full store record from one JSON object. Scalar fields are read key by key with logged
 * fallbacks, while the logo, the main thumbnail and the extra photo names become absolute URLs
 * during construction. The photo list is built in order: the thumbnail first, then the extra
 * photos when the morephoto flag is "true". Business hours come from a JSON array nested as a
 * string. Products and single-store branches are filled by separate setter calls after
 * construction, and each setter builds a fresh list from its own JSON array, replacing any earlier
 * one.
 */
package com.ixririx.imerchant.Model;

import android.text.TextUtils;
import android.util.Log;

import com.ixririx.imerchant.Utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full store record parsed from one JSON object. products and singleStores stay null until their
 * setters run; singleStores is not serialized, so a copy read back from a bundle has none.
 * photos and businessHours are always non-null lists after construction.
 */
public class StoreDetails implements Serializable
{
    private static final String LOG_TAG = StoreDetails.class.getSimpleName();
    private static final String LOGO_BASE_URL =
            CommonUtilities.getBaseUrl() + "/uploads/images/store/logo/";
    private static final String IMAGE_BASE_URL =
            CommonUtilities.getBaseUrl() + "/uploads/images/store/";
    private static final String MORE_PHOTO_BASE_URL =
            CommonUtilities.getBaseUrl() + "/uploads/images/store/morephoto/";

    private String storeId;
    private String name;
    private String address;
    private String description;
    private String type;
    private String categoryName;
    private String latitude;
    private String longitude;
    /**
     * Contains only products whose status made them available; see setProducts.
     */
    private ArrayList<Product> products;
    private transient ArrayList<SingleStore> singleStores;
    private String phone;
    private String email;
    private String website;
    private boolean verified;
    private boolean featured;
    /**
     * Set from "morephoto" and used only during construction, to decide whether the "images" text
     * is parsed.
     */
    private boolean hasMorePhotos;
    /**
     * Raw text from "openstatus", not interpreted here.
     */
    private String openStatus;

    public String getLogo() {
        return logo;
    }

    private String logo;
    /**
     * Absolute URLs. Index 0 is the thumbnail when the "thumbnail" key was present; otherwise the
     * list starts with the extra photos.
     */
    private ArrayList<String> photos;

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOpenStatus() {
        return openStatus;
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }

    public String getPhone() {
        return phone;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public String getAddress() {
        return address;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<SingleStore> getSingleStores() {
        return singleStores;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getWebsite() {
        return website;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isVerified() {
        return verified;
    }

    private ArrayList<BusinessHour> businessHours;

    public ArrayList<BusinessHour> getBusinessHours() {
        return businessHours;
    }

    public StoreDetails(JSONObject jsonObject)
    {
        try
        {
            storeId = jsonObject.getString("store_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            storeId = "";
        }

        try
        {
            jsonObject.getString("userid");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            name = jsonObject.getString("name");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            name = "";
        }

        try
        {
            address = jsonObject.getString("address");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            address = "";
        }

        try
        {
            description = jsonObject.getString("description");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            description = "";
        }

        try
        {
            type = jsonObject.getString("type");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            type = "";
        }

        try
        {
            // The key here is "lat", and below it is "long", unlike Store, which reads "latitude"
            // and "longitude".
            latitude = jsonObject.getString("lat");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            latitude = "";
        }

        try
        {
            longitude = jsonObject.getString("long");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            longitude = "";
        }


        try
        {
            jsonObject.getString("sms no");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            // The key contains a space, "phone no"; StoreInformation reads "phone_no" instead.
            phone = jsonObject.getString("phone no");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            phone = "";
        }

        try
        {
            email = jsonObject.getString("email");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            email = "";
        }

        try
        {
            website = jsonObject.getString("website");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            website = "";
        }

        try
        {
            jsonObject.getString("categoery_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            // The category name, as the category lists send it under "category".
            categoryName = jsonObject.getString("category");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            categoryName = "";
        }

        try
        {
            jsonObject.getString("total_review");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            jsonObject.getString("ratting");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            String verifiedStr = jsonObject.getString("is_verified");
            // Only the text "1" sets the flag; "0", "" or "true" leave it false.
            if (verifiedStr.equalsIgnoreCase("1"))
            {
                verified = true;
            }
            else
            {
                verified = false;
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            verified = false;
        }

        try
        {
            String featuredStr = jsonObject.getString("featured");
            if (featuredStr.equalsIgnoreCase("1"))
            {
                featured = true;
            }
            else
            {
                featured = false;
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            featured = false;
        }

        try
        {
            String hasMorePhotosStr = jsonObject.getString("morephoto");
            // Unlike the "1"-style flags, this one expects the word "true", compared ignoring
            // case, so "TRUE" also counts but "1" does not.
            if (hasMorePhotosStr.equalsIgnoreCase("true"))
            {
                hasMorePhotos = true;
            }
            else
            {
                hasMorePhotos = false;
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            hasMorePhotos = false;
        }

        try
        {
            openStatus = jsonObject.getString("openstatus");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            openStatus = "";
        }

        try
        {
            logo = jsonObject.getString("storelogo");
            // Logo names without "http" get the logo folder, so "l.png" becomes LOGO_BASE_URL +
            // "l.png"; a missing key leaves logo as "" with no prefix.
            if (!logo.contains("http"))
            {
                logo = LOGO_BASE_URL + logo;
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            logo = "";
        }

        // Created before any parsing so the list exists even when the thumbnail key is missing and
        // nothing gets added.
        photos = new ArrayList<>();
        try
        {
            String img = jsonObject.getString("thumbnail");
            if (!img.contains("http"))
            {
                img = IMAGE_BASE_URL + img;
            }
            // The thumbnail is added first, so it is the lead photo whenever present; an empty
            // value still adds the bare folder URL.
            photos.add(img);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        if (hasMorePhotos)
        {
            try
            {
                String morePhotosStr = jsonObject.getString("images");
                // The "images" value is a JSON array written as text; an empty string or the
                // literal "null" means there are no extra photos.
                if (!TextUtils.isEmpty(morePhotosStr) && !morePhotosStr.equalsIgnoreCase("null"))
                {
                    // Parsed by stripping brackets and quotes and splitting on commas rather than
                    // with JSONArray, so ["a.jpg","b.jpg"] gives a.jpg and b.jpg.
                    String[] morePhotosArr =
                            morePhotosStr.replace("[", "").replace("]", "")
                                         .replace("\"", "").split(",");
                    for (int i = 0; i < morePhotosArr.length; i++)
                    {
                        String img = morePhotosArr[i];
                        // An empty array text leaves one empty name, which is no photo.
                        if (img.isEmpty())
                        {
                            continue;
                        }
                        // Extra photos use their own morephoto folder, not the thumbnail folder.
                        if (!img.contains("http"))
                        {
                            img = MORE_PHOTO_BASE_URL + img;
                        }
                        photos.add(img);
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, "exception", e);
            }
        }

        // A fresh list, so a missing or unparsable hours value still yields an empty list.
        businessHours = new ArrayList<>();
        try
        {
            String businessHoursStr = jsonObject.getString("businesshours");
            if (!TextUtils.isEmpty(businessHoursStr) && !businessHoursStr.equalsIgnoreCase("null"))
            {
                // The hours arrive as a string holding a JSON array and are parsed a second time
                // here. A malformed string throws before anything is added. If an element is not
                // an object, getJSONObject throws and the loop ends, keeping the hours already
                // added.
                JSONArray businessHoursArr = new JSONArray(businessHoursStr);
                for (int i = 0; i < businessHoursArr.length(); i++)
                {
                    JSONObject businessHourObj = businessHoursArr.getJSONObject(i);
                    businessHours.add(new BusinessHour(businessHourObj));
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }
    }

    /**
     * Replaces singleStores with a new list built from each object in the array, and an empty
     * array gives an empty list. If an element is not a JSON object, the exception ends the loop
     * and leaves only the stores parsed before it. A null array throws NullPointerException from
     * length().
     */
    public void setSingleStores(JSONArray jsonArray)
    {
        singleStores = new ArrayList<>();

        try
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject storeObj = jsonArray.getJSONObject(i);
                SingleStore store = new SingleStore(storeObj);
                singleStores.add(store);
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }
    }

    // Fills the product list from the array, keeping only available products
    public void setProducts(JSONArray jsonArray)
    {
        // A new list on each call, so calling setProducts twice does not accumulate products.
        products = new ArrayList<>();

        try
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject productObj = jsonArray.getJSONObject(i);
                Product product = new Product(productObj);
                // available is true only when the product's isPublished status was "0" (see
                // Product.setPublishedStatus), so products lacking that key are dropped too.
                if (product.isAvailable())
                {
                    products.add(product);
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }
    }
}
