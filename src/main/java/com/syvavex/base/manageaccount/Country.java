package com.syvavex.base.manageaccount;

import android.content.res.Resources;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Countries for address forms. The server takes and gives a country as its code (R.array.code);
 * the forms show the name at the same position of R.array.country. The United States is named
 * "USA", which switches the forms to a state picker.
 */
public class Country {
    private static Map<String, String> countries;

    private static final String[] US_STATES = new String[] {
        "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut",
        "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois",
        "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts",
        "Michigan", "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada",
        "New Hampshire", "New Jersey", "New Mexico", "New York", "North Carolina", "North Dakota",
        "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island", "South Carolina",
        "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia", "Washington",
        "West Virginia", "Wisconsin", "Wyoming"
    };

    /**
     * Country code to name, in the order of the resource arrays. Read once from the application's
     * resources.
     */
    public static synchronized Map<String, String> countryMap() {
        if (countries == null) {
            Resources res = BaseApplication.getInstance().getResources();
            String[] codes = res.getStringArray(R.array.code);
            String[] names = res.getStringArray(R.array.country);
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (int i = 0; i < codes.length && i < names.length; i++) {
                map.put(codes[i], names[i]);
            }
            countries = Collections.unmodifiableMap(map);
        }
        return countries;
    }

    public static List<String> countryList() {
        return new ArrayList<String>(countryMap().values());
    }

    public static List<String> USAStates() {
        return new ArrayList<String>(Arrays.asList(US_STATES));
    }
}
