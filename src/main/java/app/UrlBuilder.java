package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pelveto.app.Config;
import com.pelveto.app.LanguageInfo;

import java.util.Locale;
import java.util.Map;

/**
 * Builds the address of an API call: the server, "api/" and the endpoint, then the URL-encoded
 * parameters. The server is the "configApiBase" setting when one is saved (runs and tests point it
 * at the stand-in server on this machine), else https on the domain of the API language.
 */
public abstract class UrlBuilder {

    public static String buildApiUrl(Context context, String endpoint, Map<String, String> params) {
        SharedPreferences sp = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        String base = sp.getString("configApiBase", null);
        if (base == null) {
            base = "https://" + getApiDomain(sp.getString("configLanguageApi", null));
        }

        Uri.Builder builder = Uri.parse(base).buildUpon().appendPath("api").appendPath(endpoint);
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * The domain of the first entry of Config.languagesApi for the API language, else for the
     * device language, else for English.
     */
    static String getApiDomain(String apiLanguage) {
        String language = apiLanguage != null ? apiLanguage : Locale.getDefault().getLanguage();
        for (String key : new String[]{language, "en"}) {
            for (LanguageInfo info : Config.languagesApi) {
                if (info.key.equals(key)) {
                    return info.domain;
                }
            }
        }
        return null;
    }

}
