/*
 * Builds token JSON by reading global data for a fixed key list, with or without a Context. The
 * keys are fetched once in the constructor and reused by every call, and both getters pass the
 * result through attachMetadata.
 */
package app.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenDataProvider {
    private final String[] tokenKeys;
    private final com.ironsource.environment.globaldata.c globalDataReader;

    public TokenDataProvider() {
        this.tokenKeys = TokenKeyRegistry.INSTANCE.getTokenKeys();
        this.globalDataReader = new com.ironsource.environment.globaldata.c();
    }
    
    private final JSONObject attachMetadata(JSONObject data) throws JSONException {
        // optJSONObject returns null when "md" is missing or not an object; "md" is replaced only
        // when the processed value is non-null, and the same JSONObject is changed in place and
        // returned.
        JSONObject metadata = com.ironsource.environment.globaldata.d.b(data.optJSONObject("md"));
        if (metadata != null) {
            data.put("md", metadata);
        }
        
        return data;
    }
    
    public final JSONObject getTokenData() throws JSONException {
        JSONObject tokenData = this.globalDataReader.a(this.tokenKeys);
        return attachMetadata(tokenData);
    }
    
    public final JSONObject getTokenDataFor(Context context) throws JSONException {
        JSONObject tokenData = this.globalDataReader.a(context, this.tokenKeys);
        return attachMetadata(tokenData);
    }
}
