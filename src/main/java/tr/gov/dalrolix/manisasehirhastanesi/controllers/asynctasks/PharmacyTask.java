/*
 * Looks up pharmacies over plain HTTP, either by city and district ids or by coordinates. Each
 * constructor builds the full query URL once, and doInBackground only sends it. isNobetci chooses
 * between two command sets: the extended commands with an exType of
 * EPharmacyCategory.PHARMACYONDUTY, or the plain commands with a category of
 * EPharmacyCategory.ECZANE. The reply is parsed into a PharmacyResult.
 */
package tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.ResultCallback;
import results.PharmacyResult;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.EPharmacyCategory;

public class PharmacyTask extends BaseTask<PharmacyResult, String> {

    private final String url;

    /**
     * Lookup by ids: cityId and districtId are URI-encoded, so a space becomes %20 and '&' becomes
     * %26 and neither can split the query string.
     */
    public PharmacyTask(Context context,
                        final String url,
                        final ResultCallback<PharmacyResult> callback,
                        final String cityId,
                        final String districtId,
                        final boolean isNobetci) {
        super(context, callback);

        StringBuilder builder = new StringBuilder();
        builder.append(getContext().getString(R.string.locationbox_services));
        builder.append(url);
        builder.append(getContext().getString(R.string.locationbox_parameter_typeParameter));
        builder.append(getContext().getString(R.string.locationbox_parameter_IlIdParameter));
        builder.append(Uri.encode(cityId));
        builder.append(getContext().getString(R.string.locationbox_parameter_IlceIdParameter));
        builder.append(Uri.encode(districtId));
        builder.append(getContext().getString(R.string.locationbox_parameter_cmdParameter));
        // When true, the tail is the PoiListEx command, the exType parameter and PHARMACYONDUTY in
        // its string form. Otherwise it is the PoiList command, the category parameter and ECZANE.
        if (isNobetci) {
            builder.append(getContext().getString(R.string.locationbox_command_PoiListEx));
            builder.append(getContext().getString(R.string.locationbox_parameter_exTypeParameter));
            builder.append(EPharmacyCategory.PHARMACYONDUTY);

        } else {
            builder.append(getContext().getString(R.string.locationbox_command_PoiList));
            builder.append(getContext().getString(R.string.locationbox_parameter_categoryParameter));
            builder.append(EPharmacyCategory.ECZANE);
        }

        this.url = builder.toString();
    }

    /**
     * Lookup by coordinates: the doubles are appended with Java's default formatting, which always
     * uses '.' as the decimal separator whatever the device locale. For example, 1.5 is written as
     * "1.5".
     */
    public PharmacyTask(Context context,
                        final String url,
                        final ResultCallback<PharmacyResult> callback,
                        final double latitude,
                        final double longitude,
                        final boolean isNobetci) {
        super(context, callback);

        StringBuilder builder = new StringBuilder();
        builder.append(getContext().getString(R.string.locationbox_services));
        builder.append(url);
        builder.append(getContext().getString(R.string.locationbox_parameter_typeParameter));
        builder.append(getContext().getString(R.string.locationbox_parameter_latitudeParameter));
        builder.append(latitude);
        builder.append(getContext().getString(R.string.locationbox_parameter_longitudeParameter));
        builder.append(longitude);
        builder.append(getContext().getString(R.string.locationbox_parameter_radiusParameter));
        builder.append(getContext().getString(R.string.locationbox_parameter_cmdParameter));
        // Same choice as the id-based constructor, but with the search commands PoiSearchEx and
        // PoiSearch.
        if (isNobetci) {
            builder.append(getContext().getString(R.string.locationbox_command_PoiSearchEx));
            builder.append(getContext().getString(R.string.locationbox_parameter_exTypeParameter));
            builder.append(EPharmacyCategory.PHARMACYONDUTY);

        } else {
            builder.append(getContext().getString(R.string.locationbox_command_PoiSearch));
            builder.append(getContext().getString(R.string.locationbox_parameter_categoryParameter));
            builder.append(EPharmacyCategory.ECZANE);
        }

        this.url = builder.toString();
    }

    @Override
    protected String doInBackground(Void... voids) {
        return executeGet(url, EConnectionType.HTTP);
    }

    @Override
    public PharmacyResult parseResult(JSONObject jData) throws JSONException {
        return new PharmacyResult(jData);
    }
}
